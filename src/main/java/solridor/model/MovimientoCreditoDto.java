/*
 * Carries one credit movement as a plain bean whose fields are all nullable, with nothing computed
 * or checked here. MovimientoCreditoTv reads it to build a table row: it shows a null abono or
 * saldo as 0 and derives the row total from cantidadProducto and precio.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A movement on a client's credit: sale ("V"), return ("D") or payment ("A"); saldo is the balance
 * after it.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MovimientoCreditoDto {

    private Integer id;
    /**
     * MovimientoCreditoTv compares this code case-insensitively, so "v" also shows as Venta. Any
     * code other than V, D or A is shown as it is.
     */
    private String tipo;
    /**
     * JAXB has no built-in mapping for LocalDateTime, so this adapter converts the value, and it
     * applies only because access is by field.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fecha;
    private EmisorDto emisor;
    private ReceptorDto cliente;
    private Integer idSucursal;
    private ProductoServicioDto productoServicio;
    /**
     * The row total is quantity times price. For example, 3 times 1500 gives 4500. If either value
     * is null, the total shows 0.
     */
    private BigDecimal cantidadProducto;
    private BigDecimal precio;
    /**
     * The amount paid. Sales and returns may leave it null, and the table then shows 0.
     */
    private BigDecimal abono;
    private BigDecimal saldo;
    private String devuelto;
    /**
     * MovimientoCreditoTv shows "A" as Activo and "I" as Inactivo, matching case-insensitively.
     * Any other value is shown as it is.
     */
    private String estado;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public LocalDateTime getFecha() {
        return fecha;
    }

    public void setFecha(LocalDateTime fecha) {
        this.fecha = fecha;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public ReceptorDto getCliente() {
        return cliente;
    }

    public void setCliente(ReceptorDto cliente) {
        this.cliente = cliente;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public BigDecimal getCantidadProducto() {
        return cantidadProducto;
    }

    public void setCantidadProducto(BigDecimal cantidadProducto) {
        this.cantidadProducto = cantidadProducto;
    }

    public BigDecimal getPrecio() {
        return precio;
    }

    public void setPrecio(BigDecimal precio) {
        this.precio = precio;
    }

    public BigDecimal getAbono() {
        return abono;
    }

    public void setAbono(BigDecimal abono) {
        this.abono = abono;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public String getDevuelto() {
        return devuelto;
    }

    public void setDevuelto(String devuelto) {
        this.devuelto = devuelto;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
