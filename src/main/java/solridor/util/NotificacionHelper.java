package solridor.util;

import solridor.model.GlobalApp;
import solridor.model.NotificacionType;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Notices in the main window's notifications box (GlobalApp.vBoxNotificaciones).
 */
public class NotificacionHelper {

    /**
     * Style class that marks the notices added here, so procesaVBoxNotificaciones can tell them
     * from the panels of documents being sent.
     */
    static final String ESTILO = "notificacion";

    /**
     * Adds the notice at the top of the box and shows the box. Its ✕ removes it; the box hides
     * when it is left empty. Safe to call from any thread.
     */
    public static void dispararNotificacion(NotificacionType tipo, String mensaje) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> dispararNotificacion(tipo, mensaje));
            return;
        }
        VBox caja = GlobalApp.vBoxNotificaciones;

        Label texto = new Label(mensaje);
        texto.setWrapText(true);
        texto.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(texto, Priority.ALWAYS);
        Button cerrar = new Button("✕");
        cerrar.setStyle("-fx-background-color: transparent; -fx-text-fill: white;");

        HBox aviso = new HBox(8, texto, cerrar);
        aviso.getStyleClass().add(ESTILO);
        aviso.setPadding(new Insets(8));
        aviso.setStyle("-fx-background-color: " + color(tipo) + "; -fx-background-radius: 4;");
        texto.setStyle("-fx-text-fill: white;");
        cerrar.setOnAction(e -> {
            caja.getChildren().remove(aviso);
            if (caja.getChildren().isEmpty()) {
                caja.setVisible(false);
            }
        });

        caja.getChildren().add(0, aviso);
        caja.setVisible(true);
    }

    private static String color(NotificacionType tipo) {
        switch (tipo) {
            case SUCCESS:
                return "#2E7D32";
            case WARNING:
                return "#EF6C00";
            case ERROR:
                return "#C62828";
            default:
                return "#1565C0";
        }
    }
}
