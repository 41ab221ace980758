package solridor.controller;

/**
 * Month closings list. Not yet working: only the members its opener calls.
 */
public class CierresMesViewController {
}
