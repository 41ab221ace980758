package solridor.controller;

import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioTv;
import solridor.model.ProductoServicioLte;
import solridor.model.SucursalEmisorDto;
import solridor.service.MovimientoInventarioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Inventory report of a branch: its products with their stock, and its stock movements (entries,
 * exits and adjustments) between two dates.
 */
public class ReportesInventarioViewController implements Initializable {

    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private TableView<ProductoServicioLte> tv_existencias;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcDescripcion;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcUnidad;
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcExistencia;
    @FXML
    private Label lblTotalProductos;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private TableView<MovimientoInventarioTv> tv_movimientos;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcFecha;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcTipo;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcMovCodigo;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcProducto;
    @FXML
    private TableColumn<MovimientoInventarioTv, Number> tbcCantidad;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcObs;

    private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcCodigo.setCellValueFactory(c -> c.getValue().codigo);
        tbcDescripcion.setCellValueFactory(c -> c.getValue().descripcion);
        tbcUnidad.setCellValueFactory(c -> c.getValue().unidadMedida);
        tbcExistencia.setCellValueFactory(c -> c.getValue().existencia);
        tbcFecha.setCellValueFactory(c -> c.getValue().fechaFormat);
        tbcTipo.setCellValueFactory(c -> new SimpleStringProperty(ShowMovInvViewController.descripcionTipo(c.getValue().getTipo())));
        tbcMovCodigo.setCellValueFactory(c -> c.getValue().codigo);
        tbcProducto.setCellValueFactory(c -> c.getValue().producto);
        tbcCantidad.setCellValueFactory(c -> c.getValue().cantidad);
        tbcObs.setCellValueFactory(c -> c.getValue().observaciones);
        dpFechaIni.setValue(LocalDate.now().withDayOfMonth(1));
        dpFechaFin.setValue(LocalDate.now());
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(GlobalApp.idEmisor);
        // Selecting the branch fires its onAction, which loads both tables.
        if (respuesta.getEstado()) {
            cbxSucursal.setItems(FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor")));
            cbxSucursal.getSelectionModel().select(cbxSucursal.getItems().stream()
                    .filter(s -> Objects.equals(s.getId(), GlobalApp.idSucursal)).findFirst()
                    .orElse(cbxSucursal.getItems().isEmpty() ? null : cbxSucursal.getItems().get(0)));
        }
    }

    @FXML
    private void onCbxSucursalChanged() {
        cargarExistencias();
        onBtnBuscarMovimientos();
    }

    private void cargarExistencias() {
        SucursalEmisorDto sucursal = cbxSucursal.getSelectionModel().getSelectedItem();
        tv_existencias.getItems().setAll(sucursal == null ? List.of() : AjustesInventarioViewController.productosConExistencia(sucursal, ""));
        lblTotalProductos.setText(tv_existencias.getItems().size() + " producto(s), existencia total "
                + tv_existencias.getItems().stream().mapToDouble(ProductoServicioLte::getExistencia).sum());
    }

    @FXML
    private void onBtnBuscarMovimientos() {
        SucursalEmisorDto sucursal = cbxSucursal.getSelectionModel().getSelectedItem();
        if (sucursal == null || dpFechaIni.getValue() == null || dpFechaFin.getValue() == null) {
            return;
        }
        if (dpFechaIni.getValue().isAfter(dpFechaFin.getValue())) {
            funcionesGenerales.MostrarModalInfo("La fecha inicial no puede ser posterior a la fecha final.");
            return;
        }
        MovimientoInventarioService movimientoInventarioService = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
        Respuesta respuesta = movimientoInventarioService.getMovimientoInventarioFiltro(sucursal.getId(),
                dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), "A");
        tv_movimientos.getItems().clear();
        if (respuesta.getEstado()) {
            tv_movimientos.getItems().setAll((List<MovimientoInventarioTv>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }
}
