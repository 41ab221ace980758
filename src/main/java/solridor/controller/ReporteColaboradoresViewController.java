/*
 * Shows, for a date range, one row per collaborator fetched from ColaboradorService for the
 * session company, plus a label with the sum of what they earned. initialize wires the columns,
 * sets the range to the first of the current month through today and searches at once; the button
 * repeats the same search. The dates are sent as ISO yyyy-MM-dd strings from LocalDate.toString.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.GlobalApp;
import solridor.model.ReporteColaboradorDto;
import solridor.service.ColaboradorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Salary report: for a date range, what each collaborator earned on the lines assigned to it (line
 * total × the line's percentage), as the backend computes it from the documents issued.
 */
public class ReporteColaboradoresViewController implements Initializable {

    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private JFXButton btnBuscar;
    @FXML
    private TableView<ReporteColaboradorDto> tv_reporte;
    @FXML
    private TableColumn<ReporteColaboradorDto, String> tbcColaborador;
    @FXML
    private TableColumn<ReporteColaboradorDto, Integer> tbcLineas;
    @FXML
    private TableColumn<ReporteColaboradorDto, String> tbcMontoLineas;
    @FXML
    private TableColumn<ReporteColaboradorDto, String> tbcMontoGanado;
    @FXML
    private Label lblTotal;

    /**
     * Shared by both amount columns and the total label, so all of them show two decimals with
     * grouping.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,##0.00");
    private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Cells wrap plain getter values in read-only wrappers, so a row changed after loading
        // does not refresh its cells.
        tbcColaborador.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getNombre()));
        tbcLineas.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue().getLineas()));
        tbcMontoLineas.setCellValueFactory(cd -> new ReadOnlyStringWrapper(formatter.format(cd.getValue().getMontoLineas())));
        tbcMontoGanado.setCellValueFactory(cd -> new ReadOnlyStringWrapper(formatter.format(cd.getValue().getMontoGanado())));
        dpFechaIni.setValue(LocalDate.now().withDayOfMonth(1));
        dpFechaFin.setValue(LocalDate.now());
        onBtnBuscar();
    }

    @FXML
    private void onBtnBuscar() {
        if (dpFechaIni.getValue() == null || dpFechaFin.getValue() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de indicar la fecha inicial y la final.");
            return;
        }
        // Equal start and end dates are allowed, which makes a single-day report.
        if (dpFechaIni.getValue().isAfter(dpFechaFin.getValue())) {
            funcionesGenerales.MostrarModalInfo("La fecha inicial no puede ser posterior a la fecha final.");
            return;
        }
        ColaboradorService service = (ColaboradorService) AppContext.getInstance().get("ColaboradorService");
        Respuesta respuesta = service.getReporteColaboradores(GlobalApp.idEmpresa, dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
        // Clears the table before checking the answer, so after a failure the table is empty and
        // the total reads 0.00.
        tv_reporte.getItems().clear();
        if (respuesta.getEstado()) {
            tv_reporte.getItems().setAll((List<ReporteColaboradorDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
        // Sums getMontoGanado over the rows now shown. Rows earning 1500.00 and 250.50 give "Total
        // a pagar: 1,750.50", and an empty table gives 0.00.
        lblTotal.setText("Total a pagar: " + formatter.format(tv_reporte.getItems().stream()
                .map(ReporteColaboradorDto::getMontoGanado).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }
}
