package solridor.controller;

/**
 * Sales report. Not yet working: only the members its opener calls.
 */
public class ReporteVentasViewController {
}
