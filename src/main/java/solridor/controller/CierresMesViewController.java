/*
 * Lists the month closings of the user's branch, loaded once in initialize from
 * CajaService.getCierresMes. Each row shows its period, closing time, number of cajas and the
 * amount totals. Every amount column shares one formatter through columnaMonto. A failed load
 * shows the server's message and leaves the table empty.
 */
package solridor.controller;

import solridor.model.CierreMesDto;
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
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The month closings of the user's branch, with the totals of the cajas closed in each month.
 */
public class CierresMesViewController implements Initializable {

    @FXML
    private TableView<CierreMesDto> tvCierres;
    @FXML
    private TableColumn<CierreMesDto, String> tbcMes;
    @FXML
    private TableColumn<CierreMesDto, String> tbcFecha;
    @FXML
    private TableColumn<CierreMesDto, String> tbcCajas;
    @FXML
    private TableColumn<CierreMesDto, String> tbcEfectivo;
    @FXML
    private TableColumn<CierreMesDto, String> tbcTarjeta;
    @FXML
    private TableColumn<CierreMesDto, String> tbcTransferencia;
    @FXML
    private TableColumn<CierreMesDto, String> tbcIngresos;
    @FXML
    private TableColumn<CierreMesDto, String> tbcEgresos;
    @FXML
    private TableColumn<CierreMesDto, String> tbcRetiros;
    @FXML
    private TableColumn<CierreMesDto, String> tbcDiferencia;

    /**
     * Shared by all amount columns through columnaMonto.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The month is zero-padded to two digits, so month 3 shows as "03/" followed by the year.
        tbcMes.setCellValueFactory(c -> new SimpleStringProperty(String.format("%02d/%d", c.getValue().getMes(), c.getValue().getAnio())));
        // Every stored closing is expected to carry a closing date; the formatter is built on each
        // cell call.
        tbcFecha.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getFechaCierre().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))));
        // Number of cajas included in that month's closing.
        tbcCajas.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getCantidadCajas())));
        // Each amount column is bound to its getter through the shared helper, so formatting stays
        // the same across all of them.
        columnaMonto(tbcEfectivo, CierreMesDto::getMontoEfectivo);
        columnaMonto(tbcTarjeta, CierreMesDto::getMontoTarjeta);
        columnaMonto(tbcTransferencia, CierreMesDto::getMontoTransferencia);
        columnaMonto(tbcIngresos, CierreMesDto::getTotalIngresos);
        columnaMonto(tbcEgresos, CierreMesDto::getTotalEgresos);
        columnaMonto(tbcRetiros, CierreMesDto::getTotalRetiros);
        columnaMonto(tbcDiferencia, CierreMesDto::getDiferencia);
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.getCierresMes(GlobalApp.idSucursal);
        if (respuesta.getEstado()) {
            tvCierres.getItems().setAll((List<CierreMesDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            new FuncionesGenerales().MostrarModalInfo(respuesta.getMensaje());
        }
    }

    /**
     * Binds a column to one BigDecimal getter; for example, 2500 in the efectivo getter shows as
     * "2,500.00".
     */
    private void columnaMonto(TableColumn<CierreMesDto, String> columna, Function<CierreMesDto, BigDecimal> monto) {
        columna.setCellValueFactory(c -> new SimpleStringProperty(formatter.format(monto.apply(c.getValue()))));
    }
}
