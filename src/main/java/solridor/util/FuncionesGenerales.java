package solridor.util;

import solridor.controller.ActualizacionViewController;
import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.service.CajaService;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Helpers and dialogs shared by the screens.
 */
public class FuncionesGenerales {

    public void MostrarModalInfo(String mensaje) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, mensaje);
        alert.setTitle("Facturación electrónica");
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Loads a view under /solridor/view/ in a new modal window and returns its loader, so the
     * caller can reach its controller before showing it.
     */
    static FXMLLoader cargarModal(String vista, Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(FuncionesGenerales.class.getResource("/solridor/view/" + vista + ".fxml"));
        Parent root = fxmlLoader.load();
        stage.setScene(new Scene(root));
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle("Facturación electrónica");
        stage.initModality(Modality.APPLICATION_MODAL);
        return fxmlLoader;
    }

    public void MostrarModalActualizacion(File file) {
        try {
            Stage stage = new Stage();
            ActualizacionViewController controller = cargarModal("ActualizacionView", stage).getController();
            controller.setFile(file);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo la actualización", ex);
        }
    }

    /**
     * The last cash register of the user's branch, kept in GlobalApp.cajaActual; null when there
     * is none or it can't be read.
     */
    public CajaDto getUltimaCaja() {
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.getUltimaCaja(GlobalApp.idSucursal);
        GlobalApp.cajaActual = respuesta.getEstado() ? (CajaDto) respuesta.getResultado(ESTADO.OK.VALUE()) : null;
        return GlobalApp.cajaActual;
    }
}
