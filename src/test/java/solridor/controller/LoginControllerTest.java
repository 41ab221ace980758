/*
 * Exercises the login window against the ServidorStub data. ingresar opens LoginView, fills the
 * user, the password and the remember box, and fires Iniciar. Each test then reads the resulting
 * dialog, the session globals or the stored credentials. Two tests load LoginView.fxml directly to
 * reach the version check the load performs, once with a raised server version and once with the
 * server unreachable.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.GlobalApp;
import solridor.util.LocalStorageService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.io.File;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class LoginControllerTest {

    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
    }

    /** Loads the login as SolriDor does, fills it and presses "Iniciar"; returns its window. */
    private Stage ingresar(String usuario, String contrasena, boolean recordar) throws Exception {
        FXMLLoader loader = Fx.abrir("LoginView");
        // The window is taken from the user field's scene, so tests can check whether the login
        // closed.
        Stage stage = Fx.enFx(() -> (Stage) ((TextField) loader.getNamespace().get("txtUsuario")).getScene().getWindow());
        // Fired through Fx.luego because the click opens a dialog or the main window, which the
        // caller then waits for.
        Fx.luego(() -> {
            ((TextField) loader.getNamespace().get("txtUsuario")).setText(usuario);
            ((TextField) loader.getNamespace().get("txtContrasena")).setText(contrasena);
            ((JFXCheckBox) loader.getNamespace().get("checkRecordar")).setSelected(recordar);
            ((JFXButton) loader.getNamespace().get("btnIniciar")).fire();
        });
        return stage;
    }

    @Test
    void ingresoSinPagoQuedaEnPendienteDePago() throws Exception {
        // The company state is left as Fx.iniciar gives it, unlike the tests that set "A". The
        // login therefore stops at the pending-payment notice, and its window stays open.
        Stage login = ingresar("admin", "admin123", false);
        assertTrue(Fx.cerrarDialogo().contains("[Pendiente de pago]"));
        assertTrue(Fx.enFx(login::isShowing));
    }

    @Test
    void usuarioInactivoYContrasenaErronea() throws Exception {
        servidor.datos.empresas.get(0).setEstado("A");
        // Each call opens a new login window; the first dialog must be closed before the second
        // login.
        ingresar("inactivo", "inactivo123", false);
        assertTrue(Fx.cerrarDialogo().startsWith("El usuario se encuentra inactivo"));
        ingresar("admin", "otra", false);
        assertEquals("Usuario o contraseña incorrectos.", Fx.cerrarDialogo());
    }

    @Test
    void ingresoPagadoLlenaLaSesionYRecuerdaElUsuario() throws Exception {
        servidor.datos.empresas.get(0).setEstado("A");
        Stage login = ingresar("admin", "admin123", true);
        // A paid login hides the login window and opens the main one; the session globals then
        // hold the admin user's ids, all 1.
        Fx.esperarOculta(login);
        assertFalse(Fx.enFx(login::isShowing));
        Fx.esperarVentana("#panelPrincipal");
        assertEquals(1, GlobalApp.idUsuario);
        assertEquals(1, GlobalApp.idEmpresa);
        assertEquals(1, GlobalApp.idEmisor);
        assertEquals(1, GlobalApp.idSucursal);
        assertTrue(GlobalApp.usuarioAdmin);
        // With the remember box checked, the user name is kept as the key and the password as the
        // blocker.
        assertEquals("admin", LocalStorageService.getLocalMetaData().getKey());
        assertEquals("admin123", LocalStorageService.getLocalMetaData().getBlocker());

        // Logging in again without the box leaves the blocker empty.
        Fx.esperarOculta(ingresar("admin", "admin123", false));
        assertEquals("", LocalStorageService.getLocalMetaData().getBlocker());
    }

    @Test
    void versionNuevaAbreLaActualizacion() throws Exception {
        // The server's version parameter is raised above the 4.5 the version panel otherwise
        // reports, so loading the login opens the update window.
        servidor.datos.parametros.setVersionApp("4.6");
        File updater = new File("updaterv3.jar");
        updater.createNewFile();
        // The finally deletes the jar even when no update window appears, so it does not remain in
        // the working directory for later tests.
        try {
            Fx.luego(() -> {
                try {
                    new FXMLLoader(getClass().getResource("/solridor/view/LoginView.fxml")).load();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            Stage actualizacion = Fx.esperarVentana("#btnCerrar");
            Fx.enFx(() -> { actualizacion.hide(); return null; });
        } finally {
            updater.delete();
        }
    }

    @Test
    void servidorInalcanzableAvisaAlVerificarVersion() throws Exception {
        // Port 1 on the local host refuses connections, so the version check made during the load
        // fails and shows its error dialog.
        System.setProperty("Request.urlBase", "http://127.0.0.1:1/");
        Fx.luego(() -> {
            try {
                new FXMLLoader(getClass().getResource("/solridor/view/LoginView.fxml")).load();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertTrue(Fx.cerrarDialogo().startsWith("Error al verificar versión de la aplicación"));
    }

    @Test
    void panelDeVersionAbreYCierraElRegistro() throws Exception {
        FXMLLoader loader = Fx.abrir("LoginView");
        // The click handler is called directly with a null event, so it must not read the event.
        Fx.luego(() -> ((AnchorPane) loader.getNamespace().get("paneBtnVersion")).getOnMouseClicked().handle(null));
        Stage registro = Fx.esperarVentana("#lblVersionServidor");
        assertEquals("Versión en el servidor: 4.5", Fx.enFx(() -> Fx.<javafx.scene.control.Label>nodo(registro, "#lblVersionServidor").getText()));
        Fx.enFx(() -> { Fx.<JFXButton>nodo(registro, "#btnCerrar").fire(); return null; });
        assertFalse(Fx.enFx(registro::isShowing));
    }
}
