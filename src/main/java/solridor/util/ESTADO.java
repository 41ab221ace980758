package solridor.util;

/**
 * Names under which a Respuesta keeps its result, and what a shared dialog is asked to do
 * (ReenvioCorreoView: mail a comprobante, a proforma or a summary report).
 */
public enum ESTADO {
    OK("OK"),
    COMPROBANTE("COMPROBANTE"),
    PROFORMA("PROFORMA"),
    REPORTE("REPORTE"),
    REPORTE_GASTOS("REPORTE_GASTOS");

    private final String value;

    ESTADO(String value) {
        this.value = value;
    }

    public String VALUE() {
        return value;
    }
}
