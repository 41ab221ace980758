/*
 * Holds one closing's values with plain accessor pairs and no arithmetic or checks, each field
 * null until set or unmarshalled. Under FIELD access JAXB binds the private fields directly.
 * Compare the BigDecimal amounts with compareTo, because equals also weighs scale and calls 5.00
 * and 5 different.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * The closing of a cash register: the totals of what went through it (documents sent with it by
 * payment method, ingresos, egresos, retiros), the cash expected in it, the cash counted and their
 * difference. The server computes the totals. Fields are the wire form (FIELD access), so the date
 * adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CierreCajaDto {

    private Integer id;
    /**
     * Links the closing to its register by number only; no CajaDto is embedded.
     */
    private Integer idCaja;
    /**
     * Only the closing date is kept here; the opening date stays on the register session itself.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaCierre;
    /**
     * The opening amount is repeated here, so a closing can be read without fetching its register.
     */
    private BigDecimal montoApertura;
    /**
     * The three amounts by payment method use the same field names as on ComprobanteElectronicoDto
     * and CierreMesDto.
     */
    private BigDecimal montoEfectivo;
    private BigDecimal montoTarjeta;
    private BigDecimal montoTransferencia;
    /**
     * Stored as sent; the class does no adding or subtracting, so whatever sign the sender uses is
     * kept.
     */
    private BigDecimal totalIngresos;
    private BigDecimal totalEgresos;
    private BigDecimal totalRetiros;
    /**
     * Taken as given; the class does not recompute it from montoApertura and the cash totals.
     */
    private BigDecimal efectivoEsperado;
    private BigDecimal montoContado;
    /**
     * Stored as set, like every total here, and not checked against the other amounts.
     */
    private BigDecimal diferencia;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdCaja() {
        return idCaja;
    }

    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
    }

    public LocalDateTime getFechaCierre() {
        return fechaCierre;
    }

    public void setFechaCierre(LocalDateTime fechaCierre) {
        this.fechaCierre = fechaCierre;
    }

    public BigDecimal getMontoApertura() {
        return montoApertura;
    }

    public void setMontoApertura(BigDecimal montoApertura) {
        this.montoApertura = montoApertura;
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

    public BigDecimal getTotalIngresos() {
        return totalIngresos;
    }

    public void setTotalIngresos(BigDecimal totalIngresos) {
        this.totalIngresos = totalIngresos;
    }

    public BigDecimal getTotalEgresos() {
        return totalEgresos;
    }

    public void setTotalEgresos(BigDecimal totalEgresos) {
        this.totalEgresos = totalEgresos;
    }

    public BigDecimal getTotalRetiros() {
        return totalRetiros;
    }

    public void setTotalRetiros(BigDecimal totalRetiros) {
        this.totalRetiros = totalRetiros;
    }

    public BigDecimal getEfectivoEsperado() {
        return efectivoEsperado;
    }

    public void setEfectivoEsperado(BigDecimal efectivoEsperado) {
        this.efectivoEsperado = efectivoEsperado;
    }

    public BigDecimal getMontoContado() {
        return montoContado;
    }

    public void setMontoContado(BigDecimal montoContado) {
        this.montoContado = montoContado;
    }

    public BigDecimal getDiferencia() {
        return diferencia;
    }

    public void setDiferencia(BigDecimal diferencia) {
        this.diferencia = diferencia;
    }
}
