package solridor.controller;

/**
 * A table cell that edits a text of a detail line: Enter (or leaving the field) commits, Escape
 * cancels.
 */
public class EditingCellString extends EdicionCelda<String> {

    @Override
    String valor(String texto) {
        return texto;
    }
}
