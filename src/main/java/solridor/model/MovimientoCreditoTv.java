package solridor.model;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for a movement on a client's credit. The total is quantity times price; a
 * missing amount shows 0.
 */
public class MovimientoCreditoTv {

    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public SimpleStringProperty tipo;
    public SimpleStringProperty fecha;
    public SimpleStringProperty producto;
    public SimpleStringProperty estado;
    public SimpleDoubleProperty abono;
    public SimpleDoubleProperty total;
    public SimpleDoubleProperty saldo;
    private MovimientoCreditoDto movimientoCreditoDto;

    /**
     * mov must not be null. Its values are copied once. Types "V", "D" and "A" show as Venta,
     * Devolución and Abono; estado "A" and "I" as Activo and Inactivo; other codes as they are.
     */
    public MovimientoCreditoTv(MovimientoCreditoDto mov) {
        this.movimientoCreditoDto = mov;
        String tipoMov = mov.getTipo();
        if ("V".equalsIgnoreCase(tipoMov)) {
            tipoMov = "Venta";
        } else if ("D".equalsIgnoreCase(tipoMov)) {
            tipoMov = "Devolución";
        } else if ("A".equalsIgnoreCase(tipoMov)) {
            tipoMov = "Abono";
        }
        String estadoMov = mov.getEstado();
        if ("A".equalsIgnoreCase(estadoMov)) {
            estadoMov = "Activo";
        } else if ("I".equalsIgnoreCase(estadoMov)) {
            estadoMov = "Inactivo";
        }
        BigDecimal totalMov = BigDecimal.ZERO;
        if (mov.getCantidadProducto() != null && mov.getPrecio() != null) {
            totalMov = mov.getCantidadProducto().multiply(mov.getPrecio());
        }
        this.tipo = new SimpleStringProperty(tipoMov);
        this.fecha = new SimpleStringProperty(mov.getFecha() == null
                ? "" : mov.getFecha().format(FORMATO_FECHA));
        this.producto = new SimpleStringProperty(mov.getProductoServicio() == null
                ? "" : mov.getProductoServicio().getDescripcion());
        this.estado = new SimpleStringProperty(estadoMov);
        this.abono = new SimpleDoubleProperty(mov.getAbono() == null ? 0 : mov.getAbono().doubleValue());
        this.total = new SimpleDoubleProperty(totalMov.doubleValue());
        this.saldo = new SimpleDoubleProperty(mov.getSaldo() == null ? 0 : mov.getSaldo().doubleValue());
    }

    public MovimientoCreditoDto getMovimientoCreditoDto() {
        return movimientoCreditoDto;
    }

    public String getNombreProducto() {
        return producto.get();
    }

    public Double getTotalMovimiento() {
        return total.get();
    }
}
