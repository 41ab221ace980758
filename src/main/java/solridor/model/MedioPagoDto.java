package solridor.model;

import java.math.BigDecimal;

/**
 * A payment method of an invoice with the amount paid by it; activo marks the chosen ones.
 */
public class MedioPagoDto {

    private String codigo;
    private String descripcion;
    private BigDecimal monto;
    private boolean activo;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }
}
