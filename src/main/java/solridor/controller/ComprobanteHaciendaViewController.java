/*
 * Lists the emitter's documents, either those it issued of one type or those it received, and lets
 * the user view or save an issued one. The opener sets tipoComprobante and interno, then calls
 * cargarComprobantes. That method picks ComprobanteService or ComprobanteRecepcionService by
 * interno, turns received documents into ComprobanteResumenDto rows through resumenRecibido so
 * both kinds share one table, and hands the rows to the JavaFX thread. The report and PDF buttons
 * act on the selected row's id through ComprobanteService and are disabled for received documents.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.GlobalApp;
import solridor.service.ComprobanteRecepcionService;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * The emitter's documents sent to Hacienda of one type (interno), or the documents it received
 * from its suppliers. An issued one can be shown as a report (in the invoicing's report window)
 * or saved as PDF.
 */
public class ComprobanteHaciendaViewController implements Initializable {

    @FXML
    private Label lblTitulo;

    @FXML
    private TableView<ComprobanteResumenDto> tvComprobantes;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcClave;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcConsecutivo;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcFecha;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcCliente;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcTotal;

    @FXML
    private TableColumn<ComprobanteResumenDto, String> tbcEstado;

    @FXML
    private JFXButton btnReporte;

    @FXML
    private JFXButton btnPdf;

    /**
     * Document type code sent to getComprobantesEmisor and used by titulo; it is read only when
     * interno is true, so for issued lists it must be set before cargarComprobantes.
     */
    private String tipoComprobante;

    /**
     * Chooses between issued (true) and received (false) documents and drives the service, the
     * title, the party column header and whether both buttons are enabled; it is false until
     * setInterno is called.
     */
    private boolean interno;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Always shows two decimals and at least one integer digit, so 1234.5 shows as 1,234.50 and 0
     * as 0.00, using the default locale's grouping and decimal symbols.
     */
    DecimalFormat formatoMonto = new DecimalFormat("###,##0.00");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each factory wraps a getter in a new SimpleStringProperty, so a cell shows a snapshot of
        // its row and does not follow later changes to the DTO.
        tbcClave.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getClave()));
        tbcConsecutivo.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getConsecutivo()));
        // A missing date or total shows as an empty cell instead of failing on null.
        tbcFecha.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getFechaEmision() == null
                ? "" : cd.getValue().getFechaEmision().format(formatoFecha)));
        tbcCliente.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getNombreReceptor()));
        tbcTotal.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getTotalComprobanteResumen() == null
                ? "" : formatoMonto.format(cd.getValue().getTotalComprobanteResumen())));
        tbcEstado.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getEstado()));
    }

    public void setTipoComprobante(String tipoComprobante) {
        this.tipoComprobante = tipoComprobante;
    }

    public void setInterno(boolean interno) {
        this.interno = interno;
    }

    /**
     * Reads the list from the server on the calling thread (the main window may call this from a
     * background task) and puts it on the screen on the JavaFX thread.
     */
    public void cargarComprobantes() {
        Respuesta respuesta;
        // interno picks the source: the emitter's issued documents filtered by type, or every
        // document received by the emitter, which is not filtered by type.
        if (interno) {
            ComprobanteService comprobanteService = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            respuesta = comprobanteService.getComprobantesEmisor(GlobalApp.idEmisor, tipoComprobante);
        } else {
            ComprobanteRecepcionService recepcionService = (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
            respuesta = recepcionService.getComprobantesRecepcionIdEmisor(GlobalApp.idEmisor);
        }
        // When the call fails the list stays empty, so the table is cleared rather than left
        // showing old rows.
        List<ComprobanteResumenDto> lista = new ArrayList<>();
        // The result is cast by kind: issued lookups already return summary rows, while received
        // lookups return ComprobanteRecepcionDto objects that are converted one by one.
        if (respuesta.getEstado() && interno) {
            lista.addAll((List<ComprobanteResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else if (respuesta.getEstado()) {
            for (ComprobanteRecepcionDto recibido : (List<ComprobanteRecepcionDto>) respuesta.getResultado(ESTADO.OK.VALUE())) {
                lista.add(resumenRecibido(recibido));
            }
        }
        // Every control update is gathered here because this method may run off the JavaFX thread;
        // the error notice comes after the table is set, so the cleared table is already in place
        // behind it.
        Runnable mostrar = () -> {
            lblTitulo.setText(titulo());
            tbcCliente.setText(interno ? "Cliente" : "Proveedor");
            btnReporte.setDisable(!interno);
            btnPdf.setDisable(!interno);
            tvComprobantes.setItems(FXCollections.observableArrayList(lista));
            if (!respuesta.getEstado()) {
                funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            }
        };
        // Runs inline when already on the JavaFX thread, otherwise queues the update; respuesta
        // and lista are effectively final, so the lambda can capture them.
        if (Platform.isFxApplicationThread()) {
            mostrar.run();
        } else {
            Platform.runLater(mostrar);
        }
    }

    private String titulo() {
        if (!interno) {
            return "Comprobantes recibidos";
        }
        // Maps the type code to a plural heading; for example "03" gives Notas de crédito
        // electrónicas, and any other code gives the generic heading.
        switch (tipoComprobante) {
            case "01":
                return "Facturas electrónicas";
            case "02":
                return "Notas de débito electrónicas";
            case "03":
                return "Notas de crédito electrónicas";
            case "04":
                return "Tiquetes electrónicos";
            default:
                return "Comprobantes electrónicos";
        }
    }

    /**
     * A received document as a row: the supplier in the client column, the answer given to it as
     * its state.
     */
    private static ComprobanteResumenDto resumenRecibido(ComprobanteRecepcionDto recibido) {
        ComprobanteResumenDto resumen = new ComprobanteResumenDto();
        resumen.setId(recibido.getId());
        resumen.setClave(recibido.getClave());
        resumen.setConsecutivo(recibido.getConsecutivo());
        resumen.setTipoCom(recibido.getTipoCom());
        resumen.setFechaEmision(recibido.getFechaEmision());
        // The supplier's name fills the field that the table shows in the column retitled
        // Proveedor.
        resumen.setNombreReceptor(recibido.getNombreEmisor());
        resumen.setTotalComprobanteResumen(recibido.getTotalComprobante());
        // The state column shows the text descripcionMensaje returns for the answer code.
        resumen.setEstado(RecepcionComprobanteViewController.descripcionMensaje(recibido.getMensaje()));
        return resumen;
    }

    /**
     * Returns the selected row or null; on null the user has already been told, so callers only
     * need to return.
     */
    private ComprobanteResumenDto seleccionado() {
        ComprobanteResumenDto comprobante = tvComprobantes.getSelectionModel().getSelectedItem();
        if (comprobante == null) {
            funcionesGenerales.MostrarModalInfo("Seleccione un comprobante de la lista.");
        }
        return comprobante;
    }

    @FXML
    private void onBtnReporte() {
        ComprobanteResumenDto comprobante = seleccionado();
        if (comprobante == null) {
            return;
        }
        ComprobanteService comprobanteService = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        // The server returns a filled JasperPrint for the document's id, which is handed to the
        // report window.
        Respuesta respuesta = comprobanteService.getInvoiceId(comprobante.getId());
        if (respuesta.getEstado()) {
            WaitingViewController.mostrarReporte((JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }

    @FXML
    private void onBtnPdf() {
        ComprobanteResumenDto comprobante = seleccionado();
        if (comprobante == null) {
            return;
        }
        // The file is chosen before the server is asked, so cancelling the dialog makes no
        // request; the suggested name is the document's clave plus .pdf.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar PDF del comprobante");
        fileChooser.setInitialFileName(comprobante.getClave() + ".pdf");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        File archivo = fileChooser.showSaveDialog(tvComprobantes.getScene().getWindow());
        if (archivo == null) {
            return;
        }
        ComprobanteService comprobanteService = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        // Looks the document up by the same id as the report, but through getComprobantePDF; the
        // result is then exported on this machine.
        Respuesta respuesta = comprobanteService.getComprobantePDF(comprobante.getId());
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        try {
            // A JRException from the export is logged and reported to the user; the server call
            // has already succeeded by then.
            JasperExportManager.exportReportToPdfFile((JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE()), archivo.getPath());
            funcionesGenerales.MostrarModalInfo("PDF guardado en " + archivo.getPath());
        } catch (JRException ex) {
            Logger.getLogger(ComprobanteHaciendaViewController.class.getName()).log(Level.SEVERE, "Error guardando el PDF", ex);
            funcionesGenerales.MostrarModalInfo("Error guardando el PDF del comprobante.");
        }
    }
}
