/*
 * Holds the totals that the Facturas search passes in through the setters; setDatosResumen writes
 * them to the labels, so it must run after the FXML is loaded and after every setter. The email
 * button packs the same values into a ResumenContableDto and opens ReenvioCorreoView in
 * ESTADO.REPORTE mode, and Cerrar hides the window. Net sales are invoices and tickets plus debit
 * notes minus credit notes.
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
 * The accounting summary of a search in Facturas: invoices and tickets, debit notes and credit
 * notes of the period, and the net sales (credit notes subtract). It can be mailed.
 */
public class ResumenContableViewController implements Initializable {

    @FXML
    private Label lblPeriodo;
    @FXML
    private Label lblTotalFacturas;
    @FXML
    private Label lblTotalDebito;
    @FXML
    private Label lblTotalCredito;
    @FXML
    private Label lblTotalNeto;
    @FXML
    private JFXButton btnEnviarCorreo;
    @FXML
    private JFXButton btnCerrar;

    /**
     * Start at zero, so a total whose setter is never called counts as nothing in the labels and
     * the net.
     */
    private Double totalFacturas = 0.0;
    private Double totalCredito = 0.0;
    private Double totalDebito = 0.0;
    private String actividad;
    private LocalDate fechaIni;
    private LocalDate fechaFin;
    private Integer idEmisor;
    private Integer idSucursal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /** Shows the totals set by the opener; call it after the setters. */
    public void setDatosResumen() {
        // Prefixes the colón sign, so 1500 shows as "₡ 1,500.00".
        DecimalFormat formato = new DecimalFormat("₡ #,##0.00");
        // An actividad of "%" is shown as all activities, and any other value is shown as the
        // activity code. The dates print in ISO form.
        lblPeriodo.setText("Del " + fechaIni + " al " + fechaFin
                + ("%".equals(actividad) ? " (todas las actividades)" : " (actividad " + actividad + ")"));
        lblTotalFacturas.setText(formato.format(totalFacturas));
        lblTotalDebito.setText(formato.format(totalDebito));
        lblTotalCredito.setText(formato.format(totalCredito));
        lblTotalNeto.setText(formato.format(getTotalNeto()));
    }

    /** Invoices and tickets plus debit notes, less credit notes. */
    private Double getTotalNeto() {
        // Invoices 1000, debit notes 200 and credit notes 300 give a net of 900.
        return totalFacturas + totalDebito - totalCredito;
    }

    @FXML
    private void onBtnEnviarCorreo(ActionEvent event) {
        ResumenContableDto resumen = new ResumenContableDto();
        resumen.setIdEmisor(idEmisor);
        resumen.setIdSucursal(idSucursal);
        resumen.setActividad(actividad);
        // The dates must be set before the button is pressed, since toString is called on them
        // directly.
        resumen.setFechaIni(fechaIni.toString());
        resumen.setFechaFin(fechaFin.toString());
        resumen.setTotalFacturas(totalFacturas);
        resumen.setTotalDebito(totalDebito);
        resumen.setTotalCredito(totalCredito);
        // Loads a new mail window on each click, with the summary passed to its controller before
        // the window is shown.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        try {
            Parent root = fxmlLoader.load();
            ReenvioCorreoViewController controller = fxmlLoader.getController();
            // Tells the mail view that it is sending the sales summary and not another kind of
            // message.
            controller.setFuncion(ESTADO.REPORTE.VALUE());
            controller.setResumenContableDto(resumen);
            FuncionesGenerales.showView(root);
        } catch (IOException ex) {
            Logger.getLogger(ResumenContableViewController.class.getName()).log(Level.SEVERE, "Error abriendo el envío del resumen", ex);
        }
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        // Hides this dialog's own window.
        btnCerrar.getScene().getWindow().hide();
    }

    public void setTotalFacturas(Double totalFacturas) {
        this.totalFacturas = totalFacturas;
    }

    public void setTotalCredito(Double totalCredito) {
        this.totalCredito = totalCredito;
    }

    public void setTotalDebito(Double totalDebito) {
        this.totalDebito = totalDebito;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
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

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }
}
