package solridor.model;

import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for an emitter, with its contact data and a readable state label.
 */
public class EmisorTv {

    public SimpleStringProperty nombre;
    public SimpleStringProperty nombreComercial;
    public SimpleStringProperty numeroIdentificacion;
    public SimpleStringProperty telefono;
    public SimpleStringProperty correo;
    public SimpleStringProperty estado;
    private EmisorDto emisorDto;

    /**
     * emi must not be null. Its values are copied once. Estado "A" shows "Activo", any other
     * "Inactivo".
     */
    public EmisorTv(EmisorDto emi) {
        this.emisorDto = emi;
        this.nombre = new SimpleStringProperty(emi.getNombre());
        this.nombreComercial = new SimpleStringProperty(emi.getNombreComercial());
        this.numeroIdentificacion = new SimpleStringProperty(emi.getNumeroIdentificacion());
        this.telefono = new SimpleStringProperty(emi.getTelefono() == null
                ? "" : emi.getTelefono().toString());
        this.correo = new SimpleStringProperty(emi.getCorreo());
        this.estado = new SimpleStringProperty("A".equalsIgnoreCase(emi.getEstado()) ? "Activo" : "Inactivo");
    }

    public EmisorDto getEmisorDto() {
        return emisorDto;
    }
}
