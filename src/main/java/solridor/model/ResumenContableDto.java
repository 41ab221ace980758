/*
 * Gathers the filter and the totals of one period's accounting or expenses summary as plain get
 * and set properties with no logic. Nothing is computed or checked here, so the totals are
 * whatever the caller sets, and every field starts null.
 */
package solridor.model;

/**
 * The accounting or expenses summary of a period, sent by mail to correoDestino. Dates are yyyy-MM-
 * dd.
 */
public class ResumenContableDto {

    /**
     * idEmisor and idSucursal are boxed, so either may be null when unset.
     */
    private Integer idEmisor;
    private Integer idSucursal;
    /**
     * Dates stay as text, so nothing here checks the yyyy-MM-dd form or that fechaIni does not
     * fall after fechaFin.
     */
    private String fechaIni;
    private String fechaFin;
    private String actividad;
    /**
     * Totals are boxed Double, so they may be null, and their sums carry binary floating-point
     * rounding. For example, 0.1 + 0.2 gives 0.30000000000000004 rather than 0.3.
     */
    private Double totalFacturas;
    private Double totalDebito;
    private Double totalCredito;
    private Double totalGastos;
    private Double totalImpuesto;
    /**
     * The address the summary goes to; its form is not checked here.
     */
    private String correoDestino;

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public String getFechaIni() {
        return fechaIni;
    }

    public void setFechaIni(String fechaIni) {
        this.fechaIni = fechaIni;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getActividad() {
        return actividad;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
    }

    public Double getTotalFacturas() {
        return totalFacturas;
    }

    public void setTotalFacturas(Double totalFacturas) {
        this.totalFacturas = totalFacturas;
    }

    public Double getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(Double totalDebito) {
        this.totalDebito = totalDebito;
    }

    public Double getTotalCredito() {
        return totalCredito;
    }

    public void setTotalCredito(Double totalCredito) {
        this.totalCredito = totalCredito;
    }

    public Double getTotalGastos() {
        return totalGastos;
    }

    public void setTotalGastos(Double totalGastos) {
        this.totalGastos = totalGastos;
    }

    public Double getTotalImpuesto() {
        return totalImpuesto;
    }

    public void setTotalImpuesto(Double totalImpuesto) {
        this.totalImpuesto = totalImpuesto;
    }

    public String getCorreoDestino() {
        return correoDestino;
    }

    public void setCorreoDestino(String correoDestino) {
        this.correoDestino = correoDestino;
    }
}
