/*
 * Shows the program's version from GlobalApp.appVersion and the server's from
 * GlobalApp.parametrosSistema, both read once in initialize, and closes its window on request.
 */
package solridor.controller;

import solridor.model.GlobalApp;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * The version log: the program's version and the one the server reports.
 */
public class UpdateLogViewController implements Initializable {

    @FXML
    private Label lblVersionApp;
    @FXML
    private Label lblVersionServidor;
    @FXML
    private JFXButton btnCerrar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblVersionApp.setText("Versión del programa: " + GlobalApp.appVersion);
        // When the system parameters were never loaded the label reads "no disponible" instead of
        // failing on null.
        lblVersionServidor.setText("Versión en el servidor: "
                + (GlobalApp.parametrosSistema == null ? "no disponible" : GlobalApp.parametrosSistema.getVersionApp()));
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        // Hides the window that holds the button.
        btnCerrar.getScene().getWindow().hide();
    }
}
