package solridor.model;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for a document or proforma of a list: type label, number, date, client, state and
 * total.
 */
public class FacturasTv {

    private static final DateTimeFormatter FORMATO_FECHA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    public SimpleStringProperty tipo;
    public SimpleStringProperty codigo;
    public SimpleStringProperty fecha;
    public SimpleStringProperty cliente;
    public SimpleStringProperty estado;
    public SimpleDoubleProperty montoTotal;
    private ComprobanteResumenDto factura;

    /**
     * comp must not be null. Its values are copied once. The number is the consecutivo, or the id
     * when there is none (proformas).
     */
    public FacturasTv(ComprobanteResumenDto comp) {
        this.factura = comp;
        this.tipo = new SimpleStringProperty(nombreTipo(comp.getTipoCom()));
        this.codigo = new SimpleStringProperty(comp.getConsecutivo() != null
                ? comp.getConsecutivo() : String.valueOf(comp.getId()));
        this.fecha = new SimpleStringProperty(comp.getFechaEmision() == null
                ? "" : comp.getFechaEmision().format(FORMATO_FECHA));
        this.cliente = new SimpleStringProperty(comp.getNombreReceptor());
        this.estado = new SimpleStringProperty(comp.getEstado());
        this.montoTotal = new SimpleDoubleProperty(comp.getTotalComprobanteResumen() == null
                ? 0 : comp.getTotalComprobanteResumen().doubleValue());
    }

    private static String nombreTipo(String tipoCom) {
        if (tipoCom == null) {
            return "";
        }
        switch (tipoCom) {
            case "01": return "Factura";
            case "02": return "Nota de débito";
            case "03": return "Nota de crédito";
            case "04": return "Tiquete";
            case "08": return "Factura de compra";
            default: return tipoCom;
        }
    }

    public ComprobanteResumenDto getFactura() {
        return factura;
    }
}
