/*
 * Holds one document's values with a getter and setter per field and no computation: the class
 * never totals the lines or checks any summary amount against them. Each field is null until set
 * or unmarshalled, and under FIELD access JAXB binds the private fields directly, using their
 * names for the wire elements. Nested parties and lines are marshalled inside the document, each
 * as its own object.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * An electronic document (factura, tiquete, notes...): header, client, lines, reference, payment
 * and summary totals. The server fills id, clave, consecutivo and estado.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteElectronicoDto {

    private Integer id;
    /**
     * clave is a plain string; no length or format is checked here.
     */
    private String clave;
    /**
     * consecutivo is kept apart from clave as its own string; neither is derived from the other
     * here.
     */
    private String consecutivo;
    /**
     * estado is free text; the class defines no set of states.
     */
    private String estado;
    /**
     * version is a plain string stored on each document; nothing here sets a default.
     */
    private String version;
    /**
     * tipoCom is a plain string; nothing here limits its values or makes other fields depend on
     * it.
     */
    private String tipoCom;
    /**
     * Activity codes are stored on the document itself, apart from the nested emitter and receiver
     * objects.
     */
    private String codigoActividadEmisor;
    private String codigoActividadReceptor;
    /**
     * Passes through LocalDateTimeAdapter on the wire, as does fechaEmisionReferencia.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    /**
     * condicionVenta and plazoCredito are both strings; plazoCredito is not parsed as a number
     * here.
     */
    private String condicionVenta;
    private String plazoCredito;
    /**
     * Company, emitter, branch, receiver and normativa travel as whole nested DTOs, not ids, and
     * each setter stores the reference it is given.
     */
    private EmpresaDto empresa;
    private EmisorDto emisor;
    private SucursalDto sucursal;
    private ReceptorDto receptor;
    /**
     * normativa holds a ResolucionHaciendaDto; the field name differs from its type, and under
     * FIELD access the wire element is named normativa.
     */
    private ResolucionHaciendaDto normativa;
    /**
     * Unlike the parties above, the register is linked by its number only.
     */
    private Integer idCaja;
    /**
     * The user's email and name are stored on the document as strings, not as a user object.
     */
    private String emailUsuario;
    private String nombreUsuario;
    /**
     * Lines stay in the order the list holds them; the class does not sort, number or total them,
     * and the getter returns the same list it was given, so adding to it adds to this document.
     */
    private List<DetalleComElectronicoDto> listaDetalleComprobantes;
    /**
     * The reference fields are all optional here, and nothing requires them to be set together or
     * only for some kinds of document.
     */
    private String tipoDocReferencia;
    private String numeroDocReferencia;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmisionReferencia;
    private String codigoReferencia;
    /**
     * razonReferencia is free text; codigoReferencia and tipoDocReferencia are strings too, with
     * no list of allowed codes here.
     */
    private String razonReferencia;
    /**
     * documentoReferencia is a separate string from numeroDocReferencia; both are kept as sent.
     */
    private String documentoReferencia;
    /**
     * reversadoTotal and borrador are strings rather than booleans; the class gives no set of
     * values for them.
     */
    private String reversadoTotal;
    private String borrador;
    /**
     * The amounts split by payment method; nothing checks that they add up to
     * totalComprobanteResumen.
     */
    private BigDecimal montoEfectivo;
    private BigDecimal montoTarjeta;
    private BigDecimal montoTransferencia;
    /**
     * Four separate payment-method slots rather than a list, so a fifth method has no field;
     * unused slots stay null.
     */
    private String medioPago1;
    private String medioPago2;
    private String medioPago3;
    private String medioPago4;
    /**
     * codigoMonedaResumen and tipoCambioResumen are stored as given; the class converts no amount
     * by the exchange rate.
     */
    private String codigoMonedaResumen;
    private BigDecimal tipoCambioResumen;
    /**
     * The summary totals from here to the end are independent fields: totalGravadoResumen, for
     * one, is not derived here from the service and goods totals, so whoever sets one keeps the
     * others consistent.
     */
    private BigDecimal totalServGravadosResumen;
    private BigDecimal totalServExentosResumen;
    private BigDecimal totalServExoneradosResumen;
    /**
     * The goods totals parallel the service totals above, three each for gravado, exento and
     * exonerado.
     */
    private BigDecimal totalMercanciasGravadasResumen;
    private BigDecimal totalMercanciasExentasResumen;
    private BigDecimal totalMercanciasExoneradasResumen;
    private BigDecimal totalGravadoResumen;
    private BigDecimal totalExentoResumen;
    private BigDecimal totalExoneradoResumen;
    /**
     * totalVentaResumen, totalDescuentosResumen and totalVentaNetaResumen are three stored
     * amounts; the net is not computed from the other two here.
     */
    private BigDecimal totalVentaResumen;
    private BigDecimal totalDescuentosResumen;
    private BigDecimal totalVentaNetaResumen;
    /**
     * montoImpuestoResumen is the tax total as stored; it is not summed from the lines here.
     */
    private BigDecimal montoImpuestoResumen;
    /**
     * totalImpAsumidoEmisor lacks the Resumen suffix of its neighbours; since the wire name
     * follows the field name, renaming it changes the wire form.
     */
    private BigDecimal totalImpAsumidoEmisor;
    /**
     * totalOtrosCargosResumen and totalIvaDevueltoResumen are separate stored totals; this class
     * does not fold them into totalComprobanteResumen.
     */
    private BigDecimal totalOtrosCargosResumen;
    private BigDecimal totalIvaDevueltoResumen;
    /**
     * Compare this and the other BigDecimal totals with compareTo, since equals also weighs scale:
     * 1500.00 and 1500 are not equal.
     */
    private BigDecimal totalComprobanteResumen;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(String consecutivo) {
        this.consecutivo = consecutivo;
    }

    /**
     * Returns the state as last set or unmarshalled; a later change on the server reaches this
     * object only through setEstado or a new unmarshal.
     */
    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public void setTipoCom(String tipoCom) {
        this.tipoCom = tipoCom;
    }

    public String getCodigoActividadEmisor() {
        return codigoActividadEmisor;
    }

    public void setCodigoActividadEmisor(String codigoActividadEmisor) {
        this.codigoActividadEmisor = codigoActividadEmisor;
    }

    public String getCodigoActividadReceptor() {
        return codigoActividadReceptor;
    }

    public void setCodigoActividadReceptor(String codigoActividadReceptor) {
        this.codigoActividadReceptor = codigoActividadReceptor;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    /**
     * Takes the time as given; no default such as the current time is applied when it is null.
     */
    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public String getCondicionVenta() {
        return condicionVenta;
    }

    public void setCondicionVenta(String condicionVenta) {
        this.condicionVenta = condicionVenta;
    }

    public String getPlazoCredito() {
        return plazoCredito;
    }

    public void setPlazoCredito(String plazoCredito) {
        this.plazoCredito = plazoCredito;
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

    public ReceptorDto getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorDto receptor) {
        this.receptor = receptor;
    }

    public ResolucionHaciendaDto getNormativa() {
        return normativa;
    }

    public void setNormativa(ResolucionHaciendaDto normativa) {
        this.normativa = normativa;
    }

    /**
     * Returns null, not 0, when no register was set; unboxing it into an int would throw
     * NullPointerException.
     */
    public Integer getIdCaja() {
        return idCaja;
    }

    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
    }

    public String getEmailUsuario() {
        return emailUsuario;
    }

    public void setEmailUsuario(String emailUsuario) {
        this.emailUsuario = emailUsuario;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public List<DetalleComElectronicoDto> getListaDetalleComprobantes() {
        return listaDetalleComprobantes;
    }

    public void setListaDetalleComprobantes(List<DetalleComElectronicoDto> listaDetalleComprobantes) {
        this.listaDetalleComprobantes = listaDetalleComprobantes;
    }

    public String getTipoDocReferencia() {
        return tipoDocReferencia;
    }

    public void setTipoDocReferencia(String tipoDocReferencia) {
        this.tipoDocReferencia = tipoDocReferencia;
    }

    public String getNumeroDocReferencia() {
        return numeroDocReferencia;
    }

    public void setNumeroDocReferencia(String numeroDocReferencia) {
        this.numeroDocReferencia = numeroDocReferencia;
    }

    public LocalDateTime getFechaEmisionReferencia() {
        return fechaEmisionReferencia;
    }

    public void setFechaEmisionReferencia(LocalDateTime fechaEmisionReferencia) {
        this.fechaEmisionReferencia = fechaEmisionReferencia;
    }

    public String getCodigoReferencia() {
        return codigoReferencia;
    }

    public void setCodigoReferencia(String codigoReferencia) {
        this.codigoReferencia = codigoReferencia;
    }

    public String getRazonReferencia() {
        return razonReferencia;
    }

    public void setRazonReferencia(String razonReferencia) {
        this.razonReferencia = razonReferencia;
    }

    public String getDocumentoReferencia() {
        return documentoReferencia;
    }

    public void setDocumentoReferencia(String documentoReferencia) {
        this.documentoReferencia = documentoReferencia;
    }

    /**
     * Returns the string as stored; callers test its value themselves, as there is no boolean
     * accessor.
     */
    public String getReversadoTotal() {
        return reversadoTotal;
    }

    public void setReversadoTotal(String reversadoTotal) {
        this.reversadoTotal = reversadoTotal;
    }

    public String getBorrador() {
        return borrador;
    }

    public void setBorrador(String borrador) {
        this.borrador = borrador;
    }

    public BigDecimal getMontoEfectivo() {
        return montoEfectivo;
    }

    public void setMontoEfectivo(BigDecimal montoEfectivo) {
        this.montoEfectivo = montoEfectivo;
    }

    public BigDecimal getMontoTarjeta() {
        return montoTarjeta;
    }

    public void setMontoTarjeta(BigDecimal montoTarjeta) {
        this.montoTarjeta = montoTarjeta;
    }

    public BigDecimal getMontoTransferencia() {
        return montoTransferencia;
    }

    public void setMontoTransferencia(BigDecimal montoTransferencia) {
        this.montoTransferencia = montoTransferencia;
    }

    /**
     * Each getMedioPagoN returns its own slot; no accessor gathers all four.
     */
    public String getMedioPago1() {
        return medioPago1;
    }

    public void setMedioPago1(String medioPago1) {
        this.medioPago1 = medioPago1;
    }

    public String getMedioPago2() {
        return medioPago2;
    }

    public void setMedioPago2(String medioPago2) {
        this.medioPago2 = medioPago2;
    }

    public String getMedioPago3() {
        return medioPago3;
    }

    public void setMedioPago3(String medioPago3) {
        this.medioPago3 = medioPago3;
    }

    public String getMedioPago4() {
        return medioPago4;
    }

    public void setMedioPago4(String medioPago4) {
        this.medioPago4 = medioPago4;
    }

    public String getCodigoMonedaResumen() {
        return codigoMonedaResumen;
    }

    public void setCodigoMonedaResumen(String codigoMonedaResumen) {
        this.codigoMonedaResumen = codigoMonedaResumen;
    }

    public BigDecimal getTipoCambioResumen() {
        return tipoCambioResumen;
    }

    public void setTipoCambioResumen(BigDecimal tipoCambioResumen) {
        this.tipoCambioResumen = tipoCambioResumen;
    }

    public BigDecimal getTotalServGravadosResumen() {
        return totalServGravadosResumen;
    }

    public void setTotalServGravadosResumen(BigDecimal totalServGravadosResumen) {
        this.totalServGravadosResumen = totalServGravadosResumen;
    }

    public BigDecimal getTotalServExentosResumen() {
        return totalServExentosResumen;
    }

    public void setTotalServExentosResumen(BigDecimal totalServExentosResumen) {
        this.totalServExentosResumen = totalServExentosResumen;
    }

    public BigDecimal getTotalServExoneradosResumen() {
        return totalServExoneradosResumen;
    }

    public void setTotalServExoneradosResumen(BigDecimal totalServExoneradosResumen) {
        this.totalServExoneradosResumen = totalServExoneradosResumen;
    }

    public BigDecimal getTotalMercanciasGravadasResumen() {
        return totalMercanciasGravadasResumen;
    }

    public void setTotalMercanciasGravadasResumen(BigDecimal totalMercanciasGravadasResumen) {
        this.totalMercanciasGravadasResumen = totalMercanciasGravadasResumen;
    }

    public BigDecimal getTotalMercanciasExentasResumen() {
        return totalMercanciasExentasResumen;
    }

    public void setTotalMercanciasExentasResumen(BigDecimal totalMercanciasExentasResumen) {
        this.totalMercanciasExentasResumen = totalMercanciasExentasResumen;
    }

    public BigDecimal getTotalMercanciasExoneradasResumen() {
        return totalMercanciasExoneradasResumen;
    }

    public void setTotalMercanciasExoneradasResumen(BigDecimal totalMercanciasExoneradasResumen) {
        this.totalMercanciasExoneradasResumen = totalMercanciasExoneradasResumen;
    }

    public BigDecimal getTotalGravadoResumen() {
        return totalGravadoResumen;
    }

    public void setTotalGravadoResumen(BigDecimal totalGravadoResumen) {
        this.totalGravadoResumen = totalGravadoResumen;
    }

    public BigDecimal getTotalExentoResumen() {
        return totalExentoResumen;
    }

    public void setTotalExentoResumen(BigDecimal totalExentoResumen) {
        this.totalExentoResumen = totalExentoResumen;
    }

    public BigDecimal getTotalExoneradoResumen() {
        return totalExoneradoResumen;
    }

    public void setTotalExoneradoResumen(BigDecimal totalExoneradoResumen) {
        this.totalExoneradoResumen = totalExoneradoResumen;
    }

    public BigDecimal getTotalVentaResumen() {
        return totalVentaResumen;
    }

    public void setTotalVentaResumen(BigDecimal totalVentaResumen) {
        this.totalVentaResumen = totalVentaResumen;
    }

    public BigDecimal getTotalDescuentosResumen() {
        return totalDescuentosResumen;
    }

    public void setTotalDescuentosResumen(BigDecimal totalDescuentosResumen) {
        this.totalDescuentosResumen = totalDescuentosResumen;
    }

    public BigDecimal getTotalVentaNetaResumen() {
        return totalVentaNetaResumen;
    }

    public void setTotalVentaNetaResumen(BigDecimal totalVentaNetaResumen) {
        this.totalVentaNetaResumen = totalVentaNetaResumen;
    }

    public BigDecimal getMontoImpuestoResumen() {
        return montoImpuestoResumen;
    }

    public void setMontoImpuestoResumen(BigDecimal montoImpuestoResumen) {
        this.montoImpuestoResumen = montoImpuestoResumen;
    }

    public BigDecimal getTotalImpAsumidoEmisor() {
        return totalImpAsumidoEmisor;
    }

    public void setTotalImpAsumidoEmisor(BigDecimal totalImpAsumidoEmisor) {
        this.totalImpAsumidoEmisor = totalImpAsumidoEmisor;
    }

    public BigDecimal getTotalOtrosCargosResumen() {
        return totalOtrosCargosResumen;
    }

    public void setTotalOtrosCargosResumen(BigDecimal totalOtrosCargosResumen) {
        this.totalOtrosCargosResumen = totalOtrosCargosResumen;
    }

    public BigDecimal getTotalIvaDevueltoResumen() {
        return totalIvaDevueltoResumen;
    }

    public void setTotalIvaDevueltoResumen(BigDecimal totalIvaDevueltoResumen) {
        this.totalIvaDevueltoResumen = totalIvaDevueltoResumen;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    /**
     * Sets the grand total as given; no line or other total is recalculated.
     */
    public void setTotalComprobanteResumen(BigDecimal totalComprobanteResumen) {
        this.totalComprobanteResumen = totalComprobanteResumen;
    }
}
