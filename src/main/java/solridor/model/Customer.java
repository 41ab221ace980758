/*
 * Holds a taxpayer lookup result, with name, identification type and list of economic activities,
 * and has no logic.
 */
package solridor.model;

import java.util.List;

/**
 * A taxpayer as the Hacienda lookup (/fe/ae) returns it.
 */
public class Customer {

    private String nombre;
    private String tipoIdentificacion;
    private List<CustomerActivity> actividades;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public void setTipoIdentificacion(String tipoIdentificacion) {
        this.tipoIdentificacion = tipoIdentificacion;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object. It is null
     * until set.
     */
    public List<CustomerActivity> getActividades() {
        return actividades;
    }

    public void setActividades(List<CustomerActivity> actividades) {
        this.actividades = actividades;
    }
}
