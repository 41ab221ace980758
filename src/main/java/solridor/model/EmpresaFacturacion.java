package solridor.model;

import java.math.BigDecimal;

/**
 * Billing status of the company: month, monthly fee, message and estado ("Activo", "Pendiente de
 * Pago", "Vencido").
 */
public class EmpresaFacturacion {

    private String mes;
    private BigDecimal monto;
    private String mensaje;
    private String estado;

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
