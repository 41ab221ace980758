package solridor.controller;

/**
 * The text cell of the detail table of RegistroInternoView: edits as EditingCellString does.
 */
public class EditingCellColInternoString extends EditingCellString {
}
