/*
 * Holds one register session's values in private fields, with a getter and setter each and no
 * logic or checks. Every field is an object type, so each is null until set or unmarshalled. Under
 * FIELD access JAXB reads and writes the fields themselves rather than these accessors. Compare
 * the BigDecimal amounts with compareTo, since equals also weighs scale: 10.0 and 10 are not
 * equal.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A cash register session of a branch ("A" open, "C" closed): who opened it and with how much,
 * and once closed, the cash counted (montoCierre), the sales through it and the difference.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CajaDto {

    private Integer id;
    /**
     * The setter accepts any string; only "A" and "C" are named by the class comment, and nothing
     * here rejects other values.
     */
    private String estado;
    /**
     * The branch is linked by its id only, not by a nested SucursalDto as in the document types.
     */
    private Integer idSucursal;
    /**
     * The user's id and display name are both carried, so a view can show nombreUsuario without
     * looking the user up.
     */
    private Integer idUsuario;
    private String nombreUsuario;
    /**
     * Passes through LocalDateTimeAdapter on the wire; the same adapter sits on fechaCierre, so
     * both dates share one text form.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaApertura;
    private BigDecimal montoApertura;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaCierre;
    private BigDecimal montoCierre;
    private BigDecimal totalVentas;
    private BigDecimal diferencia;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public Integer getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(Integer idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public LocalDateTime getFechaApertura() {
        return fechaApertura;
    }

    public void setFechaApertura(LocalDateTime fechaApertura) {
        this.fechaApertura = fechaApertura;
    }

    public BigDecimal getMontoApertura() {
        return montoApertura;
    }

    public void setMontoApertura(BigDecimal montoApertura) {
        this.montoApertura = montoApertura;
    }

    public LocalDateTime getFechaCierre() {
        return fechaCierre;
    }

    public void setFechaCierre(LocalDateTime fechaCierre) {
        this.fechaCierre = fechaCierre;
    }

    public BigDecimal getMontoCierre() {
        return montoCierre;
    }

    public void setMontoCierre(BigDecimal montoCierre) {
        this.montoCierre = montoCierre;
    }

    public BigDecimal getTotalVentas() {
        return totalVentas;
    }

    public void setTotalVentas(BigDecimal totalVentas) {
        this.totalVentas = totalVentas;
    }

    public BigDecimal getDiferencia() {
        return diferencia;
    }

    public void setDiferencia(BigDecimal diferencia) {
        this.diferencia = diferencia;
    }
}
