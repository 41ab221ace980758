/*
 * Holds one row of a per-collaborator earnings report as plain get and set properties with no
 * logic or validation. Each field is a boxed type or BigDecimal, so it stays null until set.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * What a collaborator earned in a date range: its lines, their total and its share of them.
 */
public class ReporteColaboradorDto {

    private Integer idColaborador;
    private String nombre;
    /**
     * A count kept as a boxed Integer, so it reads null rather than 0 until set.
     */
    private Integer lineas;
    /**
     * Money is kept as BigDecimal to avoid binary rounding. Compare amounts with compareTo,
     * because equals also compares scale and finds 5.0 and 5.00 unequal.
     */
    private BigDecimal montoLineas;
    private BigDecimal montoGanado;

    public Integer getIdColaborador() {
        return idColaborador;
    }

    public void setIdColaborador(Integer idColaborador) {
        this.idColaborador = idColaborador;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getLineas() {
        return lineas;
    }

    public void setLineas(Integer lineas) {
        this.lineas = lineas;
    }

    public BigDecimal getMontoLineas() {
        return montoLineas;
    }

    public void setMontoLineas(BigDecimal montoLineas) {
        this.montoLineas = montoLineas;
    }

    public BigDecimal getMontoGanado() {
        return montoGanado;
    }

    public void setMontoGanado(BigDecimal montoGanado) {
        this.montoGanado = montoGanado;
    }
}
