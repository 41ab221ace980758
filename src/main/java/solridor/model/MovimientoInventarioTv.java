package solridor.model;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Stock movement row as the server sends it (entry "ENT" or exit "SAL" of a product in a branch),
 * with the shown values wrapped in observable properties like ProductoServicioLte.
 */
public class MovimientoInventarioTv {

    private Integer id;
    private String tipo;
    private Integer idSucursal;
    public SimpleStringProperty codigo = new SimpleStringProperty();
    public SimpleStringProperty producto = new SimpleStringProperty();
    public SimpleDoubleProperty cantidad = new SimpleDoubleProperty();
    public SimpleStringProperty fechaFormat = new SimpleStringProperty();
    public SimpleStringProperty observaciones = new SimpleStringProperty();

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

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public String getCodigo() {
        return codigo.get();
    }

    public void setCodigo(String codigo) {
        this.codigo.set(codigo);
    }

    public String getProducto() {
        return producto.get();
    }

    public void setProducto(String producto) {
        this.producto.set(producto);
    }

    /**
     * An unset property reads 0.0, never null.
     */
    public Double getCantidad() {
        return cantidad.get();
    }

    /**
     * Unboxes, so a null argument throws NullPointerException.
     */
    public void setCantidad(Double cantidad) {
        this.cantidad.set(cantidad);
    }

    /**
     * The date as shown, "yyyy-MM-dd HH:mm".
     */
    public String getFechaFormat() {
        return fechaFormat.get();
    }

    public void setFechaFormat(String fechaFormat) {
        this.fechaFormat.set(fechaFormat);
    }

    public String getObservaciones() {
        return observaciones.get();
    }

    public void setObservaciones(String observaciones) {
        this.observaciones.set(observaciones);
    }
}
