/*
 * Lists every caja of the user's branch in a table, loaded once when the view initializes. Each
 * column turns a CajaDto value into text. The fecha and monto helpers show nulls, such as the
 * closing data of a caja that is still open, as blank cells instead of failing. A failed load
 * shows the server's message and leaves the table empty.
 */
package solridor.controller;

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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The cajas of the user's branch, open and closed: who opened them, when, with how much, and
 * once closed, the cash counted, the sales and the difference.
 */
public class CajasViewController implements Initializable {

    @FXML
    private TableView<CajaDto> tvCajas;
    @FXML
    private TableColumn<CajaDto, String> tbcId;
    @FXML
    private TableColumn<CajaDto, String> tbcUsuario;
    @FXML
    private TableColumn<CajaDto, String> tbcEstado;
    @FXML
    private TableColumn<CajaDto, String> tbcApertura;
    @FXML
    private TableColumn<CajaDto, String> tbcMontoApertura;
    @FXML
    private TableColumn<CajaDto, String> tbcCierre;
    @FXML
    private TableColumn<CajaDto, String> tbcMontoCierre;
    @FXML
    private TableColumn<CajaDto, String> tbcVentas;
    @FXML
    private TableColumn<CajaDto, String> tbcDiferencia;

    /**
     * Shared by the cell factories through the fecha and monto helpers.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcId.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getId())));
        tbcUsuario.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNombreUsuario()));
        // Only estado "A" reads "Abierta"; any other value, null included, reads "Cerrada".
        tbcEstado.setCellValueFactory(c -> new SimpleStringProperty("A".equals(c.getValue().getEstado()) ? "Abierta" : "Cerrada"));
        tbcApertura.setCellValueFactory(c -> new SimpleStringProperty(fecha(c.getValue().getFechaApertura())));
        tbcMontoApertura.setCellValueFactory(c -> new SimpleStringProperty(monto(c.getValue().getMontoApertura())));
        // An open caja has no closing date, closing amount, sales or difference yet, so these
        // cells go through the null-safe helpers.
        tbcCierre.setCellValueFactory(c -> new SimpleStringProperty(fecha(c.getValue().getFechaCierre())));
        tbcMontoCierre.setCellValueFactory(c -> new SimpleStringProperty(monto(c.getValue().getMontoCierre())));
        tbcVentas.setCellValueFactory(c -> new SimpleStringProperty(monto(c.getValue().getTotalVentas())));
        tbcDiferencia.setCellValueFactory(c -> new SimpleStringProperty(monto(c.getValue().getDiferencia())));
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        // The branch comes from GlobalApp.idSucursal, so the list is fixed to the user's branch.
        Respuesta respuesta = cajaService.getCajas(GlobalApp.idSucursal);
        if (respuesta.getEstado()) {
            tvCajas.getItems().setAll((List<CajaDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            new FuncionesGenerales().MostrarModalInfo(respuesta.getMensaje());
        }
    }

    /** Blank while the caja is open. */
    private String fecha(LocalDateTime fecha) {
        // For example, a date at 14:05 is shown in the form "dd/MM/yyyy 14:05".
        return fecha == null ? "" : fecha.format(formatoFecha);
    }

    /**
     * For example, 1500 is shown as "1,500.00" and a null amount as an empty string.
     */
    private String monto(BigDecimal monto) {
        return monto == null ? "" : formatter.format(monto);
    }
}
