/*
 * Bundles the figures of one dashboard view into a mutable bean with no logic and no XML
 * annotations. Each comparison is split into a symbol String and a BigDecimal difference. Nothing
 * here derives either one from the other or from the current totals, so the code that fills the
 * object must keep them consistent. All fields start null.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * Figures of the dashboard: documents and sales against the previous period, and days left on the
 * certificate (-1 when expired).
 */
public class DashboardDataDto {

    /**
     * The date is kept as an already formatted String, not a date type, so no parsing or zone
     * handling happens here.
     */
    private String fecha;
    /**
     * The count is an Integer while its difference is a BigDecimal, so the difference can carry a
     * fraction that the count cannot.
     */
    private Integer cantidadComprobantes;
    private String comprobantesDiferenciaSimbolo;
    private BigDecimal comprobantesDiferencia;
    private BigDecimal totalVentas;
    private String ventasDiferenciaSimbolo;
    private BigDecimal ventasDiferencia;
    /**
     * Being an Integer, it can also be null when unset, which is a separate case from -1.
     */
    private Integer diasExpiraCertificado;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public Integer getCantidadComprobantes() {
        return cantidadComprobantes;
    }

    public void setCantidadComprobantes(Integer cantidadComprobantes) {
        this.cantidadComprobantes = cantidadComprobantes;
    }

    public String getComprobantesDiferenciaSimbolo() {
        return comprobantesDiferenciaSimbolo;
    }

    public void setComprobantesDiferenciaSimbolo(String comprobantesDiferenciaSimbolo) {
        this.comprobantesDiferenciaSimbolo = comprobantesDiferenciaSimbolo;
    }

    public BigDecimal getComprobantesDiferencia() {
        return comprobantesDiferencia;
    }

    public void setComprobantesDiferencia(BigDecimal comprobantesDiferencia) {
        this.comprobantesDiferencia = comprobantesDiferencia;
    }

    public BigDecimal getTotalVentas() {
        return totalVentas;
    }

    public void setTotalVentas(BigDecimal totalVentas) {
        this.totalVentas = totalVentas;
    }

    public String getVentasDiferenciaSimbolo() {
        return ventasDiferenciaSimbolo;
    }

    public void setVentasDiferenciaSimbolo(String ventasDiferenciaSimbolo) {
        this.ventasDiferenciaSimbolo = ventasDiferenciaSimbolo;
    }

    public BigDecimal getVentasDiferencia() {
        return ventasDiferencia;
    }

    public void setVentasDiferencia(BigDecimal ventasDiferencia) {
        this.ventasDiferencia = ventasDiferencia;
    }

    public Integer getDiasExpiraCertificado() {
        return diasExpiraCertificado;
    }

    public void setDiasExpiraCertificado(Integer diasExpiraCertificado) {
        this.diasExpiraCertificado = diasExpiraCertificado;
    }
}
