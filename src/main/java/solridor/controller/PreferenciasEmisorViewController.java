/*
 * Edits one emitter's commercial name, e-mail and inventory settings. The opener calls
 * setEmisorDto after loading; it keeps that reference and fills the form, showing the purchased
 * inventory module only as a label. Saving works on a Genson round-trip copy of the emitter and
 * sends it through EmisorService. On success the five edited values are copied back into the
 * caller's object and the window closes; on failure the caller's emitter is left untouched.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.EmisorDto;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The emitter's own settings: commercial name, e-mail and how its inventory behaves. The
 * inventory module itself is purchased and only shown here.
 */
public class PreferenciasEmisorViewController implements Initializable {

    @FXML
    private Label lblEmisor;
    @FXML
    private Label lblInventario;
    @FXML
    private TextField txtNombreComercial;
    @FXML
    private TextField txtCorreo;
    @FXML
    private JFXCheckBox checkInventarioCompartido;
    @FXML
    private JFXCheckBox checkNotificaStock;
    @FXML
    private TextField txtMinStock;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXButton btnCancelar;

    /**
     * This is the caller's own object. It is written only after a successful save, so the opener
     * sees the new settings through its own reference.
     */
    private EmisorDto emisorDto;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtNombreComercial.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        txtMinStock.setTextFormatter(Formato.getInstance().integerFormat(9));
    }

    /**
     * Fills the form from the emitter; call it after the view is loaded.
     */
    public void setEmisorDto(EmisorDto emisorDto) {
        this.emisorDto = emisorDto;
        lblEmisor.setText(emisorDto.getNombre());
        // The module flag is only displayed here, and the saved copy carries it exactly as it was
        // read.
        lblInventario.setText("S".equalsIgnoreCase(emisorDto.getInventarioActivo())
                ? "Módulo de inventario: activo" : "Módulo de inventario: no adquirido");
        txtNombreComercial.setText(emisorDto.getNombreComercial());
        txtCorreo.setText(emisorDto.getCorreo());
        checkInventarioCompartido.setSelected("S".equalsIgnoreCase(emisorDto.getInventarioCompartido()));
        checkNotificaStock.setSelected("S".equalsIgnoreCase(emisorDto.getInvNotificaStock()));
        // The minimum stock is shown as a whole number: toBigInteger drops the fraction, so 5.75
        // shows as "5", and null shows as "0". Saving then sends that whole number back.
        txtMinStock.setText(emisorDto.getInvMinStock() == null ? "0" : emisorDto.getInvMinStock().toBigInteger().toString());
    }

    /**
     * Saves a copy of the emitter with the edited settings; the emitter passed in takes them only
     * once the server accepted them.
     */
    @FXML
    private void onBtnGuardar(ActionEvent event) {
        // Unlike the company form, the e-mail is checked here even when it is empty; validateEmail
        // alone decides whether it passes.
        if (!FuncionesGenerales.validateEmail(txtCorreo.getText())) {
            funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
            return;
        }
        // Serializing and then deserializing with the shared Genson instance produces a separate
        // object. Edits to it therefore do not reach emisorDto unless the save succeeds.
        EmisorDto copia = Request.GENSON.deserialize(Request.GENSON.serialize(emisorDto), EmisorDto.class);
        copia.setNombreComercial(txtNombreComercial.getText());
        copia.setCorreo(txtCorreo.getText());
        copia.setInventarioCompartido(checkInventarioCompartido.isSelected() ? "S" : "N");
        copia.setInvNotificaStock(checkNotificaStock.isSelected() ? "S" : "N");
        // An empty field is saved as zero.
        copia.setInvMinStock(txtMinStock.getText().isEmpty() ? BigDecimal.ZERO : new BigDecimal(txtMinStock.getText()));

        EmisorService service = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = service.saveEmisor(copia);
        if (respuesta.getEstado()) {
            // Only the five edited values are copied back; nothing from the server's response is
            // read.
            emisorDto.setNombreComercial(copia.getNombreComercial());
            emisorDto.setCorreo(copia.getCorreo());
            emisorDto.setInventarioCompartido(copia.getInventarioCompartido());
            emisorDto.setInvNotificaStock(copia.getInvNotificaStock());
            emisorDto.setInvMinStock(copia.getInvMinStock());
            funcionesGenerales.MostrarModalInfo("Preferencias del emisor guardadas correctamente.");
            ((Stage) btnGuardar.getScene().getWindow()).hide();
        } else {
            // On failure the window stays open with the user's edits.
            funcionesGenerales.MostrarModalInfo("Error al guardar las preferencias del emisor: " + respuesta.getMensaje());
        }
    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }
}
