package solridor.model;

import java.util.List;

/**
 * Answer of the Hacienda taxpayer lookup (/fe/ae), read for its economic activities.
 */
public class ActividadEmisor {

    private List<ActividadEmisorDto> actividades;

    public List<ActividadEmisorDto> getActividades() {
        return actividades;
    }

    public void setActividades(List<ActividadEmisorDto> actividades) {
        this.actividades = actividades;
    }
}
