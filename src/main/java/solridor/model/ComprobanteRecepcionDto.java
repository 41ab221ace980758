/*
 * Carries one received supplier document as a mutable bean with no logic. JAXB reads and writes
 * the private fields directly, so the two LocalDateTime fields pass through LocalDateTimeAdapter
 * while the strings, numbers and the nested emitter use JAXB's default mapping. Every field starts
 * as null, and the setters store values as given, with no checks or copies.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A document received from a supplier and the emitter's answer to it (mensaje "1" accepted, "2"
 * partly, "3" rejected).
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteRecepcionDto {

    /**
     * Wrapper type, so it stays null until set; nothing in this class assigns it.
     */
    private Integer id;
    private String clave;
    private String consecutivo;
    private String tipoCom;
    private String numeroCedulaEmisor;
    private String nombreEmisor;
    /**
     * Both dates go through LocalDateTimeAdapter when marshalled or unmarshalled. Set from Java
     * code, they are held as plain LocalDateTime values with no zone.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaRecepcion;
    /**
     * Totals are BigDecimal, so their scale is kept as received. Nothing here rounds them or
     * checks that the tax is at most the total.
     */
    private BigDecimal totalImpuesto;
    private BigDecimal totalComprobante;
    /**
     * A free String that is not checked against the codes listed above; any other value, or null,
     * is stored as is.
     */
    private String mensaje;
    private String detalleMensaje;
    private String estado;
    /**
     * The emitter whose answer this is, held as a nested object. The setter keeps the same
     * reference, so later changes to that EmisorDto show through this one.
     */
    private EmisorDto emisor;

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

    public String getTipoCom() {
        return tipoCom;
    }

    public void setTipoCom(String tipoCom) {
        this.tipoCom = tipoCom;
    }

    public String getNumeroCedulaEmisor() {
        return numeroCedulaEmisor;
    }

    public void setNumeroCedulaEmisor(String numeroCedulaEmisor) {
        this.numeroCedulaEmisor = numeroCedulaEmisor;
    }

    public String getNombreEmisor() {
        return nombreEmisor;
    }

    public void setNombreEmisor(String nombreEmisor) {
        this.nombreEmisor = nombreEmisor;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public LocalDateTime getFechaRecepcion() {
        return fechaRecepcion;
    }

    public void setFechaRecepcion(LocalDateTime fechaRecepcion) {
        this.fechaRecepcion = fechaRecepcion;
    }

    public BigDecimal getTotalImpuesto() {
        return totalImpuesto;
    }

    public void setTotalImpuesto(BigDecimal totalImpuesto) {
        this.totalImpuesto = totalImpuesto;
    }

    public BigDecimal getTotalComprobante() {
        return totalComprobante;
    }

    public void setTotalComprobante(BigDecimal totalComprobante) {
        this.totalComprobante = totalComprobante;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getDetalleMensaje() {
        return detalleMensaje;
    }

    public void setDetalleMensaje(String detalleMensaje) {
        this.detalleMensaje = detalleMensaje;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }
}
