package solridor.model;

import java.math.BigDecimal;

/**
 * Sales of one day in the sales report: the day (yyyy-MM-dd), how many documents, their taxes and total.
 */
public class VentaDiaDto {

    private String fecha;
    private Integer cantidad;
    private BigDecimal impuestos;
    private BigDecimal total;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public Integer getCantidad() {
        return cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    public BigDecimal getImpuestos() {
        return impuestos;
    }

    public void setImpuestos(BigDecimal impuestos) {
        this.impuestos = impuestos;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
