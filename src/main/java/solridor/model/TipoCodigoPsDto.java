/*
 * Holds one catalog entry of a product code type as a code and description pair. toString yields
 * only the description, which is null while unset.
 */
package solridor.model;

/**
 * A type of product code of the catalog.
 */
public class TipoCodigoPsDto {

    private String codigo;
    private String descripcion;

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

    @Override
    public String toString() {
        return descripcion;
    }
}
