/*
 * Describes one catalog tax rate by code, description and percentage, as plain properties with no
 * logic.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * A tax rate of the catalog; tarifa is the percentage.
 */
public class TarifaImpuestoDto {

    private String codigo;
    private String descripcion;
    /**
     * Read as a percentage: with tarifa 13, an amount of 1000 carries 1000 × 13 / 100 = 130 of
     * tax.
     */
    private BigDecimal tarifa;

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

    public BigDecimal getTarifa() {
        return tarifa;
    }

    public void setTarifa(BigDecimal tarifa) {
        this.tarifa = tarifa;
    }

    /**
     * Renders as the description alone.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
