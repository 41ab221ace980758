/*
 * Opens a cash register session for the current branch and user. The opener calls setUltimaCaja
 * with the branch's last caja to show its closing and prefill the amount. onBtnAbrir checks the
 * typed amount, builds a CajaDto from GlobalApp, sends it through CajaService and stores the
 * opened caja in GlobalApp.cajaActual before hiding the window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.service.CajaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;

/**
 * Opens a caja for the user's branch and user, with an opening amount. Shown through
 * FuncionesGenerales.showView; the window hides itself once the caja is open.
 */
public class CrearCajaViewController implements Initializable {

    @FXML
    private Label lblUltimaCaja;
    @FXML
    private Label lblMontoCierre;
    @FXML
    private TextField txtMontoApertura;
    @FXML
    private JFXButton btnAbrir;
    @FXML
    private JFXButton btnCancelar;

    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Rejects any edit whose result is not up to 15 digits with an optional point and up to 2
        // decimals, so "12.345" or letters can't be typed, although an empty field or a lone "."
        // can.
        txtMontoApertura.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().matches("\\d{0,15}(\\.\\d{0,2})?") ? c : null));
    }

    /**
     * Shows the closing of the branch's last caja; the cash counted then is proposed as the
     * opening amount.
     */
    public void setUltimaCaja(CajaDto ultimaCaja) {
        // A caja with no closing date counts as none closed, and the amount field is then left
        // untouched.
        if (ultimaCaja == null || ultimaCaja.getFechaCierre() == null) {
            lblUltimaCaja.setText("No hay cajas cerradas en la sucursal.");
            lblMontoCierre.setText(formatter.format(BigDecimal.ZERO));
            return;
        }
        lblUltimaCaja.setText("Caja " + ultimaCaja.getId() + " de " + ultimaCaja.getNombreUsuario()
                + ", cerrada el " + ultimaCaja.getFechaCierre().format(formatoFecha));
        lblMontoCierre.setText(formatter.format(ultimaCaja.getMontoCierre()));
        // toPlainString avoids exponent notation, so the text passes the field's formatter; for
        // example 15000.50 is written as 15000.50.
        txtMontoApertura.setText(ultimaCaja.getMontoCierre().toPlainString());
    }

    @FXML
    private void onBtnAbrir() {
        String monto = txtMontoApertura.getText();
        // These are the inputs the formatter lets through that BigDecimal cannot parse.
        if (monto == null || monto.isEmpty() || monto.equals(".")) {
            funcionesGenerales.MostrarModalInfo("Debe indicar el monto de apertura.");
            return;
        }
        CajaDto caja = new CajaDto();
        caja.setIdSucursal(GlobalApp.idSucursal);
        caja.setIdUsuario(GlobalApp.idUsuario);
        caja.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
        caja.setMontoApertura(new BigDecimal(monto));
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.abrirCaja(caja);
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        // The caja returned by the server becomes the session's current caja; the window is hidden
        // only on success, so the user can retry after an error.
        GlobalApp.cajaActual = (CajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        funcionesGenerales.MostrarModalInfo("Caja abierta correctamente.");
        ((Stage) btnAbrir.getScene().getWindow()).hide();
    }

    @FXML
    private void onBtnCancelar() {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }
}
