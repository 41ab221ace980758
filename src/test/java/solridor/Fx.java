package solridor;

import solridor.model.GlobalApp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.ServidorStub;

/**
 * Test plumbing: the stand-in in-process on a free port with fresh seed data, the JavaFX thread,
 * views loaded as the program loads them, and the dialogs they open.
 */
public class Fx {

    public static ServidorStub servidor;

    /** Starts JavaFX once; for each test, a fresh stand-in and no window left open. */
    public static ServidorStub iniciar() throws Exception {
        if (servidor == null) {
            System.setProperty("user.home", Files.createTempDirectory("solridor").toString());
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } else {
            servidor.detener();
            enFx(() -> {
                new ArrayList<>(Window.getWindows()).forEach(Window::hide);
                return null;
            });
        }
        servidor = new ServidorStub(0, ServidorStub.cargarDatos(Paths.get("stubs/datos.json")));
        servidor.iniciar();
        System.setProperty("Request.urlBase", "http://127.0.0.1:" + servidor.getPuerto() + "/");
        System.setProperty("Hacienda.urlBase", "http://127.0.0.1:" + servidor.getPuerto());
        return servidor;
    }

    /** A paid company's session, as the login leaves it, for screens opened directly. */
    public static void sesionPagada() {
        servidor.datos.empresas.get(0).setEstado("A");
        GlobalApp.idEmpresa = 1;
        GlobalApp.idEmisor = 1;
        GlobalApp.idSucursal = 1;
        GlobalApp.empresa = servidor.datos.empresa(1);
        GlobalApp.usuarioLogueado = servidor.datos.usuarios.get(0);
        GlobalApp.parametrosSistema = servidor.datos.parametros;
        GlobalApp.sessionExpirationTime = LocalDateTime.now().plusDays(1);
        GlobalApp.isCertificadoSeguridadVigente = true;
        GlobalApp.vBoxNotificaciones = new VBox();
        GlobalApp.panelPrincipalGlobal = new AnchorPane();
    }

    public static <T> T enFx(Callable<T> accion) throws Exception {
        CompletableFuture<T> futuro = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                futuro.complete(accion.call());
            } catch (Throwable ex) {
                futuro.completeExceptionally(ex);
            }
        });
        return futuro.get(30, TimeUnit.SECONDS);
    }

    /** Runs an action that may block in a dialog, without waiting for it. */
    public static void luego(Runnable accion) {
        Platform.runLater(accion);
    }

    /** Loads a view in its own shown window and returns its loader. */
    public static FXMLLoader abrir(String vista) throws Exception {
        return enFx(() -> {
            FXMLLoader loader = new FXMLLoader(Fx.class.getResource("/solridor/view/" + vista + ".fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader;
        });
    }

    /** Waits for a shown window whose root holds the node with that css selector ("#fxid"). */
    public static Stage esperarVentana(String selector) throws Exception {
        for (int i = 0; i < 300; i++) {
            Stage stage = enFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(selector) != null) {
                        return (Stage) w;
                    }
                }
                return null;
            });
            if (stage != null) {
                return stage;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se mostró la ventana con " + selector);
    }

    /** Waits for an alert, closes it and returns its text. */
    public static String cerrarDialogo() throws Exception {
        Stage stage = esperarVentana(".dialog-pane");
        return enFx(() -> {
            DialogPane pane = (DialogPane) stage.getScene().getRoot();
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return pane.getContentText();
        });
    }

    /** A node of a window, looked up on the JavaFX thread. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T nodo(Stage stage, String selector) {
        return (T) stage.getScene().getRoot().lookup(selector);
    }

    public static void esperarOculta(Window ventana) throws Exception {
        for (int i = 0; i < 300 && enFx(ventana::isShowing); i++) {
            Thread.sleep(100);
        }
    }
}
