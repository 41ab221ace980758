/*
 * Dialog offering an update: setFile stores the updater file, the update button opens it with the
 * desktop's default handler and exits the application, and the close button hides the window and
 * also exits.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.stage.Stage;

public class ActualizacionViewController implements Initializable {
    
    private File updaterFile;
    
    @FXML
    private JFXButton btnCerrar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }

    @FXML
    private void onBtnActualizar(ActionEvent event) {
        // If desktop opening is unsupported, or opening fails with an IOException that is only
        // logged, the application keeps running with the dialog open.
        if(Desktop.isDesktopSupported()) {
            try {
                Desktop desktop = Desktop.getDesktop();
                desktop.open(updaterFile);
                System.exit(0);
            } catch (IOException ex) {
                Logger.getLogger(ActualizacionViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void setFile(File file) {
        this.updaterFile = file;
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        Stage stage = (Stage)btnCerrar.getScene().getWindow();
        stage.hide();
        System.exit(0);
    }
    
}
