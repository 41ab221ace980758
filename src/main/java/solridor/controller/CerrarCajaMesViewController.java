/*
 * Closes one month of the user's branch. initialize fills the month and year combos, preselects
 * the current month, and loads its totals; each later change in either combo reloads them.
 * onBtnCerrar sends only branch, year and month to CajaService.cerrarMes, so the totals shown are
 * for display and the server computes the closing. The month number is always derived from the
 * combo's index through mes().
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CierreMesDto;
import solridor.model.GlobalApp;
import solridor.service.CajaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Closes a month of the user's branch: shows the totals of the cajas closed in the month chosen
 * and stores the closing. Shown through FuncionesGenerales.showView; the window hides itself
 * once the month is closed.
 */
public class CerrarCajaMesViewController implements Initializable {

    /**
     * Index 0 is January, so mes() adds 1 to the selected index.
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
        "Agosto", "Setiembre", "Octubre", "Noviembre", "Diciembre"};

    @FXML
    private ComboBox<String> cbxMes;
    @FXML
    private ComboBox<Integer> cbxAnio;
    @FXML
    private Label lblCajas;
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
    private Label lblDiferencia;
    @FXML
    private JFXButton btnCerrar;
    @FXML
    private JFXButton btnCancelar;

    /**
     * Formatter and helper are shared by loading and closing.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * The current month of this year and the two before is chosen at first; each choice shows
     * that month's totals.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        LocalDate hoy = LocalDate.now();
        // The selection is made before the listeners are attached, so it does not trigger loads;
        // the single explicit load at the end covers it.
        cbxMes.getItems().setAll(MESES);
        // Offers the current year and the two before it, for example Y-2, Y-1 and Y.
        for (int anio = hoy.getYear() - 2; anio <= hoy.getYear(); anio++) {
            cbxAnio.getItems().add(anio);
        }
        cbxMes.getSelectionModel().select(hoy.getMonthValue() - 1);
        cbxAnio.setValue(hoy.getYear());
        cbxMes.valueProperty().addListener((obs, antes, ahora) -> cargarTotales());
        cbxAnio.valueProperty().addListener((obs, antes, ahora) -> cargarTotales());
        cargarTotales();
    }

    /** The month chosen, 1 to 12. */
    private Integer mes() {
        // With no selection the index is -1, which would give month 0.
        return cbxMes.getSelectionModel().getSelectedIndex() + 1;
    }

    private void cargarTotales() {
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        // Totals are requested for the branch, the chosen year and the month from mes().
        Respuesta respuesta = cajaService.getTotalesMes(GlobalApp.idSucursal, cbxAnio.getValue(), mes());
        // On failure the labels keep whatever totals were shown before.
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        CierreMesDto totales = (CierreMesDto) respuesta.getResultado(ESTADO.OK.VALUE());
        lblCajas.setText(String.valueOf(totales.getCantidadCajas()));
        lblEfectivo.setText(formatter.format(totales.getMontoEfectivo()));
        lblTarjeta.setText(formatter.format(totales.getMontoTarjeta()));
        lblTransferencia.setText(formatter.format(totales.getMontoTransferencia()));
        lblIngresos.setText(formatter.format(totales.getTotalIngresos()));
        lblEgresos.setText(formatter.format(totales.getTotalEgresos()));
        lblRetiros.setText(formatter.format(totales.getTotalRetiros()));
        lblDiferencia.setText(formatter.format(totales.getDiferencia()));
    }

    @FXML
    private void onBtnCerrar() {
        // Only the period and the branch are sent; the amounts shown on screen are not part of the
        // request.
        CierreMesDto cierre = new CierreMesDto();
        cierre.setIdSucursal(GlobalApp.idSucursal);
        cierre.setAnio(cbxAnio.getValue());
        cierre.setMes(mes());
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.cerrarMes(cierre);
        // On failure the window stays open so another month can be tried.
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        // The message uses the month's name from the combo, for example "Marzo", rather than its
        // number.
        funcionesGenerales.MostrarModalInfo("Cierre del mes de " + cbxMes.getValue() + " " + cbxAnio.getValue()
                + " realizado correctamente.");
        ((Stage) btnCerrar.getScene().getWindow()).hide();
    }

    @FXML
    private void onBtnCancelar() {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }
}
