/*
 * Shows and edits the company held in GlobalApp.empresa. initialize sets the field formatters and
 * fills the form from the global company. The save validates the form and builds a new EmpresaDto
 * for GlobalApp.idEmpresa from the fields, plus the state and plan copied from the global company.
 * On success the server's copy replaces the global company and refills the form. The three
 * settings travel as "S" or "N" strings.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.service.EmpresaService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The company's data and the settings the program reads (cash register required, collaborators,
 * simplified POS). Its state and its purchased plan belong to the provider and are only shown.
 */
public class ParametrosGeneController implements Initializable {

    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtIdentificacion;
    @FXML
    private TextField txtCorreo;
    @FXML
    private TextField txtTelefono;
    @FXML
    private JFXCheckBox checkReqCaja;
    @FXML
    private JFXCheckBox checkUsaColaboradores;
    @FXML
    private JFXCheckBox checkEsSimplificado;
    @FXML
    private Label lblEstado;
    @FXML
    private Label lblAppFull;
    @FXML
    private JFXButton btnGuardar;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(100));
        txtIdentificacion.setTextFormatter(Formato.getInstance().integerFormat(12));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        txtTelefono.setTextFormatter(Formato.getInstance().integerFormat(20));
        cargarEmpresa(GlobalApp.empresa);
    }

    private void cargarEmpresa(EmpresaDto empresa) {
        txtNombre.setText(empresa.getNombre());
        txtIdentificacion.setText(empresa.getIdentificacion());
        txtCorreo.setText(empresa.getCorreo());
        txtTelefono.setText(empresa.getTelefono());
        // Only "S" (in any case) checks a box; "N", null or any other value leaves it unchecked.
        checkReqCaja.setSelected("S".equalsIgnoreCase(empresa.getReqCaja()));
        checkUsaColaboradores.setSelected("S".equalsIgnoreCase(empresa.getUsaColaboradores()));
        checkEsSimplificado.setSelected("S".equalsIgnoreCase(empresa.getEsSimplificado()));
        // String.valueOf turns a null state into "null", so a null state shows "Inactiva" instead
        // of throwing in the switch.
        switch (String.valueOf(empresa.getEstado()).toUpperCase()) {
            case "A" -> lblEstado.setText("Activa");
            case "P" -> lblEstado.setText("Pendiente de pago");
            default -> lblEstado.setText("Inactiva");
        }
        lblAppFull.setText("S".equalsIgnoreCase(empresa.getAppFull()) ? "Completo" : "Básico");
    }

    /**
     * Sends the company with the edited data; the state and plan go as they were read. The saved
     * company replaces GlobalApp.empresa, so the menus follow the new settings.
     */
    @FXML
    private void onBtnGuardar(ActionEvent event) {
        // isBlank also rejects a name or identification made only of spaces.
        if (txtNombre.getText().isBlank() || txtIdentificacion.getText().isBlank()) {
            funcionesGenerales.MostrarModalInfo("Es obligatorio llenar el nombre y la identificación de la empresa.");
            return;
        }
        // An empty e-mail is allowed and saved as empty; any other text must pass validateEmail.
        if (!txtCorreo.getText().isEmpty() && !FuncionesGenerales.validateEmail(txtCorreo.getText())) {
            funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
            return;
        }
        // A fresh object is built instead of editing GlobalApp.empresa, so a failed save leaves
        // the global company as it was.
        EmpresaDto empresa = new EmpresaDto(GlobalApp.idEmpresa);
        empresa.setNombre(txtNombre.getText().trim());
        empresa.setIdentificacion(txtIdentificacion.getText());
        empresa.setCorreo(txtCorreo.getText().trim());
        empresa.setTelefono(txtTelefono.getText());
        empresa.setReqCaja(checkReqCaja.isSelected() ? "S" : "N");
        empresa.setUsaColaboradores(checkUsaColaboradores.isSelected() ? "S" : "N");
        empresa.setEsSimplificado(checkEsSimplificado.isSelected() ? "S" : "N");
        // The form has no control for the state or the plan, so they are copied unchanged from the
        // company as it was read.
        empresa.setEstado(GlobalApp.empresa.getEstado());
        empresa.setAppFull(GlobalApp.empresa.getAppFull());

        EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = service.saveEmpresa(empresa);
        if (respuesta.getEstado()) {
            // The server's returned company, under the key "Empresa", becomes the global one.
            // Refilling the form from it shows what was actually stored.
            GlobalApp.empresa = (EmpresaDto) respuesta.getResultado("Empresa");
            cargarEmpresa(GlobalApp.empresa);
            funcionesGenerales.MostrarModalInfo("Datos de la empresa guardados correctamente.");
        } else {
            // On failure the form keeps the user's edits for another try.
            funcionesGenerales.MostrarModalInfo("Error al guardar los datos de la empresa: " + respuesta.getMensaje());
        }
    }
}
