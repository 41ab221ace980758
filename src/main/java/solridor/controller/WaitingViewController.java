/*
 * Runs one send of a document on a background thread and reports how it ended. The caller sets the
 * pane, the document and its type code, then calls one of the three public enviar methods. Each
 * one hands enviar a message and a ComprobanteService call; enviar shows the message, runs the
 * call on a daemon thread and passes the answer to terminar on the FX thread. terminar removes the
 * panel, then opens a JasperPrint result through mostrarReporte or tells a saved internal record.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;

/**
 * The panel shown in the notifications box while a document is sent. The send runs off the FX
 * thread through ComprobanteService; when it ends the panel leaves the box (hidden when left
 * empty), the document's report opens in its own window, or the failure is told as a notice.
 */
public class WaitingViewController implements Initializable {

    @FXML
    private Label lblMensaje;

    /**
     * The panel that terminar takes out of GlobalApp.vBoxNotificaciones; when null nothing is
     * removed.
     */
    private AnchorPane anchorPane;
    private ComprobanteElectronicoDto comprobanteElectronicoDto;
    /**
     * Hacienda type code, used only to word the messages through descripcion.
     */
    private String tipo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setAnchorPane(AnchorPane anchorPane) {
        this.anchorPane = anchorPane;
    }

    public void setComprobanteElectronicoDto(ComprobanteElectronicoDto comprobanteElectronicoDto) {
        this.comprobanteElectronicoDto = comprobanteElectronicoDto;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void enviarComprobanteElectronico() {
        // The type is read when this runs and the document when the background thread calls the
        // service, so both setters must run first.
        enviar("Enviando " + descripcion(tipo) + "...", s -> s.saveComprobante(comprobanteElectronicoDto));
    }

    public void enviarFacturaSimplificada() {
        enviar("Enviando " + descripcion(tipo) + "...", s -> s.saveSimplificado(comprobanteElectronicoDto));
    }

    public void enviarRegistroInterno() {
        enviar("Guardando el registro interno...", s -> s.saveRegistroInterno(comprobanteElectronicoDto));
    }

    private void enviar(String mensaje, Function<ComprobanteService, Respuesta> envio) {
        lblMensaje.setText(mensaje);
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        // The service call runs off the FX thread; its answer is handed back with
        // Platform.runLater because terminar changes nodes.
        Thread hilo = new Thread(() -> {
            Respuesta respuesta = envio.apply(service);
            Platform.runLater(() -> terminar(respuesta));
        }, "envio-comprobante");
        // A daemon thread does not keep the JVM alive if the program exits before the send ends.
        hilo.setDaemon(true);
        hilo.start();
    }

    private void terminar(Respuesta respuesta) {
        // The box is hidden only when it is left empty; with two sends running, the first to end
        // leaves the box visible.
        if (anchorPane != null && GlobalApp.vBoxNotificaciones != null) {
            GlobalApp.vBoxNotificaciones.getChildren().remove(anchorPane);
            GlobalApp.vBoxNotificaciones.setVisible(!GlobalApp.vBoxNotificaciones.getChildren().isEmpty());
        }
        if (!respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, respuesta.getMensaje());
            return;
        }
        // The result is read under ESTADO.OK.VALUE().
        Object resultado = respuesta.getResultado(ESTADO.OK.VALUE());
        // Any result that is not a JasperPrint, null included, is told as a saved internal record.
        if (resultado instanceof JasperPrint) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Se envió el comprobante: " + descripcion(tipo) + ".");
            mostrarReporte((JasperPrint) resultado);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Se guardó el registro interno.");
        }
    }

    /**
     * Shows a report in its own window (JasperReports' viewer: pages, zoom, print and save), without
     * waiting for it to close. Call on the FX thread.
     */
    public static void mostrarReporte(JasperPrint reporte) {
        SwingNode visor = new SwingNode();
        // The Swing viewer is built on the Swing event thread and set into the SwingNode from
        // there.
        SwingUtilities.invokeLater(() -> visor.setContent(new JRViewer(reporte)));
        BorderPane root = new BorderPane(visor);
        root.setId("visorReporte");
        Stage stage = new Stage();
        // The scene opens at 900 by 700 around the viewer.
        stage.setScene(new Scene(root, 900, 700));
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        // The window takes the report's name as its title, or "Comprobante" when the report has
        // none.
        stage.setTitle(reporte.getName() == null ? "Comprobante" : reporte.getName());
        stage.show();
    }

    /**
     * The name of a document type (Hacienda's codes).
     */
    private static String descripcion(String tipo) {
        // Null and every code outside the list give "comprobante"; "04" gives "Tiquete
        // electrónico" and "05" gives "comprobante".
        if (tipo == null) {
            return "comprobante";
        }
        switch (tipo) {
            case "01":
                return "Factura electrónica";
            case "02":
                return "Nota de débito electrónica";
            case "03":
                return "Nota de crédito electrónica";
            case "04":
                return "Tiquete electrónico";
            case "08":
                return "Factura electrónica de compra";
            case "09":
                return "Factura electrónica de exportación";
            default:
                return "comprobante";
        }
    }
}
