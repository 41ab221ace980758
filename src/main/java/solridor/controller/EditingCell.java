package solridor.controller;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A table cell that edits a number of a detail line in a text field: Enter (or leaving the field)
 * commits the value as a Double, Escape cancels. Only digits and one decimal point are accepted.
 */
public class EditingCell extends EdicionCelda<Number> {

    @Override
    void formatear(TextField campo) {
        campo.setTextFormatter(new TextFormatter<String>(cambio
                -> cambio.getControlNewText().matches("\\d*(\\.\\d*)?") ? cambio : null));
    }

    /**
     * The typed number; an empty field or a lone point cancels the edit.
     */
    @Override
    Number valor(String texto) {
        return texto == null || texto.isEmpty() || texto.equals(".") ? null : Double.valueOf(texto);
    }
}
