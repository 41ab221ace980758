/*
 * Holds the expense totals that the Gastos search passes in through the setters; setDatosResumen
 * shows the period, the total, the tax and the amount before tax, so it must run after the
 * setters. The email button reuses ResumenContableDto with only the emitter, dates and expense
 * fields filled, and opens ReenvioCorreoView in ESTADO.REPORTE_GASTOS mode. Cerrar hides the
 * window.
 */
package solridor.controller;

import solridor.model.ResumenContableDto;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;

/**
 * The expenses summary of a search in Gastos: total of the received documents, their taxes and
 * the amount before taxes. It can be mailed.
 */
public class ResumenGastosViewController implements Initializable {

    @FXML
    private Label lblPeriodo;
    @FXML
    private Label lblTotalGastos;
    @FXML
    private Label lblTotalImpuesto;
    @FXML
    private Label lblSubtotal;
    @FXML
    private JFXButton btnEnviarCorreo;
    @FXML
    private JFXButton btnCerrar;

    /**
     * Start at zero, so a missing setter call counts as nothing in the labels and the subtotal.
     */
    private Double totalGastos = 0.0;
    private Double totalImpuesto = 0.0;
    private LocalDate fechaIni;
    private LocalDate fechaFin;
    private Integer idEmisor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /** Shows the totals set by the opener; call it after the setters. */
    public void setDatosResumen() {
        DecimalFormat formato = new DecimalFormat("₡ #,##0.00");
        lblPeriodo.setText("Del " + fechaIni + " al " + fechaFin);
        lblTotalGastos.setText(formato.format(totalGastos));
        lblTotalImpuesto.setText(formato.format(totalImpuesto));
        // The subtotal is the total minus the tax: 11300 and 1300 give "₡ 10,000.00".
        lblSubtotal.setText(formato.format(totalGastos - totalImpuesto));
    }

    @FXML
    private void onBtnEnviarCorreo(ActionEvent event) {
        // Only the emitter, the dates and the two expense totals are filled. Branch, activity and
        // the sales totals are not set here.
        ResumenContableDto resumen = new ResumenContableDto();
        resumen.setIdEmisor(idEmisor);
        resumen.setFechaIni(fechaIni.toString());
        resumen.setFechaFin(fechaFin.toString());
        resumen.setTotalGastos(totalGastos);
        resumen.setTotalImpuesto(totalImpuesto);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        try {
            Parent root = fxmlLoader.load();
            ReenvioCorreoViewController controller = fxmlLoader.getController();
            // Selects the expense mode of the mail view, so it sends this summary and not the
            // sales one.
            controller.setFuncion(ESTADO.REPORTE_GASTOS.VALUE());
            controller.setResumenContableDto(resumen);
            FuncionesGenerales.showView(root);
        } catch (IOException ex) {
            // A load failure is only logged, and the user sees no window or message.
            Logger.getLogger(ResumenGastosViewController.class.getName()).log(Level.SEVERE, "Error abriendo el envío del resumen", ex);
        }
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        btnCerrar.getScene().getWindow().hide();
    }

    public void setTotalGastos(Double totalGastos) {
        this.totalGastos = totalGastos;
    }

    public void setTotalImpuesto(Double totalImpuesto) {
        this.totalImpuesto = totalImpuesto;
    }

    public void setFechaIni(LocalDate fechaIni) {
        this.fechaIni = fechaIni;
    }

    public void setFechaFin(LocalDate fechaFin) {
        this.fechaFin = fechaFin;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }
}
