/*
 * Holds one proforma line as a plain mutable bean with no XML annotations and no logic. It keeps a
 * subset of the amounts of an electronic document line, with no tax codes, discount codes or
 * exoneration data. Each amount is stored as set, and none is computed from the others.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * One line of a proforma.
 */
public class DetalleComProformaDto {

    /**
     * The product or service is held by reference; the setter keeps the caller's instance rather
     * than a copy.
     */
    private ProductoServicioDto productoServicio;
    /**
     * A field of its own, so the line text can differ from what productoServicio holds.
     */
    private String detalle;
    private BigDecimal cantidad;
    private BigDecimal precioUnitario;
    /**
     * Amounts are BigDecimal and independent: setting cantidad or precioUnitario leaves montoTotal
     * through montoTotalLinea unchanged.
     */
    private BigDecimal montoTotal;
    private BigDecimal montoDescuento;
    private BigDecimal subTotal;
    private BigDecimal montoImpuesto;
    private BigDecimal montoTotalLinea;

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public BigDecimal getPrecioUnitario() {
        return precioUnitario;
    }

    public void setPrecioUnitario(BigDecimal precioUnitario) {
        this.precioUnitario = precioUnitario;
    }

    public BigDecimal getMontoTotal() {
        return montoTotal;
    }

    public void setMontoTotal(BigDecimal montoTotal) {
        this.montoTotal = montoTotal;
    }

    public BigDecimal getMontoDescuento() {
        return montoDescuento;
    }

    public void setMontoDescuento(BigDecimal montoDescuento) {
        this.montoDescuento = montoDescuento;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public BigDecimal getMontoTotalLinea() {
        return montoTotalLinea;
    }

    public void setMontoTotalLinea(BigDecimal montoTotalLinea) {
        this.montoTotalLinea = montoTotalLinea;
    }
}
