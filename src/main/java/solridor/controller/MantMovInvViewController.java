/*
 * Records one stock movement for a single product in one branch. The opener supplies the branch
 * and the movement type, the user looks the product up by its code, and then enters a quantity and
 * observations. The save sends a MovimientoInventarioDto through MovimientoInventarioService and
 * closes the window when the server accepts it. The product found by the search is kept in a field
 * until the save, so a successful search must come first. The two static helpers resolve the
 * product through the emitter's inventory-sharing flag and need no instance.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioDto;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoInventarioService;
import solridor.service.ProductoServicioService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Form for a new stock entry ("ENT") or exit ("SAL") of one product in a branch. The opener calls
 * setSucursalEmisorDto and setTipoMovimiento after loading.
 */
public class MantMovInvViewController implements Initializable {

    @FXML
    private Label lblTitulo;
    @FXML
    private Label lblSucursal;
    @FXML
    private TextField txtCodigo;
    @FXML
    private Label lblProducto;
    @FXML
    private Label lblExistencia;
    @FXML
    private TextField txtCantidad;
    @FXML
    private TextArea txtObservaciones;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXButton btnCancelar;

    private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    private SucursalEmisorDto sucursalEmisorDto;
    private String tipoMovimiento;
    /**
     * Set only by onBuscarProducto, and null after a search that finds nothing; onBtnGuardar
     * refuses to save while it is null.
     */
    private ProductoServicioDto producto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtCantidad.textProperty().addListener((obs, anterior, nuevo) -> {
            // Any edit whose result is not up to 13 digits, optionally followed by a point and up
            // to 2 decimals, is reverted. For example, typing a third decimal turns "12.345" back
            // into "12.34". No sign can be typed, and empty text is accepted, which the save
            // treats as zero.
            if (!nuevo.matches("\\d{0,13}([\\.]\\d{0,2})?")) {
                txtCantidad.setText(anterior);
            }
        });
    }

    public void setSucursalEmisorDto(SucursalEmisorDto sucursalEmisorDto) {
        this.sucursalEmisorDto = sucursalEmisorDto;
        lblSucursal.setText(sucursalEmisorDto.getNombre());
    }

    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;
        // Any value other than "SAL" (in any case), including null, gets the entry title. The type
        // is stored exactly as given and goes unchanged into the movement.
        lblTitulo.setText("SAL".equalsIgnoreCase(tipoMovimiento) ? "Nueva salida del inventario" : "Nueva entrada al inventario");
    }

    /** Looks the product up by its code, in the emitter or in the branch as the emitter shares stock or not. */
    @FXML
    private void onBuscarProducto() {
        // buscarProducto also returns null for a missing branch or a blank code, so those cases
        // clear both labels and show the not-found message as well.
        producto = buscarProducto(sucursalEmisorDto, txtCodigo.getText());
        lblProducto.setText(producto != null ? producto.getDescripcion() : "");
        // toPlainString shows the stock without exponent notation, so a value held as 1E+2 appears
        // as "100".
        lblExistencia.setText(producto != null ? producto.getExistencia().toPlainString() : "");
        if (producto == null) {
            funcionesGenerales.MostrarModalInfo("No se encontró un producto con el código indicado.");
        }
    }

    @FXML
    private void onBtnGuardar() {
        if (producto == null) {
            funcionesGenerales.MostrarModalInfo("Debe de buscar el producto por su código.");
            return;
        }
        // An empty field becomes zero, so it is rejected by the same check below as "0" or "0.00".
        BigDecimal cantidad = txtCantidad.getText().isEmpty() ? BigDecimal.ZERO : new BigDecimal(txtCantidad.getText());
        // The field cannot hold a minus sign, so in practice this check rejects only zero amounts.
        if (cantidad.signum() <= 0) {
            funcionesGenerales.MostrarModalInfo("La cantidad debe ser mayor a cero.");
            return;
        }
        MovimientoInventarioDto movimiento = new MovimientoInventarioDto();
        movimiento.setTipo(tipoMovimiento);
        movimiento.setCantidad(cantidad);
        movimiento.setObservaciones(txtObservaciones.getText());
        movimiento.setProductoServicio(producto);
        movimiento.setSucursalEmisor(sucursalEmisorDto);
        // The service is taken by name from the shared AppContext registry and cast to its type.
        MovimientoInventarioService movimientoInventarioService = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
        Respuesta respuesta = movimientoInventarioService.saveMovimientoInventario(movimiento);
        // On success the window is hidden, so each opening records one movement. On failure the
        // form stays filled so the user can retry after reading the server's message.
        if (respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Movimiento de inventario guardado correctamente.");
            ((Stage) txtCodigo.getScene().getWindow()).hide();
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }

    @FXML
    private void onBtnCancelar() {
        ((Stage) txtCodigo.getScene().getWindow()).hide();
    }

    /**
     * The product of that code for the branch, with its current stock; null when there is none.
     * Shared with AjustesInventarioViewController.
     */
    static ProductoServicioDto buscarProducto(SucursalEmisorDto sucursal, String codigo) {
        // These guards keep an empty lookup from reaching the services.
        if (sucursal == null || codigo == null || codigo.trim().isEmpty()) {
            return null;
        }
        EmisorDto emisor = emisorDeSucursal(sucursal);
        ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        // When the emitter shares inventory ("S"), the product is looked up by the emitter id
        // alone, so its stock is emitter-wide. Otherwise, or when the emitter could not be
        // resolved, the lookup uses the emitter id and the branch id.
        Respuesta respuesta = emisor != null && "S".equalsIgnoreCase(emisor.getInventarioCompartido())
                ? productoServicioService.getProductoServicioCodigo(emisor.getId(), codigo.trim())
                : productoServicioService.getProductoServicioCodigoSucursal(sucursal.getEmisor().getId(), sucursal.getId(), codigo.trim());
        // A failed response is treated the same as a product that was not found.
        return respuesta.getEstado() ? (ProductoServicioDto) respuesta.getResultado("ProductoServicio") : null;
    }

    /** The branch's emitter as the company's emitter list gives it (with its inventory flags). */
    static EmisorDto emisorDeSucursal(SucursalEmisorDto sucursal) {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // Every call fetches all emitters of the current company, GlobalApp.idEmpresa, and then
        // picks the one matching the branch.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        // This also returns null when no emitter in the list has the branch's emitter id.
        if (!respuesta.getEstado() || sucursal.getEmisor() == null) {
            return null;
        }
        return ((List<EmisorDto>) respuesta.getResultado("Emisores")).stream()
                .filter(e -> Objects.equals(e.getId(), sucursal.getEmisor().getId())).findFirst().orElse(null);
    }
}
