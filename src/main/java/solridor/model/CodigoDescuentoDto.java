/*
 * Holds a discount code, its description and an amount, with plain accessors and no checks.
 */
package solridor.model;

/**
 * A discount code of the catalog; monto carries the discount chosen for a line.
 */
public class CodigoDescuentoDto {

    private String codigo;
    private String descripcion;
    /**
     * A Double, not a BigDecimal as in the other amounts, so a value such as 0.1 is held as a
     * binary approximation.
     */
    private Double monto;

    public CodigoDescuentoDto() {
    }

    /**
     * Leaves descripcion null, so toString on an object built this way returns null.
     */
    public CodigoDescuentoDto(String codigo, Double monto) {
        this.codigo = codigo;
        this.monto = monto;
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

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
