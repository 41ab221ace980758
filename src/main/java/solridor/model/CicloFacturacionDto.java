/*
 * Holds one cycle's values with plain accessor pairs and no logic, each field null until set or
 * unmarshalled. Under FIELD access JAXB binds the private fields directly. The emitter travels as
 * a nested EmisorDto object rather than an id, so it is marshalled inside each cycle.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A billing cycle of an emitter: plan, processed documents, amount and dates.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CicloFacturacionDto {

    private Integer id;
    private String descripcionPlan;
    /**
     * An Integer count; reading it into an int unboxes it and throws NullPointerException when
     * unset.
     */
    private Integer compProcesados;
    private BigDecimal total;
    /**
     * Both cycle bounds go through LocalDateTimeAdapter; nothing here checks that fechaInicio
     * comes before fechaFin.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaInicio;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaFin;
    private EmisorDto emisor;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescripcionPlan() {
        return descripcionPlan;
    }

    public void setDescripcionPlan(String descripcionPlan) {
        this.descripcionPlan = descripcionPlan;
    }

    public Integer getCompProcesados() {
        return compProcesados;
    }

    public void setCompProcesados(Integer compProcesados) {
        this.compProcesados = compProcesados;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public LocalDateTime getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(LocalDateTime fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public LocalDateTime getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(LocalDateTime fechaFin) {
        this.fechaFin = fechaFin;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    /**
     * Stores the given reference, not a copy, so later changes to that EmisorDto show in this
     * cycle.
     */
    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }
}
