/*
 * Plain holder for one CABYS code, with its description and tax rate, and no logic beyond the
 * getters and setters.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * A CABYS code as the Hacienda public API returns it.
 */
public class CabysDto {

    private String codigo;
    private String descripcion;
    /**
     * The tax is a BigDecimal so its decimal value stays exact; it is null until set.
     */
    private BigDecimal impuesto;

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

    public BigDecimal getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(BigDecimal impuesto) {
        this.impuesto = impuesto;
    }
}
