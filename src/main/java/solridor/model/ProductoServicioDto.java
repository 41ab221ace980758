/*
 * Keeps one product or service as a plain bean. Prices, tax figures and stock are BigDecimal,
 * codes and flags are strings, and the owning company, emitter and branches are nested objects.
 * Nothing is derived or checked here, so setting one price or tax field leaves the related ones as
 * they were. Any field may be null, and ProductoServicioTv reads only codigo and descripcion.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * A product ("P") or service ("S") of an emitter, with prices, tax data and stock. Flags are
 * "S"/"N".
 */
public class ProductoServicioDto {

    private Integer id;
    /**
     * ProductoServicioTv copies this into its codigo column once, at construction.
     */
    private String codigo;
    /**
     * ProductoServicioTv shows this text, and MovimientoCreditoTv uses it as the product name.
     * When a movement has no product attached, MovimientoCreditoTv shows an empty string instead.
     */
    private String descripcion;
    private String tipo;
    private String tipoCodigo;
    private String unidadMedida;
    private String codigoCabys;
    /**
     * The four prices are independent fields. Nothing here keeps precioSinImp, precioConImp,
     * precioUnidad and precioCosto consistent, so whoever changes one must update the others.
     */
    private BigDecimal precioUnidad;
    private BigDecimal precioSinImp;
    private BigDecimal precioConImp;
    private BigDecimal precioCosto;
    /**
     * The tax amount is stored as given and is not recalculated from tarifaImpuesto or the prices
     * when they change.
     */
    private BigDecimal montoImpuesto;
    private String tipoImpuesto;
    private String codigoTarifa;
    /**
     * The rate, the factor and the taxable base are kept exactly as set, and none of them is
     * derived from another field here.
     */
    private BigDecimal tarifaImpuesto;
    private BigDecimal factorIva;
    private BigDecimal baseImponible;
    /**
     * Stock is a BigDecimal, so it can hold fractional quantities such as 2.5. It can also be null
     * when the stock was not loaded.
     */
    private BigDecimal existencia;
    private String tag;
    /**
     * These flags are strings, not booleans, so a test must compare them with the flag text. A
     * null value matches neither flag.
     */
    private String activo;
    private String exento;
    private String impuestoIncluido;
    private String activaIva;
    /**
     * Related records are held as whole nested objects, not ids. Each may be null, and nothing
     * here requires any of them.
     */
    private EmpresaDto empresa;
    private EmisorDto emisor;
    /**
     * sucursal and sucursalEmisor are separate references of different types, and setting one does
     * not change the other.
     */
    private SucursalDto sucursal;
    private SucursalEmisorDto sucursalEmisor;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTipoCodigo() {
        return tipoCodigo;
    }

    public void setTipoCodigo(String tipoCodigo) {
        this.tipoCodigo = tipoCodigo;
    }

    public String getUnidadMedida() {
        return unidadMedida;
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida = unidadMedida;
    }

    public String getCodigoCabys() {
        return codigoCabys;
    }

    public void setCodigoCabys(String codigoCabys) {
        this.codigoCabys = codigoCabys;
    }

    public BigDecimal getPrecioUnidad() {
        return precioUnidad;
    }

    public void setPrecioUnidad(BigDecimal precioUnidad) {
        this.precioUnidad = precioUnidad;
    }

    public BigDecimal getPrecioSinImp() {
        return precioSinImp;
    }

    public void setPrecioSinImp(BigDecimal precioSinImp) {
        this.precioSinImp = precioSinImp;
    }

    public BigDecimal getPrecioConImp() {
        return precioConImp;
    }

    public void setPrecioConImp(BigDecimal precioConImp) {
        this.precioConImp = precioConImp;
    }

    public BigDecimal getPrecioCosto() {
        return precioCosto;
    }

    public void setPrecioCosto(BigDecimal precioCosto) {
        this.precioCosto = precioCosto;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public String getTipoImpuesto() {
        return tipoImpuesto;
    }

    public void setTipoImpuesto(String tipoImpuesto) {
        this.tipoImpuesto = tipoImpuesto;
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

    public BigDecimal getFactorIva() {
        return factorIva;
    }

    public void setFactorIva(BigDecimal factorIva) {
        this.factorIva = factorIva;
    }

    public BigDecimal getBaseImponible() {
        return baseImponible;
    }

    public void setBaseImponible(BigDecimal baseImponible) {
        this.baseImponible = baseImponible;
    }

    public BigDecimal getExistencia() {
        return existencia;
    }

    public void setExistencia(BigDecimal existencia) {
        this.existencia = existencia;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the raw flag string. Null is possible, so call equals on the literal, as in
     * "S".equals(getActivo()).
     */
    public String getActivo() {
        return activo;
    }

    public void setActivo(String activo) {
        this.activo = activo;
    }

    public String getExento() {
        return exento;
    }

    public void setExento(String exento) {
        this.exento = exento;
    }

    public String getImpuestoIncluido() {
        return impuestoIncluido;
    }

    public void setImpuestoIncluido(String impuestoIncluido) {
        this.impuestoIncluido = impuestoIncluido;
    }

    public String getActivaIva() {
        return activaIva;
    }

    public void setActivaIva(String activaIva) {
        this.activaIva = activaIva;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public SucursalDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalDto sucursal) {
        this.sucursal = sucursal;
    }

    public SucursalEmisorDto getSucursalEmisor() {
        return sucursalEmisor;
    }

    public void setSucursalEmisor(SucursalEmisorDto sucursalEmisor) {
        this.sucursalEmisor = sucursalEmisor;
    }
}
