/*
 * Base table cell that swaps its text for a TextField while editing. startEdit builds a fresh
 * field each time through crearTextField, which calls the subclass's formatear hook. Enter or
 * losing focus runs confirmar, which asks valor for the value and then commits or cancels, and
 * Escape cancels.
 */
package solridor.controller;

import solridor.model.DetalleComprobanteTv;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * The edit cycle of a detail line's cell; valor turns the typed text into the cell's value,
 * or null to cancel the edit.
 */
abstract class EdicionCelda<T> extends TableCell<DetalleComprobanteTv, T> {

    private TextField textField;

    abstract T valor(String texto);

    /** Called on the new field; a cell that accepts only some text sets its formatter here. */
    void formatear(TextField campo) {
    }

    @Override
    public void startEdit() {
        // Empty rows cannot enter edit mode.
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
    public void updateItem(T item, boolean empty) {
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
        formatear(textField);
        // Sizes the field to the cell width less the graphic gap on both sides.
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        textField.setOnAction(e -> confirmar());
        textField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        // Losing focus also commits, so clicking elsewhere keeps the typed value; the isEditing
        // check skips this once a commit or cancel has already ended the edit.
        textField.focusedProperty().addListener((obs, antes, ahora) -> {
            if (!ahora && isEditing()) {
                confirmar();
            }
        });
    }

    private void confirmar() {
        T valor = valor(textField.getText());
        if (valor == null) {
            cancelEdit();
        } else {
            commitEdit(valor);
        }
    }

    /**
     * A null item shows as empty text.
     */
    private String getString() {
        return getItem() == null ? "" : getItem().toString();
    }
}
