package solridor.controller;

/**
 * The number cell of the detail table of FacturacionColView: edits as EditingCell does.
 */
public class EditingCellCol extends EditingCell {
}
