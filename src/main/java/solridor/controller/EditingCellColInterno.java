package solridor.controller;

/**
 * The number cell of the detail table of RegistroInternoView: edits as EditingCell does.
 */
public class EditingCellColInterno extends EditingCell {
}
