/*
 * Lists the inventory movements of one branch between two dates, filtered by a movement type
 * supplied from outside through setTipoMovimiento. It also opens forms to view or create a
 * movement. Initialization loads the company's emitters, prefers the emitter and branch saved in
 * GlobalApp, loads that emitter's branches, and sets both date pickers to today. The screen is
 * complete only after setTipoMovimiento is called following the FXML load: that call sets the
 * titles and the type combo and runs the first query. Each query reads the selected branch, the
 * two dates and tipoMovimiento, and a branch change, a search or a creation repeats it.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioTv;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoInventarioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class MovimientoInventarioViewController implements Initializable {

    @FXML
    private JFXButton btnCrear;
    @FXML
    private JFXButton btnVer;

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;

    @FXML
    private DatePicker dpFechaIni;

    @FXML
    private DatePicker dpFechaFin;

    @FXML
    private ComboBox<String> cbxTipo;

    @FXML
    private Label lblTitulo;

    @FXML
    private TableView<MovimientoInventarioTv> tv_movimientos;

    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcCodigo;

    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcProducto;

    @FXML
    private TableColumn<MovimientoInventarioTv, Number> tbcCantidad;

    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcFecha;

    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcObs;

    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Holds the last successful query result; a failed query clears the table but leaves this
     * field as it was.
     */
    ObservableList<MovimientoInventarioTv> movimientosInventario;

    /**
     * Replaced by the first branch on every branch load (null when the emitter has none), then by
     * the branch matching GlobalApp.idSucursal. With no match it becomes null.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();

    /**
     * Null until setTipoMovimiento is called; it is passed unchanged as the type filter of each
     * query and to the creation form, and the setter gives titles only for ENT and SAL.
     */
    String tipoMovimiento = null;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound first, and the emitter combo must be filled before the saved GlobalApp
        // emitter can be looked up among its items.
        crearRelacionTv();
        cargarEmisores();
        if (GlobalApp.idEmisor != null) {
            // Looks the saved emitter up by id among the loaded items, overriding the first-item
            // default from cargarEmisores; with no match, emi is null.
            EmisorDto emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
            cbxEmisor.getSelectionModel().select(emi);
        }
        // Branches are fetched by the selected emitter's id; with none selected the combo stays empty.
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
        // Runs after the branch load so that the saved branch can override the first-item default,
        // and sucursalPrincipal follows the same lookup.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().select(suc);
        }
        // Today's date in the system default zone fills both pickers, so the default range covers
        // a single day.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
    }

    /**
     * Queries by branch id, ISO-8601 date strings in yyyy-MM-dd form (from LocalDate.toString) and
     * the type code; the service returns table rows directly, so no conversion step is needed.
     */
    private void getMovimientos(Integer idSucursal, String ini, String fin, String tipo) {
        MovimientoInventarioService service = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
        Respuesta respuesta = service.getMovimientoInventarioFiltro(idSucursal, ini, fin, tipo);
        if (respuesta.getEstado()) {
            movimientosInventario = FXCollections.observableArrayList((List<MovimientoInventarioTv>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_movimientos.getItems().clear();
            tv_movimientos.setItems(movimientosInventario);
        } else {
            tv_movimientos.getItems().clear();
        }

    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // Cleared before the response is checked, so a failed lookup leaves the branch combo empty
        // instead of showing the previous emitter's branches.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            sucursalPrincipal = sucursalLista.isEmpty() ? null : sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    /**
     * Binds each column to a property of the row type, and the date column uses the already
     * formatted date property.
     */
    private void crearRelacionTv() {
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcObs.setCellValueFactory(cd -> cd.getValue().observaciones);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fechaFormat);
        tbcProducto.setCellValueFactory(cd -> cd.getValue().producto);
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);

    }

    @FXML
    private void onBtnVerMov() {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ShowMovInvView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(MovimientoInventarioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ShowMovInvViewController controller = fxmlLoader.getController();
        // Passes the selected table row, which is null when no row is selected, together with the
        // selected branch to the view form.
        controller.setMovimiento(tv_movimientos.getSelectionModel().getSelectedItem(), cbxSucursal.getSelectionModel().getSelectedItem());
        FuncionesGenerales.showView(root);
    }

    @FXML
    private void onBtnCrear() {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/MantMovInvView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(MovimientoInventarioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantMovInvViewController controller = fxmlLoader.getController();
        // The creation form receives the current branch and the type code, so a new movement
        // matches this screen's filter.
        controller.setSucursalEmisorDto(cbxSucursal.getSelectionModel().getSelectedItem());
        controller.setTipoMovimiento(tipoMovimiento);
        FuncionesGenerales.showView(root);
        // Re-queries after showView returns with the same branch, dates and type, so a created
        // movement appears if it falls within the range.
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), tipoMovimiento);
    }

    @FXML
    private void onBtnBuscar() {
        // Requires a selected branch and both dates; the type filter comes from tipoMovimiento,
        // not from the cbxTipo selection.
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), tipoMovimiento);
    }

    @FXML
    private void onCbxEmisorChanged() {
        // Branches are reloaded only when an emitter is actually selected; a cleared selection
        // leaves the branch list as it was.
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }

    @FXML
    private void onCbxSucursalChanged() {
        // Also fired while the combo is cleared and before initialize sets the dates.
        if (!cbxSucursal.getSelectionModel().isEmpty() && dpFechaIni.getValue() != null && dpFechaFin.getValue() != null) {
            getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), tipoMovimiento);
        }
    }

    public String getTipoMovimiento() {
        return tipoMovimiento;
    }

    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;
        // A null type only stores the field: no labels change and no query runs.
        if (tipoMovimiento != null) {
            List<String> lista = new ArrayList<>();
            if (tipoMovimiento.equalsIgnoreCase("ENT")) {
                lblTitulo.setText("Movimiento de Entrada al inventario");
                btnCrear.setText("Crear entrada");
                btnVer.setText("Ver entrada");
                // The type combo lists the single display name matching the code; any other code
                // leaves the combo empty while the query still runs with that code.
                lista.add("Entrada");
            } else if (tipoMovimiento.equalsIgnoreCase("SAL")) {
                lblTitulo.setText("Movimiento de Salida del inventario");
                btnCrear.setText("Crear salida");
                btnVer.setText("Ver salida");
                lista.add("Salida");
            }
            ObservableList<String> tipoLista = FXCollections.observableArrayList(lista);
            cbxTipo.setItems(tipoLista);
            cbxTipo.getSelectionModel().selectFirst();
            // Reads the branch and date pickers filled by initialize, so this setter must be
            // called after the FXML has loaded. With no branch to read, nothing is queried.
            if (!cbxSucursal.getSelectionModel().isEmpty()) {
                getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), this.tipoMovimiento);
            }
        }
    }

}
