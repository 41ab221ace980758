/*
 * A read-only dialog for one stock movement: the opener calls setMovimiento after loading, which
 * fills the labels from a MovimientoInventarioTv and its branch. descripcionTipo turns the type
 * code into text and is also used by the inventory report's type column.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.MovimientoInventarioTv;
import solridor.model.SucursalEmisorDto;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Shows one stock movement of a branch. The opener calls setMovimiento after loading.
 */
public class ShowMovInvViewController implements Initializable {

    @FXML
    private Label lblSucursal;
    @FXML
    private Label lblTipo;
    @FXML
    private Label lblFecha;
    @FXML
    private Label lblCodigo;
    @FXML
    private Label lblProducto;
    @FXML
    private Label lblCantidad;
    @FXML
    private Label lblObservaciones;
    @FXML
    private JFXButton btnCerrar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /** The opener passes the selected row, which is null when none is selected. */
    public void setMovimiento(MovimientoInventarioTv movimiento, SucursalEmisorDto sucursal) {
        // The branch name is set even when no movement was passed.
        lblSucursal.setText(sucursal != null ? sucursal.getNombre() : "");
        // With no movement, only the product label gets a message and the other labels keep their
        // FXML text.
        if (movimiento == null) {
            lblProducto.setText("No se seleccionó ningún movimiento.");
            return;
        }
        lblTipo.setText(descripcionTipo(movimiento.getTipo()));
        lblFecha.setText(movimiento.getFechaFormat());
        lblCodigo.setText(movimiento.getCodigo());
        lblProducto.setText(movimiento.getProducto());
        lblCantidad.setText(String.valueOf(movimiento.getCantidad()));
        lblObservaciones.setText(movimiento.getObservaciones());
    }

    /**
     * Case-insensitive, so "ent" and "ENT" both give Entrada. Null or any other code gives an
     * empty string, because equalsIgnoreCase is called on the literal.
     */
    static String descripcionTipo(String tipo) {
        if ("ENT".equalsIgnoreCase(tipo)) {
            return "Entrada";
        }
        if ("SAL".equalsIgnoreCase(tipo)) {
            return "Salida";
        }
        return "AJU".equalsIgnoreCase(tipo) ? "Ajuste" : "";
    }

    @FXML
    private void onBtnCerrar() {
        ((Stage) lblTipo.getScene().getWindow()).hide();
    }
}
