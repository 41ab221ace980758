/*
 * Singleton helper that shows a blocking JavaFX alert with a title, no header text and an optional
 * owner window.
 */
package solridor.util;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Modal messages shown over a given window.
 */
public class Mensaje {

    private static final Mensaje INSTANCE = new Mensaje();

    private Mensaje() {
    }

    public static Mensaje getInstance() {
        return INSTANCE;
    }

    public void showModal(Alert.AlertType tipo, String titulo, Window padre, String mensaje) {
        Alert alert = new Alert(tipo, mensaje);
        alert.setTitle(titulo);
        alert.setHeaderText(null);
        if (padre != null) {
            alert.initOwner(padre);
        }
        // Blocks until the user closes the alert, so it must run on the JavaFX thread.
        alert.showAndWait();
    }
}
