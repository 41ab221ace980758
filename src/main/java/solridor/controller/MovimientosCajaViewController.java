package solridor.controller;

/**
 * Cash register movements. Not yet working: only the members its opener calls.
 */
public class MovimientosCajaViewController {

    public void setTipoMovimiento(String tipoMovimiento) {
    }
}
