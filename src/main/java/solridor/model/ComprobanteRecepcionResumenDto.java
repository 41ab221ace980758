/*
 * Holds one row of the received-documents list as a mutable bean with no logic, read and written
 * by JAXB through its private fields. The emission date is named fechaFactura here, not
 * fechaEmision as in ComprobanteRecepcionDto. All fields start null, and no field is derived from
 * another.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A received document in the expenses list.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteRecepcionResumenDto {

    /**
     * Unlike ComprobanteRecepcionDto, there is no clave, mensaje or estado field; the id is the
     * only identifier in this summary.
     */
    private Integer id;
    private String consecutivo;
    private String tipoCom;
    private String nombreEmisor;
    /**
     * Both dates use LocalDateTimeAdapter because of the FIELD access set on the class. A new date
     * field needs the same annotation on the field to serialize the same way.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaFactura;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaRecepcion;
    private BigDecimal totalImpuesto;
    private BigDecimal totalComprobante;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getNombreEmisor() {
        return nombreEmisor;
    }

    public void setNombreEmisor(String nombreEmisor) {
        this.nombreEmisor = nombreEmisor;
    }

    public LocalDateTime getFechaFactura() {
        return fechaFactura;
    }

    public void setFechaFactura(LocalDateTime fechaFactura) {
        this.fechaFactura = fechaFactura;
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
}
