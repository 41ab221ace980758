package solridor.controller;

/**
 * Invoicing screen variant. Not yet working: only the members its opener calls.
 */
public class FacturacionCompraViewController {

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
    }
}
