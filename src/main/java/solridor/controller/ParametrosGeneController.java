package solridor.controller;

/**
 * The company's data and settings. Not yet working: only the members its opener calls.
 */
public class ParametrosGeneController {
}
