/*
 * Turns one received-document summary into a row of observable properties for a JavaFX table. The
 * constructor copies each value once, so later changes to the summary do not reach the row.
 */
package solridor.model;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for a received document in the expenses list.
 */
public class GastosTv {

    /**
     * Shows only day, month and year, for example 05/03/2024. Any time part of the dates is not
     * shown.
     */
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public SimpleStringProperty consecutivo;
    public SimpleStringProperty tipo;
    public SimpleStringProperty emisor;
    public SimpleStringProperty fechaFactura;
    public SimpleStringProperty fechaRecepcion;
    /**
     * These properties are public with no getters, so table columns read them directly.
     */
    public SimpleDoubleProperty montoImpuestos;
    public SimpleDoubleProperty montoTotal;

    /**
     * comp must not be null. Its values are copied once; a missing amount shows 0.
     */
    public GastosTv(ComprobanteRecepcionResumenDto comp) {
        this.consecutivo = new SimpleStringProperty(comp.getConsecutivo());
        this.tipo = new SimpleStringProperty(comp.getTipoCom());
        this.emisor = new SimpleStringProperty(comp.getNombreEmisor());
        // A null date becomes an empty string, not an exception.
        this.fechaFactura = new SimpleStringProperty(comp.getFechaFactura() == null
                ? "" : comp.getFechaFactura().format(FORMATO_FECHA));
        this.fechaRecepcion = new SimpleStringProperty(comp.getFechaRecepcion() == null
                ? "" : comp.getFechaRecepcion().format(FORMATO_FECHA));
        // The BigDecimal is converted with doubleValue for display. A null amount shows as 0, the
        // same as a real zero.
        this.montoImpuestos = new SimpleDoubleProperty(comp.getTotalImpuesto() == null
                ? 0 : comp.getTotalImpuesto().doubleValue());
        this.montoTotal = new SimpleDoubleProperty(comp.getTotalComprobante() == null
                ? 0 : comp.getTotalComprobante().doubleValue());
    }
}
