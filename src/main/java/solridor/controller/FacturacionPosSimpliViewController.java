package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.GlobalApp;
import solridor.util.FuncionesGenerales;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

/**
 * Punto de venta of a company in the simplified regime: the POS whose documents go through the
 * simplified route (ComprobanteService.saveSimplificado); the report is shown as for the others.
 */
public class FacturacionPosSimpliViewController extends FacturacionPosViewController {

    @Override
    boolean enviar(ComprobanteElectronicoDto comprobante) {
        try {
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comprobante.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comprobante);
            waitingViewController.enviarFacturaSimplificada();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
