package solridor.controller;

import solridor.model.DetalleComprobanteTv;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;

/**
 * A table cell that edits a number of a detail line in a text field: Enter (or leaving the field)
 * commits the value as a Double, Escape cancels. Only digits and one decimal point are accepted.
 */
public class EditingCell extends TableCell<DetalleComprobanteTv, Number> {

    private TextField textField;

    @Override
    public void startEdit() {
        if (!isEmpty()) {
            super.startEdit();
            crearTextField();
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (textField != null) {
                textField.setText(getString());
            }
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private void crearTextField() {
        textField = new TextField(getString());
        textField.setTextFormatter(new TextFormatter<String>(cambio
                -> cambio.getControlNewText().matches("\\d*(\\.\\d*)?") ? cambio : null));
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        textField.setOnAction(e -> confirmar());
        textField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener((obs, antes, ahora) -> {
            if (!ahora && isEditing()) {
                confirmar();
            }
        });
    }

    /**
     * Commits the typed number; an empty field or a lone point cancels the edit.
     */
    private void confirmar() {
        String texto = textField.getText();
        if (texto == null || texto.isEmpty() || texto.equals(".")) {
            cancelEdit();
        } else {
            commitEdit(Double.valueOf(texto));
        }
    }

    private String getString() {
        return getItem() == null ? "" : getItem().toString();
    }
}
