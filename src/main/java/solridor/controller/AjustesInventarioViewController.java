package solridor.controller;

/**
 * Inventory adjustments. Not yet working: only the members its opener calls.
 */
public class AjustesInventarioViewController {
}
