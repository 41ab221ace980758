/*
 * Pairs a product-or-service code with its description as plain properties. Nothing here restricts
 * codigo to "P" or "S".
 */
package solridor.model;

/**
 * Product or service type ("P"/"S").
 */
public class TipoPS {

    private String codigo;
    private String descripcion;

    public TipoPS() {
    }

    /**
     * Fills code and description in one step.
     */
    public TipoPS(String codigo, String descripcion) {
        this.codigo = codigo;
        this.descripcion = descripcion;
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

    /**
     * Renders as the description alone, null while unset.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
