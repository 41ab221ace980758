package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.SucursalEmisorDto;
import solridor.service.MovimientoInventarioService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Inventory adjustments: the branch's products with their stock; the stock of the selected one is
 * set to a counted quantity, stored as an adjustment movement ("AJU") of the difference.
 */
public class AjustesInventarioViewController implements Initializable {

    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private TableView<ProductoServicioLte> tv_productos;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcDescripcion;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcUnidad;
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcExistencia;
    @FXML
    private Label lblProducto;
    @FXML
    private Label lblExistencia;
    @FXML
    private TextField txtCantidad;
    @FXML
    private TextField txtObservaciones;
    @FXML
    private JFXButton btnAjustar;

    private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcCodigo.setCellValueFactory(c -> c.getValue().codigo);
        tbcDescripcion.setCellValueFactory(c -> c.getValue().descripcion);
        tbcUnidad.setCellValueFactory(c -> c.getValue().unidadMedida);
        tbcExistencia.setCellValueFactory(c -> c.getValue().existencia);
        tv_productos.getSelectionModel().selectedItemProperty().addListener((obs, anterior, ps) -> {
            lblProducto.setText(ps != null ? ps.getDescripcion() : "");
            lblExistencia.setText(ps != null ? String.valueOf(ps.getExistencia()) : "");
        });
        txtCantidad.textProperty().addListener((obs, anterior, nuevo) -> {
            if (!nuevo.matches("\\d{0,13}([\\.]\\d{0,2})?")) {
                txtCantidad.setText(anterior);
            }
        });
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(GlobalApp.idEmisor);
        // Selecting the branch fires its onAction, which loads the products.
        if (respuesta.getEstado()) {
            cbxSucursal.setItems(FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor")));
            cbxSucursal.getSelectionModel().select(cbxSucursal.getItems().stream()
                    .filter(s -> Objects.equals(s.getId(), GlobalApp.idSucursal)).findFirst()
                    .orElse(cbxSucursal.getItems().isEmpty() ? null : cbxSucursal.getItems().get(0)));
        }
    }

    @FXML
    private void onBtnBuscar() {
        cargarProductos();
    }

    /** The branch's active products (or the emitter's, when it shares stock) with their stock. */
    private void cargarProductos() {
        SucursalEmisorDto sucursal = cbxSucursal.getSelectionModel().getSelectedItem();
        tv_productos.getItems().clear();
        if (sucursal == null) {
            return;
        }
        tv_productos.getItems().setAll(productosConExistencia(sucursal, txtDescripcion.getText()));
    }

    /** Shared with ReportesInventarioViewController. */
    static List<ProductoServicioLte> productosConExistencia(SucursalEmisorDto sucursal, String descripcion) {
        EmisorDto emisor = MantMovInvViewController.emisorDeSucursal(sucursal);
        ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = emisor != null && "S".equalsIgnoreCase(emisor.getInventarioCompartido())
                ? productoServicioService.getProductoServicioNombre(emisor.getId(), descripcion, "P", true)
                : productoServicioService.getProductoServicioSucursal(sucursal.getEmisor().getId(), descripcion, sucursal.getId(), "P", true);
        return respuesta.getEstado() ? (List<ProductoServicioLte>) respuesta.getResultado(ESTADO.OK.VALUE()) : List.of();
    }

    @FXML
    private void onBtnAjustar() {
        ProductoServicioLte seleccionado = tv_productos.getSelectionModel().getSelectedItem();
        if (seleccionado == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un producto.");
            return;
        }
        if (txtCantidad.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Ingrese la cantidad contada.");
            return;
        }
        // The stock is read again, so the difference is taken from the current value.
        ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = productoServicioService.getProductoServicioId(seleccionado.getId());
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
            return;
        }
        ProductoServicioDto producto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        BigDecimal diferencia = new BigDecimal(txtCantidad.getText()).subtract(producto.getExistencia());
        if (diferencia.signum() == 0) {
            funcionesGenerales.MostrarModalInfo("La existencia ya corresponde a la cantidad contada.");
            return;
        }
        MovimientoInventarioDto movimiento = new MovimientoInventarioDto();
        movimiento.setTipo("AJU");
        movimiento.setCantidad(diferencia);
        movimiento.setObservaciones(txtObservaciones.getText().isEmpty() ? "Ajuste por conteo físico" : txtObservaciones.getText());
        movimiento.setProductoServicio(producto);
        movimiento.setSucursalEmisor(cbxSucursal.getSelectionModel().getSelectedItem());
        MovimientoInventarioService movimientoInventarioService = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
        respuesta = movimientoInventarioService.saveMovimientoInventario(movimiento);
        if (respuesta.getEstado()) {
            txtCantidad.clear();
            txtObservaciones.clear();
            cargarProductos();
            funcionesGenerales.MostrarModalInfo("Ajuste de inventario guardado correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }
}
