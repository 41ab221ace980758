/*
 * Describes one line of an electronic document as a mutable bean that JAXB reads and writes
 * through its private fields. It groups product identity, quantities and prices, discount, tax,
 * exoneration and a collaborator share, plus links to the company and the product or service. No
 * amount is computed from another here: montoTotal, subTotal, baseImponible, montoImpuesto,
 * impuestoNeto and montoTotalLinea are all stored as set, so whoever fills the line must keep them
 * consistent. Only fechaDocExoneracion passes through LocalDateTimeAdapter; every other field uses
 * JAXB's default mapping and starts null.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * One line of an electronic document as it is sent.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DetalleComElectronicoDto {

    /**
     * Wrapper type, so it is null until set. Nothing here numbers lines or checks that they are
     * unique within a document.
     */
    private Integer numeroLinea;
    /**
     * Codes are free Strings; no length, format or catalog check happens in this class.
     */
    private String tipoCodigo;
    private String codigo;
    /**
     * Kept as a String, so any leading zeros in the code survive, unlike in the Integer fields
     * below.
     */
    private String codigoCabys;
    /**
     * Quantity and prices are BigDecimal, so their scale is kept exactly as set and no rounding is
     * applied.
     */
    private BigDecimal cantidad;
    private String unidadMedida;
    private String unidadMedidaComercial;
    private String detalle;
    private BigDecimal precioUnitario;
    /**
     * Stored, not derived: changing cantidad or precioUnitario does not update this amount or any
     * later one.
     */
    private BigDecimal montoTotal;
    /**
     * The discount amount, its code and its description are separate fields. Setting one leaves
     * the others as they were, null included.
     */
    private BigDecimal montoDescuento;
    private String codigoDescuento;
    private String naturalezaDescuento;
    private BigDecimal subTotal;
    /**
     * BigDecimal like the other tax amounts; it is neither added to nor subtracted from any other
     * field here.
     */
    private BigDecimal impAsumidoEmisorFabrica;
    private BigDecimal baseImponible;
    private String codigoImpuesto;
    private String codigoTarifa;
    /**
     * Rate and amount are independent fields, so changing the rate leaves montoImpuesto untouched
     * until the caller recomputes it.
     */
    private BigDecimal tarifaImpuesto;
    private BigDecimal montoImpuesto;
    /**
     * The exoneration fields form one group, but this class does not require them to be all set or
     * all null.
     */
    private String tipoDocumentoExoneracion;
    private String numeroDocumentoExoneracion;
    private String institucionExoneracion;
    /**
     * The only date on a line, and so the only field here bound to LocalDateTimeAdapter. The
     * annotation sits on the field, which is where FIELD access reads it.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaDocExoneracion;
    private BigDecimal montoImpuestoExoneracion;
    /**
     * Integer, unlike the BigDecimal amounts around it, so only whole numbers fit here.
     */
    private Integer porcentajeCompraExoneracion;
    /**
     * Stored as set; this class does not work it out from montoImpuesto and
     * montoImpuestoExoneracion.
     */
    private BigDecimal impuestoNeto;
    private BigDecimal montoTotalLinea;
    /**
     * The collaborator is referenced by id only, while empresa and productoServicio below are
     * nested objects.
     */
    private Integer idColaborador;
    /**
     * A BigDecimal share with no range check, so any value is kept as given.
     */
    private BigDecimal porcentajeColaborador;
    /**
     * Nested objects are held by reference. The setter stores the caller's instance, so later
     * changes to it show through this line.
     */
    private EmpresaDto empresa;
    private ProductoServicioDto productoServicio;

    public Integer getNumeroLinea() {
        return numeroLinea;
    }

    public void setNumeroLinea(Integer numeroLinea) {
        this.numeroLinea = numeroLinea;
    }

    public String getTipoCodigo() {
        return tipoCodigo;
    }

    public void setTipoCodigo(String tipoCodigo) {
        this.tipoCodigo = tipoCodigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigoCabys() {
        return codigoCabys;
    }

    public void setCodigoCabys(String codigoCabys) {
        this.codigoCabys = codigoCabys;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public String getUnidadMedida() {
        return unidadMedida;
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida = unidadMedida;
    }

    public String getUnidadMedidaComercial() {
        return unidadMedidaComercial;
    }

    public void setUnidadMedidaComercial(String unidadMedidaComercial) {
        this.unidadMedidaComercial = unidadMedidaComercial;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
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

    public String getCodigoDescuento() {
        return codigoDescuento;
    }

    public void setCodigoDescuento(String codigoDescuento) {
        this.codigoDescuento = codigoDescuento;
    }

    public String getNaturalezaDescuento() {
        return naturalezaDescuento;
    }

    public void setNaturalezaDescuento(String naturalezaDescuento) {
        this.naturalezaDescuento = naturalezaDescuento;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getImpAsumidoEmisorFabrica() {
        return impAsumidoEmisorFabrica;
    }

    public void setImpAsumidoEmisorFabrica(BigDecimal impAsumidoEmisorFabrica) {
        this.impAsumidoEmisorFabrica = impAsumidoEmisorFabrica;
    }

    public BigDecimal getBaseImponible() {
        return baseImponible;
    }

    public void setBaseImponible(BigDecimal baseImponible) {
        this.baseImponible = baseImponible;
    }

    public String getCodigoImpuesto() {
        return codigoImpuesto;
    }

    public void setCodigoImpuesto(String codigoImpuesto) {
        this.codigoImpuesto = codigoImpuesto;
    }

    public String getCodigoTarifa() {
        return codigoTarifa;
    }

    public void setCodigoTarifa(String codigoTarifa) {
        this.codigoTarifa = codigoTarifa;
    }

    public BigDecimal getTarifaImpuesto() {
        return tarifaImpuesto;
    }

    public void setTarifaImpuesto(BigDecimal tarifaImpuesto) {
        this.tarifaImpuesto = tarifaImpuesto;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public String getTipoDocumentoExoneracion() {
        return tipoDocumentoExoneracion;
    }

    public void setTipoDocumentoExoneracion(String tipoDocumentoExoneracion) {
        this.tipoDocumentoExoneracion = tipoDocumentoExoneracion;
    }

    public String getNumeroDocumentoExoneracion() {
        return numeroDocumentoExoneracion;
    }

    public void setNumeroDocumentoExoneracion(String numeroDocumentoExoneracion) {
        this.numeroDocumentoExoneracion = numeroDocumentoExoneracion;
    }

    public String getInstitucionExoneracion() {
        return institucionExoneracion;
    }

    public void setInstitucionExoneracion(String institucionExoneracion) {
        this.institucionExoneracion = institucionExoneracion;
    }

    public LocalDateTime getFechaDocExoneracion() {
        return fechaDocExoneracion;
    }

    public void setFechaDocExoneracion(LocalDateTime fechaDocExoneracion) {
        this.fechaDocExoneracion = fechaDocExoneracion;
    }

    public BigDecimal getMontoImpuestoExoneracion() {
        return montoImpuestoExoneracion;
    }

    public void setMontoImpuestoExoneracion(BigDecimal montoImpuestoExoneracion) {
        this.montoImpuestoExoneracion = montoImpuestoExoneracion;
    }

    public Integer getPorcentajeCompraExoneracion() {
        return porcentajeCompraExoneracion;
    }

    public void setPorcentajeCompraExoneracion(Integer porcentajeCompraExoneracion) {
        this.porcentajeCompraExoneracion = porcentajeCompraExoneracion;
    }

    public BigDecimal getImpuestoNeto() {
        return impuestoNeto;
    }

    public void setImpuestoNeto(BigDecimal impuestoNeto) {
        this.impuestoNeto = impuestoNeto;
    }

    public BigDecimal getMontoTotalLinea() {
        return montoTotalLinea;
    }

    public void setMontoTotalLinea(BigDecimal montoTotalLinea) {
        this.montoTotalLinea = montoTotalLinea;
    }

    public Integer getIdColaborador() {
        return idColaborador;
    }

    public void setIdColaborador(Integer idColaborador) {
        this.idColaborador = idColaborador;
    }

    public BigDecimal getPorcentajeColaborador() {
        return porcentajeColaborador;
    }

    public void setPorcentajeColaborador(BigDecimal porcentajeColaborador) {
        this.porcentajeColaborador = porcentajeColaborador;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }
}
