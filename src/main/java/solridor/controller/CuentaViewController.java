/*
 * Shows the logged user's account data and changes its password. initialize reads
 * GlobalApp.usuarioLogueado and GlobalApp.empresa, so both must be set before the view loads.
 * onBtnCambiar checks the three fields locally and sends the current and new passwords through
 * UsuarioService.cambiarContrasena.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

/**
 * The logged user's data and the change of its password; the server checks the current one.
 */
public class CuentaViewController implements Initializable {

    @FXML
    private Label lblNombre;
    @FXML
    private Label lblUsuario;
    @FXML
    private Label lblCorreo;
    @FXML
    private Label lblRol;
    @FXML
    private Label lblEmpresa;
    @FXML
    private PasswordField txtContrasenaActual;
    @FXML
    private PasswordField txtContrasenaNueva;
    @FXML
    private PasswordField txtConfirmacion;
    @FXML
    private JFXButton btnCambiar;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        UsuarioDto usuario = GlobalApp.usuarioLogueado;
        lblNombre.setText(usuario.getNombreUsuario());
        lblUsuario.setText(usuario.getUsuario());
        lblCorreo.setText(usuario.getCorreo());
        // Only a role description of "A" in any case shows Administrador; any other value, null
        // included, shows Usuario.
        lblRol.setText("A".equalsIgnoreCase(usuario.getRolDescripcion()) ? "Administrador" : "Usuario");
        lblEmpresa.setText(GlobalApp.empresa.getNombre());
    }

    @FXML
    private void onBtnCambiar(ActionEvent event) {
        // The local checks catch empty fields and a mismatched confirmation; whether the current
        // password is right is left to the server's answer.
        if (txtContrasenaActual.getText().isEmpty() || txtContrasenaNueva.getText().isEmpty() || txtConfirmacion.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Es obligatorio llenar las tres contraseñas.");
            return;
        }
        if (!txtContrasenaNueva.getText().equals(txtConfirmacion.getText())) {
            funcionesGenerales.MostrarModalInfo("La contraseña nueva y su confirmación no coinciden.");
            return;
        }
        UsuarioDto cambio = new UsuarioDto();
        // Only the id and the two passwords are set; the confirmation is not sent.
        cambio.setId(GlobalApp.idUsuario);
        cambio.setContrasena(txtContrasenaActual.getText());
        cambio.setContrasenaNueva(txtContrasenaNueva.getText());
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        Respuesta respuesta = service.cambiarContrasena(cambio);
        if (respuesta.getEstado()) {
            // The fields are cleared only on success, so after an error the user can correct them
            // and retry without retyping.
            txtContrasenaActual.clear();
            txtContrasenaNueva.clear();
            txtConfirmacion.clear();
            funcionesGenerales.MostrarModalInfo("Contraseña actualizada correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }
}
