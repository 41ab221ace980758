/*
 * Closes a caja. initialize restricts the counted cash field and makes every edit refresh the
 * difference. setCierreCajaDto must then be called: it picks the caja, fetches its totals if
 * needed, and fills the labels. onBtnCerrar sends the totals with the counted cash to
 * CajaService.cerrarCaja and shows the difference the server returns. If setCierreCajaDto finds no
 * open caja or cannot load the totals, the close button is disabled and cierreCajaDto stays null.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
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
 * Closes the open caja: its totals (cash, card and transfer of the documents sent with it,
 * ingresos, egresos, retiros and the cash expected), the cash counted and the difference. Shown
 * through FuncionesGenerales.showView; the window hides itself once the caja is closed.
 */
public class CerrarCajaViewController implements Initializable {

    @FXML
    private Label lblCaja;
    @FXML
    private Label lblApertura;
    @FXML
    private Label lblEfectivo;
    @FXML
    private Label lblTarjeta;
    @FXML
    private Label lblTransferencia;
    @FXML
    private Label lblIngresos;
    @FXML
    private Label lblEgresos;
    @FXML
    private Label lblRetiros;
    @FXML
    private Label lblEfectivoEsperado;
    @FXML
    private TextField txtMontoContado;
    @FXML
    private Label lblDiferencia;
    @FXML
    private JFXButton btnCerrar;
    @FXML
    private JFXButton btnCancelar;

    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Null until setCierreCajaDto succeeds; mostrarDiferencia checks this, so edits before that
     * point do nothing.
     */
    CierreCajaDto cierreCajaDto;
    CajaDto cajaDto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Returning null rejects the edit. The field can hold only up to 15 integer digits and up
        // to 2 decimals, and may also be empty or ".".
        txtMontoContado.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().matches("\\d{0,15}(\\.\\d{0,2})?") ? c : null));
        // Typing before the totals are set is harmless, because mostrarDiferencia waits for
        // cierreCajaDto.
        txtMontoContado.textProperty().addListener((obs, antes, ahora) -> mostrarDiferencia());
    }

    /**
     * The caja to close and its totals. A null caja is the branch's last one, which must be open;
     * null totals are asked of the server for that caja.
     */
    public void setCierreCajaDto(CierreCajaDto cierreCajaDto, CajaDto cajaDto) {
        this.cajaDto = cajaDto != null ? cajaDto : funcionesGenerales.getUltimaCaja();
        if (this.cajaDto == null || !"A".equalsIgnoreCase(this.cajaDto.getEstado())) {
            // Disabling the button is what keeps onBtnCerrar from running with a null
            // cierreCajaDto.
            btnCerrar.setDisable(true);
            funcionesGenerales.MostrarModalInfo("Debe existir una caja abierta para continuar.");
            return;
        }
        // Totals passed in by the caller are used as given; only null totals are fetched for the
        // chosen caja's id.
        if (cierreCajaDto == null) {
            CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
            Respuesta respuesta = cajaService.getCierreCaja(this.cajaDto.getId());
            if (!respuesta.getEstado()) {
                btnCerrar.setDisable(true);
                funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
                return;
            }
            cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        }
        // Stored only after the caja and its totals are confirmed, so the field is never set for a
        // closed or missing caja.
        this.cierreCajaDto = cierreCajaDto;
        // Assumes an open caja always has an opening date.
        lblCaja.setText("Caja " + this.cajaDto.getId() + " de " + this.cajaDto.getNombreUsuario()
                + ", abierta el " + this.cajaDto.getFechaApertura().format(formatoFecha));
        lblApertura.setText(formatter.format(cierreCajaDto.getMontoApertura()));
        lblEfectivo.setText(formatter.format(cierreCajaDto.getMontoEfectivo()));
        lblTarjeta.setText(formatter.format(cierreCajaDto.getMontoTarjeta()));
        lblTransferencia.setText(formatter.format(cierreCajaDto.getMontoTransferencia()));
        lblIngresos.setText(formatter.format(cierreCajaDto.getTotalIngresos()));
        lblEgresos.setText(formatter.format(cierreCajaDto.getTotalEgresos()));
        lblRetiros.setText(formatter.format(cierreCajaDto.getTotalRetiros()));
        lblEfectivoEsperado.setText(formatter.format(cierreCajaDto.getEfectivoEsperado()));
        // Refreshes the difference in case the field already holds a value.
        mostrarDiferencia();
    }

    /** The cash counted, 0 while the field is empty. */
    private BigDecimal montoContado() {
        String texto = txtMontoContado.getText();
        // Empty text and a lone "." both count as zero, because the field filter allows them but
        // BigDecimal would not parse them.
        return texto == null || texto.isEmpty() || texto.equals(".") ? BigDecimal.ZERO : new BigDecimal(texto);
    }

    /** The cash counted less the cash expected. */
    private void mostrarDiferencia() {
        if (cierreCajaDto != null) {
            // For example, 100 counted against 120.50 expected shows "-20.50"; an empty field
            // shows the expected amount negated.
            lblDiferencia.setText(formatter.format(montoContado().subtract(cierreCajaDto.getEfectivoEsperado())));
        }
    }

    @FXML
    private void onBtnCerrar() {
        // An empty field is refused, but "." passes and is sent as zero.
        if (txtMontoContado.getText() == null || txtMontoContado.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe indicar el efectivo contado en la caja.");
            return;
        }
        // The counted cash is written into the same totals object that was shown, and that object
        // is sent to the server.
        cierreCajaDto.setMontoContado(montoContado());
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.cerrarCaja(cierreCajaDto);
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        CierreCajaDto cierre = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        funcionesGenerales.getUltimaCaja();
        // The difference shown comes from the server's reply, not from the label computed locally.
        funcionesGenerales.MostrarModalInfo("Caja cerrada correctamente. Diferencia: " + formatter.format(cierre.getDiferencia()));
        ((Stage) btnCerrar.getScene().getWindow()).hide();
    }

    @FXML
    private void onBtnCancelar() {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }
}
