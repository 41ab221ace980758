package solridor.model;

import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for an economic activity of the catalog.
 */
public class ActividadTv {

    public SimpleStringProperty codigo;
    public SimpleStringProperty actividad;
    private ActividadDto actividadDto;

    /**
     * act must not be null. Its values are copied once.
     */
    public ActividadTv(ActividadDto act) {
        this.actividadDto = act;
        this.codigo = new SimpleStringProperty(act.getCodigo());
        this.actividad = new SimpleStringProperty(act.getActividad());
    }

    public ActividadDto getActividadDto() {
        return actividadDto;
    }
}
