package solridor.controller;

/**
 * Hacienda documents by type. Not yet working: only the members its opener calls.
 */
public class ComprobanteHaciendaViewController {

    public void setTipoComprobante(String tipoComprobante) {
    }

    public void setInterno(boolean interno) {
    }

    public void cargarComprobantes() {
    }
}
