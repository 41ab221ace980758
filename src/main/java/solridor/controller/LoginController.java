/*
 * Runs the login window: at start it refills the user and password fields and the remember flag
 * from local storage, wires the Enter keys and the version pane, and checks the app version
 * against the system parameters. Logging in asks SecurityService to validate the credentials,
 * checks company and user states, then fills the shared GlobalApp fields (user, admin flag,
 * company, emisor, branch, cash box), stores or clears the remembered credentials, opens the main
 * view and hides this window. System parameters fetched by the version check are reused at login,
 * so they are requested once when that check succeeds.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.LocalMetaData;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.UsuarioDto;
import solridor.service.ParametroService;
import solridor.service.SecurityService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.LocalStorageService;
import solridor.util.Respuesta;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoginController implements Initializable {

    @FXML
    private TextField txtUsuario;
    @FXML
    private JFXCheckBox checkRecordar;
    @FXML
    private PasswordField txtContrasena;
    @FXML
    private JFXButton btnIniciar;
    @FXML
    private AnchorPane paneBtnVersion;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * ==========================================================================
     * ACCION Botón de inicio del Inicio de sesión
     * ==========================================================================
     */
    @FXML
    private void iniciar() {
        login();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        LocalMetaData localMetaData = LocalStorageService.getLocalMetaData();
        txtUsuario.setText(localMetaData.getKey());
        txtContrasena.setText(localMetaData.getBlocker());
        checkRecordar.setSelected(localMetaData.getChecked());

        // Enter in the password field submits, while Enter in the user field only moves focus to
        // the password, so Enter from the user field never submits directly.
        txtContrasena.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });
        txtUsuario.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                txtContrasena.requestFocus();
            }
        });

        paneBtnVersion.setOnMouseClicked(event -> showUpdateLogView());
        // Runs each time this window initializes and caches the system parameters in GlobalApp,
        // which cargarParametrosGenerales then reuses.
        verificarActualizacion();
    }

    /**
     * ==========================================================================
     * Invoca el metodo del service login, si es correcto crea el UsuarioLogueado
     * ==========================================================================
     */
    private void login() {
        Stage stage = (Stage) btnIniciar.getScene().getWindow();
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));

        SecurityService securityService
                = (SecurityService) AppContext.getInstance().get("SecurityService");

        Respuesta respuesta = securityService.ingresar(txtUsuario.getText(),
                txtContrasena.getText());

        // On success the result must carry a UsuarioDto under the UsuarioDto key; on failure the
        // service's own message is shown.
        if (respuesta.getEstado()) {
            UsuarioDto usuarioDto = (UsuarioDto) respuesta.getResultado("UsuarioDto");
            // States are checked in this order: company P, company I, user I, then company A; a
            // company state outside these letters matches no branch, so nothing opens and no
            // message appears.
            if (usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("P")) {
                funcionesGenerales.MostrarModalInfo("El cuenta ha sido inactivada por el sistema: "
                        + "[Pendiente de pago].");
            } else if (usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("I")) {
                funcionesGenerales.MostrarModalInfo("La cuenta se encuentra inactiva: "
                        + "[Consulte al proveedor].");
            } else if (usuarioDto.getEstado().equalsIgnoreCase("I")) {
                funcionesGenerales.MostrarModalInfo("El usuario se encuentra inactivo: "
                        + "[Consulte a su administrador].");
            } else if (usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("A")) {

                // Parameters are loaded before the global user fields are set; a failure there
                // only shows a modal and the login continues with null parameters.
                cargarParametrosGenerales();
                // Crear usuario Logueado.
                GlobalApp.idUsuario = usuarioDto.getId();
                GlobalApp.usuarioLogueado = usuarioDto;
                // usuarioAdmin is true only when rolDescripcion is A in either letter case.
                GlobalApp.usuarioAdmin = usuarioDto.getRolDescripcion().equalsIgnoreCase("A");

                //Crear objeto empresa
                GlobalApp.idEmpresa = usuarioDto.getEmpresa().getId();
                GlobalApp.empresa = usuarioDto.getEmpresa();
                if (usuarioDto.getEmisor() != null) {
                    GlobalApp.fechaExpiracionCert = usuarioDto.getEmisor().getFechaExpiracionCert();
                }
                // When the user has no emisor, getEmisor() returns null, the exception is caught
                // and idEmisor is left null; the expiry date above is guarded by an explicit check
                // instead.
                try {
                    GlobalApp.idEmisor = usuarioDto.getEmisor().getId();
                } catch (Exception ex) {
                    GlobalApp.idEmisor = null;
                }

                // A missing branch or a failure in getUltimaCaja resets idSucursal to null and
                // cajaActual to a new CajaDto.
                try {
                    GlobalApp.idSucursal = usuarioDto.getSucursal().getId();
                    funcionesGenerales.getUltimaCaja();
                } catch (Exception ex) {
                    GlobalApp.idSucursal = null;
                    GlobalApp.cajaActual = new CajaDto();
                }

                // With remember checked, the typed user and password are stored for the next
                // start; unchecked, both are cleared. Storage errors are ignored so they never
                // block the login.
                try {
                    LocalMetaData data = new LocalMetaData();
                    data.setChecked(checkRecordar.isSelected());
                    if (checkRecordar.isSelected()) {
                        data.setKey(txtUsuario.getText());
                        data.setBlocker(txtContrasena.getText());
                    } else {
                        data.setKey("");
                        data.setBlocker("");
                    }
                    LocalStorageService.updateLocalMetaData(data);
                } catch (Exception e) {
                }

                // The main view opens before this window is hidden.
                abrirView("PrincipalView");
                btnIniciar.getScene().getWindow().hide();

            }
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }

    /**
     * ==========================================================================
     * Carga la vista indicada en una nueva ventana
     * ==========================================================================
     *
     * @param viewName
     */
    private void abrirView(String viewName) {

        try {

            // viewName is a file name under /solridor/view without the .fxml extension; a load
            // error is logged and no window opens.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/" + viewName + ".fxml"));
            Parent root1 = fxmlLoader.load();
            Stage stage = new Stage();

            stage.setScene(new Scene(root1));
            stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
            stage.setTitle("Facturación electrónica");
            stage.setMaximized(true);
            stage.show();

        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    /**
     * ==========================================================================
     * Verifica si existe una nueva actualización disponible
     * ==========================================================================
     */
    private void verificarActualizacion() {
        try {
            ParametroService parametroService
                    = (ParametroService) AppContext.getInstance().get("ParametroService");
            Respuesta respuesta = parametroService.getParametrosApp("EFE", "stag");
            if (respuesta.getEstado()) {
                ParametrosGeneralesDto parametrosGeneralesDto = (ParametrosGeneralesDto) respuesta.getResultado("ParametrosGenerales");
                GlobalApp.parametrosSistema = parametrosGeneralesDto;
                // The stored version text is parsed as a Double and compared numerically, e.g. app
                // version 1.2 against 1.3 triggers the update prompt while 1.3 against 1.3 does
                // not; unparsable text falls into the catch below.
                Double bdVersion = Double.valueOf(parametrosGeneralesDto.getVersionApp());
                if (GlobalApp.appVersion < bdVersion) {
                    File file;
                    // Prefers updaterv3.jar, then updaterv2.jar, in the working directory, falling
                    // back to updater.jar; the prompt appears only if the chosen file exists.
                    if (Files.exists(Paths.get("updaterv3.jar"))) {
                        file = new File("updaterv3.jar");
                    } else if (Files.exists(Paths.get("updaterv2.jar"))) {
                        file = new File("updaterv2.jar");
                    } else {
                        file = new File("updater.jar");
                    }
                    if (Files.exists(Paths.get(file.getAbsolutePath()))) {
                        funcionesGenerales.MostrarModalActualizacion(file);
                    }
                }
            } else {
                GlobalApp.parametrosSistema = null;
                funcionesGenerales.MostrarModalInfo("Error al verificar versión de la aplicación, verifique su "
                        + "conexión a interntet, o contacte al proveedor.");
            }
        } catch (Exception ex) {
            // Any failure, such as bad version text, leaves the parameters null, so
            // cargarParametrosGenerales requests them again at login.
            GlobalApp.parametrosSistema = null;
        }
    }

    private void cargarParametrosGenerales() {
        // Skips the request when the startup version check already stored the parameters.
        if (GlobalApp.parametrosSistema == null) {
            ParametroService parametroService
                    = (ParametroService) AppContext.getInstance().get("ParametroService");
            Respuesta respuesta = parametroService.getParametrosApp("EFE", "stag");
            if (respuesta.getEstado()) {
                ParametrosGeneralesDto parametrosGeneralesDto = (ParametrosGeneralesDto) respuesta.getResultado("ParametrosGenerales");
                GlobalApp.parametrosSistema = parametrosGeneralesDto;
            } else {
                GlobalApp.parametrosSistema = null;
                funcionesGenerales.MostrarModalInfo("Error al obtener los párametros de la aplicación, verifique su"
                        + " conexión a interntet, o contacte al proveedor.");
            }
        }
    }

    /**
     * Opened by clicking the version pane; shows the update log maximized in an undecorated window
     * with a transparent scene fill.
     */
    public void showUpdateLogView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/UpdateLogView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
        }
        UpdateLogViewController controller = fxmlLoader.getController();
        Stage stage = new Stage();

        Scene scene = new Scene(root1);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setMaximized(true);
        stage.initStyle(StageStyle.TRANSPARENT);
        // The window is modal to the whole application, and showAndWait blocks the caller until it
        // closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
    }
}
