/*
 * Pairs a document type code with its description as plain properties with no checks, so any code
 * string is accepted.
 */
package solridor.model;

/**
 * A document type ("01" factura, "04" tiquete...).
 */
public class TipoComprobante {

    private String codigo;
    private String descripcion;

    public TipoComprobante() {
    }

    /**
     * Fills both fields in one step, as new TipoComprobante("01", "Factura") would.
     */
    public TipoComprobante(String codigo, String descripcion) {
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
