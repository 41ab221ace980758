/*
 * Lists the cash-register movements of one type for the open caja and adds new ones.
 * setTipoMovimiento must be called after loading: it sets the title and triggers the first load.
 * The type it stores is both the query filter and the type of every movement added. Adding
 * validates the amount and the description, checks that the last caja is open, saves through
 * CajaService, and reloads the table and the total from the server.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCajaDto;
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

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * The open caja's movements of one type ("E" egresos, "R" retiros de efectivo, "I" ingresos,
 * given to setTipoMovimiento) and adding one (amount and description).
 */
public class MovimientosCajaViewController implements Initializable {

    @FXML
    private Label lblTitulo;
    @FXML
    private TableView<MovimientoCajaDto> tvMovimientos;
    @FXML
    private TableColumn<MovimientoCajaDto, String> tbcFecha;
    @FXML
    private TableColumn<MovimientoCajaDto, String> tbcDescripcion;
    @FXML
    private TableColumn<MovimientoCajaDto, String> tbcMonto;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private TextField txtMonto;
    @FXML
    private JFXButton btnAgregar;
    @FXML
    private Label lblTotal;

    /**
     * The amount column and the total label share this format, so 1234.5 shows as "1,234.50" in
     * both.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Null until setTipoMovimiento is called, which is also what first fills the table.
     */
    String tipoMovimiento;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Dates are shown as day/month/year followed by the 24-hour time.
        tbcFecha.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFecha().format(formatoFecha)));
        tbcDescripcion.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDescripcion()));
        tbcMonto.setCellValueFactory(c -> new SimpleStringProperty(formatter.format(c.getValue().getMonto())));
        // Any change whose resulting text is not up to 15 digits, with an optional point and up to
        // 2 decimals, is refused. For example, a letter or a third decimal is simply not typed.
        // Empty text and a lone "." can still occur, and onBtnAgregar handles both.
        txtMonto.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().matches("\\d{0,15}(\\.\\d{0,2})?") ? c : null));
    }

    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;
        // Any type other than "E" or "R", including null, shows the income title.
        lblTitulo.setText("E".equals(tipoMovimiento) ? "Egresos de caja"
                : "R".equals(tipoMovimiento) ? "Retiros de efectivo" : "Ingresos de caja");
        cargarMovimientos();
    }

    /** The open caja's movements of the type and their total; none while no caja is open. */
    private void cargarMovimientos() {
        // The table is cleared before the open-caja check, so old rows disappear once no caja is
        // open. On a service error, the early return leaves the table empty and the total label
        // showing its previous text.
        tvMovimientos.getItems().clear();
        BigDecimal total = BigDecimal.ZERO;
        if (funcionesGenerales.isCajaAbierta()) {
            CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
            Respuesta respuesta = cajaService.getMovimientos(GlobalApp.cajaActual.getId(), tipoMovimiento);
            if (!respuesta.getEstado()) {
                funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
                return;
            }
            // The list comes under the ESTADO.OK key and is cast without a check.
            tvMovimientos.getItems().setAll((List<MovimientoCajaDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            for (MovimientoCajaDto movimiento : tvMovimientos.getItems()) {
                // The sum uses BigDecimal, so it is exact: 1000.50 + 250.25 gives 1250.75.
                total = total.add(movimiento.getMonto());
            }
        }
        lblTotal.setText(formatter.format(total));
    }

    @FXML
    private void onBtnAgregar() {
        String monto = txtMonto.getText();
        // The order of these checks matters. Empty text and "." are rejected before new BigDecimal
        // runs, because it would throw on them. A zero amount such as "0.00" is rejected through
        // signum.
        if (monto == null || monto.isEmpty() || monto.equals(".") || new BigDecimal(monto).signum() == 0
                || txtDescripcion.getText() == null || txtDescripcion.getText().isBlank()) {
            funcionesGenerales.MostrarModalInfo("Debe indicar el monto y la descripción del movimiento.");
            return;
        }
        CajaDto caja = funcionesGenerales.getUltimaCaja();
        // The last caja must exist and have the state "A" (in any case); otherwise nothing is
        // saved.
        if (caja == null || !"A".equalsIgnoreCase(caja.getEstado())) {
            funcionesGenerales.MostrarModalInfo("Debe existir una caja abierta para continuar.");
            return;
        }
        MovimientoCajaDto movimiento = new MovimientoCajaDto();
        movimiento.setIdCaja(caja.getId());
        movimiento.setTipo(tipoMovimiento);
        movimiento.setDescripcion(txtDescripcion.getText().trim());
        movimiento.setMonto(new BigDecimal(monto));
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.saveMovimiento(movimiento);
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        // The fields are cleared only after a successful save, so a failure keeps the input for a
        // retry. The reload then shows the new row and the updated total as the server has them.
        txtDescripcion.clear();
        txtMonto.clear();
        cargarMovimientos();
    }
}
