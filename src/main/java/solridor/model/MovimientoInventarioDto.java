package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A stock movement of one product in a branch: entry "ENT", exit "SAL" or adjustment "AJU"
 * (cantidad signed: counted minus stock). The server sets fecha when it is null.
 * Fields are the wire form (FIELD access), so the date adapter applies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MovimientoInventarioDto {

    private Integer id;
    private String tipo;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fecha;
    private BigDecimal cantidad;
    private String observaciones;
    private ProductoServicioDto productoServicio;
    private SucursalEmisorDto sucursalEmisor;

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

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public SucursalEmisorDto getSucursalEmisor() {
        return sucursalEmisor;
    }

    public void setSucursalEmisor(SucursalEmisorDto sucursalEmisor) {
        this.sucursalEmisor = sucursalEmisor;
    }
}
