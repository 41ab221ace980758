/*
 * Plain holder for a catalog activity's code, name and description, with no logic; ActividadTv
 * reads its code and name to build table rows.
 */
package solridor.model;

/**
 * An economic activity of the Hacienda catalog.
 */
public class ActividadDto {

    private String codigo;
    private String actividad;
    private String descripcion;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getActividad() {
        return actividad;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
