package solridor.model;

/**
 * An economic activity of an emitter ("S" in principal marks the main one).
 */
public class ActividadEmisorDto {

    private Integer id;
    private String codigo;
    private String descripcion;
    private String tipo;
    private String estado;
    /** "N" unless marked: Hacienda's lookup sends no principal, and the save counts the "S" ones. */
    private String principal = "N";

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    public String toString() {
        return codigo + " - " + descripcion;
    }
}
