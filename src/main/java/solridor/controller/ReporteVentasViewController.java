/*
 * Reports the session emitter's sales per day: StatsService returns one VentaDiaDto per day in the
 * range, which fills the table, and three labels show the sums of count, taxes and total.
 * initialize wires the columns, sets the range to the first of the current month through today and
 * calls consultar, which the button also calls. The dates are sent as ISO yyyy-MM-dd strings.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.GlobalApp;
import solridor.model.VentaDiaDto;
import solridor.service.StatsService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Reporte de ventas: the session emitter's invoices and tickets per day in a date range (this
 * month by default), with how many, their taxes and total, and the sums of the range.
 */
public class ReporteVentasViewController implements Initializable {

    @FXML
    private DatePicker dpFechaIni, dpFechaFin;
    @FXML
    private JFXButton btnConsultar;
    @FXML
    private TableView<VentaDiaDto> tvVentas;
    @FXML
    private TableColumn<VentaDiaDto, String> tbcFecha, tbcImpuestos, tbcTotal;
    @FXML
    private TableColumn<VentaDiaDto, Integer> tbcCantidad;
    @FXML
    private Label lblCantidad, lblImpuestos, lblTotal;

    /**
     * Used for both amount columns and both amount labels.
     */
    private final DecimalFormat formato = new DecimalFormat("#,##0.00");
    private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each row's date string must be in ISO yyyy-MM-dd form for LocalDate.parse, which throws
        // otherwise; it is shown as dd/MM/yyyy.
        tbcFecha.setCellValueFactory(cd -> new SimpleStringProperty(LocalDate.parse(cd.getValue().getFecha())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        tbcCantidad.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getCantidad()));
        tbcImpuestos.setCellValueFactory(cd -> new SimpleStringProperty(formato.format(cd.getValue().getImpuestos())));
        tbcTotal.setCellValueFactory(cd -> new SimpleStringProperty(formato.format(cd.getValue().getTotal())));
        dpFechaIni.setValue(LocalDate.now().withDayOfMonth(1));
        dpFechaFin.setValue(LocalDate.now());
        consultar();
    }

    @FXML
    private void onBtnConsultar() {
        consultar();
    }

    private void consultar() {
        // A missing date or a start after the end gets a single message. A range of one day is
        // accepted.
        if (dpFechaIni.getValue() == null || dpFechaFin.getValue() == null
                || dpFechaIni.getValue().isAfter(dpFechaFin.getValue())) {
            funcionesGenerales.MostrarModalInfo("Debe de indicar un rango de fechas válido.");
            return;
        }
        StatsService statsService = (StatsService) AppContext.getInstance().get("StatsService");
        Respuesta respuesta = statsService.getReporteVentas(GlobalApp.idEmisor,
                dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
        // Returns before touching the table, so after a failed query the previous rows and totals
        // stay on screen.
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        List<VentaDiaDto> ventas = (List<VentaDiaDto>) respuesta.getResultado(ESTADO.OK.VALUE());
        tvVentas.setItems(FXCollections.observableArrayList(ventas));
        // Two days with 3 and 5 documents show 8. An empty list shows 0, 0.00 and 0.00.
        lblCantidad.setText(String.valueOf(ventas.stream().mapToInt(VentaDiaDto::getCantidad).sum()));
        lblImpuestos.setText(formato.format(ventas.stream().map(VentaDiaDto::getImpuestos).reduce(BigDecimal.ZERO, BigDecimal::add)));
        lblTotal.setText(formato.format(ventas.stream().map(VentaDiaDto::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }
}
