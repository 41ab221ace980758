package solridor.controller;

/**
 * The text cell of the detail table of FacturacionColView: edits as EditingCellString does.
 */
public class EditingCellColString extends EditingCellString {
}
