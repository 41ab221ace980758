/*
 * Describes one unit of measure by code, description and the type it belongs to, as plain
 * properties with no logic.
 */
package solridor.model;

/**
 * A unit of measure; tipo is the product/service type ("P"/"S") it belongs to.
 */
public class UnidadMedidaDto {

    private String codigo;
    private String descripcion;
    /**
     * Plain text, so nothing here checks that it holds one of the two type codes.
     */
    private String tipo;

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

    /**
     * Renders as the description alone.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
