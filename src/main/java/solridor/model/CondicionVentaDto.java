/*
 * Holds one code-and-description pair from the sale-condition catalog as a plain bean.
 */
package solridor.model;

/**
 * A sale condition of the Hacienda catalog (cash, credit...).
 */
public class CondicionVentaDto {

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

    /**
     * Shows only the description, so it returns null when unset, and two entries with equal text
     * print alike.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
