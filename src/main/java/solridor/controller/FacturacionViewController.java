/*
 * Runs a JavaFX invoicing screen. At start it loads issuers, branches, economic activities, sale
 * conditions and currencies from services held in AppContext. Products found by code or by search
 * become rows of the detail table. Each edit to a row (quantity, discount, line total,
 * exoneration) recomputes that row's amounts and then calls obtenerResumen, which refreshes the
 * total labels and montoFactura. OnEnviarFactura builds a ComprobanteElectronicoDto from the form,
 * the rows (getDetalleComprobante), the totals (setResumenComprobante) and the payment methods,
 * which are first adjusted to the total. It hands the document to a waiting view for sending and
 * then replaces the main panel with a fresh instance of this view.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.owlike.genson.Genson;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.CajaDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.ExchangeRate;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.MonedaDto;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.ResolucionHaciendaDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoComprobante;
import solridor.service.ActividadService;
import solridor.service.CondicionVentaService;
import solridor.service.EmisorService;
import solridor.service.MonedaService;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.SucursalEmisorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
import solridor.util.FacturacionUtil;
import solridor.util.FuncionesGenerales;
import solridor.util.Mensaje;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Controller for the invoicing FXML. Its fields keep the per-invoice state (client, payment
 * methods, main branch, observations, total), which every handler reads and writes.
 */
public class FacturacionViewController implements Initializable {

    @FXML
    private JFXCheckBox checkEfectivo, checkTarjeta, checkSinpe;
    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    ComboBox<CondicionVentaDto> cbxCondicionVenta;
    @FXML
    ComboBox<MonedaDto> cbxMoneda;
    @FXML
    ComboBox<ActividadEmisorDto> cbxActividad;
    @FXML
    DatePicker dpFechaEmision;
    @FXML
    ImageView imgEditarPlazoCredito;
    @FXML
    ImageView imgEditarMedioPago;
    @FXML
    ImageView imgEditarEmisor;
    @FXML
    ImageView btnBuscarCliente;
    /**
     * txtPlazoCredito holds the credit term text that is copied into the document. The lbl* labels
     * show the totals written by obtenerResumen.
     */
    @FXML
    Label txtPlazoCredito,  txtReceptor, txtMedioPago, lblTotalcom, lblImpuestos, lblExonerado, lblDescuentos, lblSubTotal, lblImpuestosAsumidos;
    /**
     * txtCantidad and txtMinutos are parsed with Double.valueOf when a product is added, so a
     * non-numeric value there throws. txtTipoCambio is limited by the listener set in initialize.
     */
    @FXML
    TextField txtCodigoPS, txtCantidad, txtMinutos, txtTipoCambio;
    



    /**
     * Starts as an empty client. It is replaced by the client dialogs or by cargarProforma. At
     * send time an id of 0 marks a client that must be saved first.
     */
    ReceptorDto receptorFactura = new ReceptorDto();
    /**
     * Filled by llenarMedioPagos at start and replaced by the payment modal. At send time its
     * entries are adjusted and mutated in place.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * The product that is about to be added. It is set by a code lookup or by the search dialog
     * and read by agregarProducto, and it is null when the lookup failed.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<ActividadEmisorDto> actividadesLista;
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;    
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    /**
     * Formats label amounts with thousands grouping and exactly two decimals, e.g. 2825.5 becomes
     * "2,825.50".
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    //tableview detalle comprobante
    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcCantidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcPrecioUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcTotal;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcDescuento;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcSubTotal;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcImpuesto;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcTotalLinea;

    /**
     * Set on the freshly loaded controller after a send to the type code of the document just
     * sent.
     */
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * The first branch of the selected issuer, or the global branch when one is configured. Its
     * activity code is the fallback when the issuer has no activities of its own.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Free text from the observations modal. It is sent as the document's documentoReferencia.
     */
    String observacionesFactura = null;
    /**
     * The document total last computed by obtenerResumen. It is given to the payment modal and
     * used as the cash amount when the payment methods add up to zero.
     */
    BigDecimal montoFactura = BigDecimal.ZERO;




    /**
     * The order of calls matters. The table columns get their factories first. Issuers are loaded
     * and the global issuer selected before branches are loaded for the selected issuer. The
     * branch must be chosen before activities, because the activity fallback reads
     * sucursalPrincipal. This needs at least one loaded issuer selected.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        crearRelacionDetalle();

        cargarEmisores();

        cargarTiposComprobante();

        // A configured global issuer replaces the first-item default chosen by cargarEmisores. Its
        // id is expected to match one of the loaded issuers.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor))
                    .findAny()
                    .orElse(null);
            cbxEmisor.getSelectionModel().select(emi);
        }

        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());

        // When a global branch is configured it overrides the first branch that cargarSucursales
        // stored in sucursalPrincipal, so the activity fallback uses the configured branch.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                    .filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal))
                    .findAny()
                    .orElse(null);
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().select(suc);
        }

        // Runs after the branch choice because the fallback path reads
        // sucursalPrincipal.getCodigoActividad().
        cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
       
        //Llena los medios de pago desde el inicio
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        // Holds the method list that the payment modal edits and that OnEnviarFactura later turns
        // into amounts and payment slots.
        mediosPago = funGenerales.llenarMedioPagos();
        
        cargarMonedas();

        //Evento para actualizar el plazo de credito de la factura
        imgEditarPlazoCredito.setOnMouseClicked(event -> {
            // The modal receives the current term text, and whatever it returns becomes the label
            // text.
            txtPlazoCredito.setText(funGenerales.MostrarPlazoCreditoModal(txtPlazoCredito.getText()));
        });

        // The modal gets the current list and the invoice total. The label then lists each active
        // method's description, each prefixed by " - ". For example, two active methods A and B
        // give " - A - B".
        imgEditarMedioPago.setOnMouseClicked(event -> {
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago, montoFactura);
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    medios += " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });
        //Modal para editar el receptor
        imgEditarEmisor.setOnMouseClicked(event -> {
            // Edits the current client with the view's flag set to false. Only a client with a
            // non-null id is shown by name; otherwise the label reads "Sin cliente".
            receptorFactura = funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });
        //<editor-fold defaultstate="collapsed" desc="Mostrar dialogo para buscar clientes y agregar">
        btnBuscarCliente.setOnMouseClicked(event -> {

            //Mostramos el dialogo de filtros y seleccionamos un cliente junto con su id
            receptorFactura = funGenerales.mostrarBusquedaClientes(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            //Despues de seleccionar el cliente llamamos la vista con el cliente seleccionado
            receptorFactura = funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, true);

            // The search result above is passed through the client view with its flag set to true
            // before the label is updated. A result without an id counts as no client.
            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });
        //</editor-fold>

        Date date = new Date();
        // Today's date in the system time zone is the default emission date. The time of day is
        // added only when the document is sent.
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);

        ///
        ///Cargamos las condiciones de venta
        ///
        CondicionVentaService condicionVentaService
                = (CondicionVentaService) AppContext.getInstance().get("CondicionVentaService");
        // When the service answers with an error, the combo keeps no items. When it succeeds, the
        // first condition is selected as the default.
        Respuesta respuesta = condicionVentaService.getCondicionesVenta();

        if (respuesta.getEstado()) {
            condicionesVentaLista = FXCollections.observableArrayList(
                    (List<CondicionVentaDto>) respuesta.getResultado("Condiciones"));

            cbxCondicionVenta.setItems(condicionesVentaLista);
            cbxCondicionVenta.getSelectionModel().selectFirst();

        }

        // Agregar listener para validar el texto en txtTipoCambio
        txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            // The pattern allows up to four integer digits and an optional point with up to two
            // decimals: "1234.56" is kept, "12345" or "1.234" reverts to the previous text. The
            // empty string also matches, which is why the send checks for a digit. Restoring
            // oldValue fires this listener again, but that value already matched.
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Validar que el texto sea un número decimal con hasta 4 enteros y hasta 2 decimales
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    // Si no cumple con el formato, revertir al valor anterior
                    txtTipoCambio.setText(oldValue);
                }
            }
        });

        // Appends the delete column after the columns declared in the FXML.
        addButtonToTable();


    }

    private void cargarEmisores() {
        //Cargamos la lista de emisores
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // Issuers are fetched for the logged-in company. On an error answer the combo keeps
        // whatever items it had before.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList(
                    (List<EmisorDto>) respuesta.getResultado("Emisores"));
            //cbxEmisor
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }

    }

    /**
     * Prefers the issuer's own activities and selects the one marked principal "S". When none is
     * marked, select(null) leaves no activity selected. Without issuer activities it builds a
     * single entry from the main branch's activity code.
     */
    private void cargarActividadesEmisor(EmisorDto emisor) {
        actividadesLista = FXCollections.observableArrayList();
        //Limpiamos el combo
        cbxActividad.getItems().clear();
        // A null list and an empty list both take the branch-based fallback.
        if (emisor.getActividadesEconomicas() != null && !emisor.getActividadesEconomicas().isEmpty()) {
            actividadesLista = FXCollections.observableArrayList(
                    emisor.getActividadesEconomicas());
            cbxActividad.setItems(actividadesLista);
            //EL emisor tiene la actividad seteada
            ActividadEmisorDto act = cbxActividad.getItems().stream()
                    .filter(c -> c.getPrincipal().equalsIgnoreCase("S"))
                    .findAny()
                    .orElse(null);
            // The selected activity's code is what OnEnviarFactura sends as the issuer activity.
            cbxActividad.getSelectionModel().select(act);
        } else {
            //el emisor no tiene actividades económicas configuradas, se usa la de la sucursal principal
            ActividadService actividadService
                    = (ActividadService) AppContext.getInstance().get("ActividadService");
            // The fallback looks up the catalogue activity by the main branch's code and copies
            // its code and description into a new ActividadEmisorDto. When the lookup fails, the
            // combo stays empty.
            Respuesta respuesta = actividadService.getByActividad(sucursalPrincipal.getCodigoActividad());
            ActividadDto actividadDto = null;
            if (respuesta.getEstado()) {
                actividadDto = (ActividadDto) respuesta.getResultado(ESTADO.OK.VALUE());
                ActividadEmisorDto act = new ActividadEmisorDto();
                act.setCodigo(actividadDto.getCodigo());
                act.setDescripcion(actividadDto.getActividad());
                actividadesLista.add(act);
                cbxActividad.setItems(actividadesLista);
                cbxActividad.getSelectionModel().selectFirst();
            }
        }

    }

    /**
     * Branches are reloaded before activities because cargarSucursales resets sucursalPrincipal to
     * the new issuer's first branch, and the activity fallback reads it.
     */
    @FXML
    private void onCbxEmisorChanged() {
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            //cargar las sucursales del emisor
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            //cargar las actividades econocmicas del emisor
            cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * The combo is cleared before the result is checked, so a failed query leaves no branches. On
     * success the first branch becomes both the selection and sucursalPrincipal, which expects at
     * least one branch in the result.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista
                    = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));

            cbxSucursal.setItems(sucursalLista);
            sucursalPrincipal = sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();

        }
    }
    
    /**
     * Loads the currency catalogue and selects its first entry as the default currency.
     */
    private void cargarMonedas(){
        MonedaService monedaService = (MonedaService) AppContext.getInstance().get("MonedaService");
        Respuesta resp = monedaService.getMonedas();
        if(resp.getEstado()){
            monedasLista = FXCollections.observableArrayList(
                    (List<MonedaDto>) resp.getResultado("Moneda"));
            cbxMoneda.setItems(monedasLista);
            cbxMoneda.getSelectionModel().selectFirst();

        }
    }

    /**
     * Returns the percentage impuesto of precio, e.g. precio 1000 at 13 gives 130.0.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;
        return monto;
    }

    /**
     * When the code is not found, getProductoServicio notifies and returns null, so nothing is
     * added.
     */
    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        //LLamar este evento si es necesario buscar el codigo por cada vez que se detecte un enter
        productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());

        if (productoServicioAgregar != null) {
            agregarProducto();
        }

    }

    @FXML
    private void onBtnAgregarProducto() {

        // The lookup runs before the emptiness check, so an empty code also reaches the service
        // and its not-found notification before the info modal is shown.
        productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());

        if (!txtCodigoPS.getText().isEmpty()) {

            if (productoServicioAgregar != null) {
                agregarProducto();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }

    /**
     * Adding goes through gates in order: exempt products are rejected, a low-stock warning only
     * informs, the CABYS modal must pass, then the tax rate must match the catalogue. Only then is
     * a row built and the totals refreshed.
     */
    private void agregarProducto() {
        //validar si el producto debe notificar el stock
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        String producto = productoServicioAgregar.getDescripcion();
        BigDecimal existencia = productoServicioAgregar.getExistencia();
        // Only products flagged "S" as exempt are stopped here. Every row this method adds
        // therefore carries a tax.
        if (productoServicioAgregar.getExento().equalsIgnoreCase("S")) {
            funcionesGenerales.MostrarModalInfo("El producto/servicio debe se tener almenos un impuesto configurado.");
            return;
        }
        // The warning fires when stock is at or below the issuer's minimum, e.g. 5 left with a
        // minimum of 5. The product is still added afterwards.
        if (emisor.getInvNotificaStock().equalsIgnoreCase("S")
                && productoServicioAgregar.getExistencia().compareTo(emisor.getInvMinStock()) <= 0) {
            funcionesGenerales.MostrarModalInfo("El producto/servicio ["
                    + producto + "] esta a punto de agotarse. Cantidad restante ["
                    + existencia.toEngineeringString() + "]");
        }
        // mostrarModalValidaCabys returns false when the CABYS check does not pass, and the
        // product is then not added.
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            // isProductoServicioValidoIVA shows its own message when it returns false, so this
            // branch needs no else.
            if (isProductoServicioValidoIVA(productoServicioAgregar)) {
                // Minutes are converted to fractional quantity: 2 units plus 30 minutes gives 2 +
                // 30/60 = 2.5.
                Double cantidad = Double.valueOf(txtCantidad.getText());
                Double minutos = Double.valueOf(txtMinutos.getText());
                minutos = minutos / 60;
                cantidad = cantidad + minutos;
                Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
                // The product's per-unit tax is scaled by the quantity: 130 per unit times 2.5
                // gives 325.
                Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
                // With a unit price of 1000 and quantity 2.5: total 2500, tax 325, line total
                // 2825.
                Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

                //Procedemos a agregar el registro
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        productoServicioAgregar.getUnidadMedida(),
                        productoServicioAgregar.getDescripcion(),
                        precioUni, precioUni * cantidad,
                        0.0, precioUni * cantidad,
                        montoImpuesto,
                        precioConImpuesto,
                        productoServicioAgregar.getCodigo(),
                        productoServicioAgregar);
                // Type and exempt flag are copied onto the row because obtenerResumen and
                // onBtnExonerarLinea read them from the row.
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                //Actualizar impuestos, descuentos, etc
                obtenerResumen();

                // Only the code is cleared; quantity and minutes keep their values for the next
                // product.
                txtCodigoPS.clear();

            }
        } else {
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }

    }

    @FXML
    private void onBtnAplicarDescuento() {

        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
            return;
        }
        // The modal receives the selected row, and the discount it returns (amount and code) goes
        // straight to applyDiscountLogic, which recomputes the row and the totals.
        CodigoDescuentoDto descuento = funcionesGenerales.MostrarModalDescuento(
                tv_detalleComprobante.getSelectionModel().getSelectedItem());

        //Procesa el descuento
        applyDiscountLogic(tv_detalleComprobante.getSelectionModel().getSelectedItem(), descuento);
    }

    @FXML
    private void onBtnObservacion() {

        // The modal receives the current text, and its return value replaces the stored
        // observations.
        observacionesFactura = funcionesGenerales.mostrarModalObsFacturacion(observacionesFactura);
    }

    @FXML
    private void onBtnBuscarPS() {
        //LLamar este evento cuando es necesario buscar el codigo en un boton

        if (!txtCodigoPS.getText().isEmpty()) {

            // Unlike onBtnAgregarProducto, this handler checks for an empty code before querying.
            productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());

            if (productoServicioAgregar != null) {
                agregarProducto();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }

    }

    @FXML
    private void onBtnFiltrar() {
        //Llamamos la ventana para realizar la búsqueda de productos o servicios
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // The search is scoped by issuer, by selected branch and by the issuer's shared-inventory
        // flag. A null result adds nothing.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                emisorDto.getInventarioCompartido());

        if (productoServicioAgregar != null) {
            agregarProducto();
        }

    }

    @FXML
    private void onBtnExonerarLinea() {
       
        // Exoneration applies only to a selected row whose exempt flag is "N"; exempt rows get an
        // info message.
        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            if (tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            }else{
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        }else{
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }

    }

    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        // The exoneration form is loaded per call so that each dialog has a fresh controller.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();

        } catch (IOException ex) {
            Logger.getLogger(FacturacionViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        ExoneracionViewController exoneracionViewController
                = fxmlLoader.getController();
        // Preloads the row's current exoneration data so that reopening the dialog edits, rather
        // than replaces, what was entered before.
        exoneracionViewController.cargarExoneracion(
                detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());

        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        // showAndWait blocks until the undecorated, application-modal dialog closes. Its fields
        // are read only after that.
        stage.initModality(Modality.APPLICATION_MODAL);

        stage.showAndWait();

        // Changes are applied only when the dialog reports that something was modified.
        if (exoneracionViewController.modifico) {
            //Actualizamos los datos de exoneración de la línea
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);        
            // The entered percentage is passed, together with the row's default rate, through
            // FacturacionUtil.ajustarPorcentajeExoneracion, and the result is what gets stored.
            detalleTv.setPorcentajeCompraExoneracion(FacturacionUtil.ajustarPorcentajeExoneracion(
                    detalleTv.getIvaDefecto(),
                    exoneracionViewController.porcentajeCompraExoneracion.intValue()));
            // The exempted amount is the stored percentage of the subtotal, rounded to cents: 13
            // on a subtotal of 10000 gives 1300.00000.
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(
                    getMontoExonerado(detalleTv.getPorcentajeCompraExoneracion().intValue(),
                            detalleTv.getSubTotal()))
                    .setScale(5, RoundingMode.HALF_UP));
            
            // The net tax is the base's tax at the default rate less the exempted amount, so a
            // second confirmation on the line does not start from the tax refrescarDetalle lowered.
            double impuestoNeto = detalleTv.getBaseImponible().multiply(BigDecimal.valueOf(detalleTv.getIvaDefecto()))
                    .setScale(5, RoundingMode.HALF_UP).doubleValue() - detalleTv.getMontoImpuestoExoneracion().doubleValue();
            // With a base of 10000, a default rate of 0.13 and 1300 exempted, the net tax is 1300
            // - 1300 = 0.
            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));

            // impuesto con la exoneracion aplicada
           detalleTv.setIva(calcularNuevoImpuesto(
                    detalleTv.getIvaDefecto(),
                    exoneracionViewController.porcentajeCompraExoneracion));
            
            // The row's rate was just lowered, e.g. from 0.13 to 0.09 for 4 points. The tax and
            // line total are recomputed from the subtotal at that lower rate before the totals are
            // refreshed.
            refrescarDetalle(detalleTv);
            //Proceso para actualizar totales
            obtenerResumen();
        }
    }

    /**
     * The row's rate is a proportion and the exoneration is given in percentage points. The points
     * are converted before subtracting: 0.13 minus 4 points gives 0.09. 20 points gives -0.07,
     * which is clamped to 0.0. The result is rounded to two decimals.
     */
    private Double calcularNuevoImpuesto(double impuestoActual, int puntosExoneracion) {
        double valorExonerar = (double) puntosExoneracion / 100.0;
        double impuestoNuevo = impuestoActual - valorExonerar;

        // Asegurarse de que el impuesto no sea negativo
        if (impuestoNuevo < 0) {
            impuestoNuevo = 0.0;
        }

        return Math.round(impuestoNuevo * 100.0) / 100.0;

    }


    /**
     * Recomputes only tax and line total from the current subtotal and rate: subtotal 10000 at
     * 0.09 gives tax 900 and line total 10900. Base, discount and net tax are left as they are.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        //Debemos recalcular lo montos
        Double subTotal = det.getSubTotal();

        Double iva = det.getIva();

        // new BigDecimal(double) takes the exact binary value of the product, which is then
        // rounded half-up to five decimals.
        Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        
        //calculo totales
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }

    /**
     * Serializes the document to JSON with Genson and prints it to standard output. It then loads
     * a waiting view into the global notification box and lets that view's controller send the
     * document. It returns true once the view is shown and false only when the view fails to load;
     * the outcome of the send is handled by the waiting view.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {

            Genson genson = new Genson();
            String json = genson.serialize(comp);
            System.out.println(json);

            // The notification box is prepared and made visible before the waiting view is added
            // to it.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().
                    getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            // The waiting controller needs its pane, type and document set before
            // enviarComprobanteElectronico is called.
            waitingViewController.enviarComprobanteElectronico();

            return true;
        } catch (IOException ex) {
            return false;
        }

    }

    @FXML
    private void onCbxMonedaChanged() {
        MonedaDto seleccion = cbxMoneda.getSelectionModel().getSelectedItem();
        if (seleccion != null) { // Evita NullPointerException
            // Only two codes have a case. Any other currency leaves the rate field with its
            // current text and enabled state.
            switch (seleccion.getCodigo()) {

                // Colones use a fixed rate of 1.00, and the field is disabled so it cannot be
                // edited.
                case "CRC":
                    txtTipoCambio.setText("1.00");
                    txtTipoCambio.setDisable(true);
                    break;
                case "USD":
                    // se invoca el servicio de tipo de cambio
                    txtTipoCambio.setDisable(false);
                    // The rate is fetched asynchronously, so the field stays editable with its old
                    // text until an answer arrives.
                    CompletableFuture<Optional<ExchangeRate>> futuro = FuncionesGenerales.fetchExchangeRateAsync();

                    // The callbacks may run off the JavaFX thread, so every field update goes
                    // through Platform.runLater. The check against seleccion compares object
                    // identity with the item selected when the fetch started.
                    futuro.thenAccept(exchangeRateOpt -> {
                        exchangeRateOpt.ifPresent(exchangeRate -> {
                            Platform.runLater(() -> {
                                // A late answer is dropped when the currency changed meanwhile.
                                if (cbxMoneda.getValue() != seleccion) {
                                    return;
                                }

                                // The selling rate is formatted to two decimals and then passes
                                // through the rate listener. A value the listener rejects leaves
                                // the previous text.
                                txtTipoCambio.setText(String.format("%.2f", Double.parseDouble(exchangeRate.getVenta())));
                                txtTipoCambio.setDisable(false);

                            });
                        });
                        // No se hace nada en el caso de que no se obtenga exchangeRate
                    }).exceptionally(ex -> {
                        // On failure the rate falls back to 1.00 unless the user has picked
                        // another currency since. An empty Optional changes nothing.
                        Platform.runLater(() -> {
                            if (cbxMoneda.getValue() != seleccion) {
                                return;
                            }
                            // aqui seteamos 1.00 en el caso no obtenga el tipo de cambio
                            txtTipoCambio.setText("1.00");
                            txtTipoCambio.setDisable(false);
                        });
                        return null;
                    });

                    break;
            }
        }
    }

    /**
     * Checks run in order: a valid session, a valid certificate, a rate containing a digit, a
     * branch with an activity code, and at least one row. Building the document follows, then the
     * receptor, cash register, totals and payments. The document is handed to the waiting view,
     * and the screen is reloaded empty.
     */
    @FXML
    private void OnEnviarFactura() {

        //Validar si existe una sessin con token válido
        if (!funcionesGenerales.isValidSession()) {
            //te enviamos al Login
            funcionesGenerales.closeSession(cbxEmisor.getScene());
        } else {

            //validamos el certificado
            if (!FacturacionUtil.isValidCertificate()) {
                // On an invalid certificate the send stops here; this method shows no message of
                // its own.
                return;
            }

            // The rate field's filter lets it be emptied or left as a point while typing. Checked
            // before a new client is saved, so a stopped send keeps it for the next one.
            if (!txtTipoCambio.getText().matches(".*\\d.*")) {
                // The pattern needs at least one digit somewhere, so "" and "." are refused while
                // ".5" passes and is later parsed by new BigDecimal.
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de ingresar el tipo de cambio.");
                return;
            }


            // The activity check uses the selected branch, which must be selected at this point.
            String codigoActividad = cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();
            if (codigoActividad != null) {

                if (!tv_detalleComprobante.getItems().isEmpty()) {

                    ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();


                    // The document version comes from the global system parameters.
                    comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
                    try {
                        // When no activity is selected, the resulting exception is swallowed and
                        // the issuer activity code is left unset.
                        comprobante.setCodigoActividadEmisor(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
                    } catch (Exception e) {

                    }

                    // The picked date is combined with the current clock time at the moment of
                    // sending.
                    comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));

                    TipoComprobante tipoComprobante = cbxTipoComprobante.getValue();

                    // The selected sale condition's code is sent, along with the credit term text
                    // from the label.
                    comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
                    comprobante.setPlazoCredito(txtPlazoCredito.getText());

                    try {
                        // An id of 0 means a client entered but not yet stored. It is saved first
                        // and the stored copy is used. A null id makes this comparison throw, and
                        // the catch leaves the document without a receptor.
                        if (receptorFactura.getId() == 0) {
                            //Agregamos el receptor a la tabla.
                            receptorFactura.setId(null);
                            // The id is set to null so that saving creates a new record. Issuer
                            // and company are attached by id only.
                            receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                            receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                            ReceptorDto creado = guardarReceptorService(receptorFactura);
                            // When saving fails, guardarReceptorService has already shown the
                            // error; the receptor stays unset and the document becomes a ticket.
                            if (creado != null) {
                                comprobante.setReceptor(creado);
                            }
                        } else {
                            comprobante.setReceptor(receptorFactura);
                        }
                        // The receptor activity code is read from the form's client object, not
                        // from the saved copy.
                        comprobante.setCodigoActividadReceptor(receptorFactura.getCodigoActividad());

                    } catch (Exception e) {
                        comprobante.setReceptor(null);
                    }

                    // The document type follows from the receptor: "01" when there is one and "04"
                    // when there is none.
                    if (comprobante.getReceptor() == null) {
                        comprobante.setTipoCom("04");
                    } else {
                        comprobante.setTipoCom("01");
                    }

                    // Only a register whose state is "A" is attached. When the company requires a
                    // register ("S") and none qualifies, the send stops, but a client already
                    // saved above stays saved.
                    CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
                    if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
                        comprobante.setIdCaja(cajaActual.getId());
                    } else {
                        comprobante.setIdCaja(null);
                        if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para las facturas.");
                            return;
                        }
                    }

                    // Company, issuer and branch are sent as objects carrying only their ids.
                    EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                    comprobante.setEmpresa(empresaDto);
                    EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                    emisorDto.setEmpresa(empresaDto);
                    comprobante.setEmisor(emisorDto);
                    ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                    comprobante.setNormativa(resolucionHaciendaDto);
                    SucursalDto sucursalDto = new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
                    sucursalDto.setEmpresa(empresaDto);
                    comprobante.setSucursal(sucursalDto);
                    // The logged-in user's email and name travel with the document.
                    comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
                    comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());

                    //Obtenemos la lista de detalle de comprobante
                    List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                    // getDetalleComprobante must run before setResumenComprobante. It writes the
                    // exempted amount back onto each exonerated row, and the summary reads that
                    // amount to classify the row.
                    comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

                    //Referencia de comprobante
                    comprobante.setTipoDocReferencia(null);
                    comprobante.setNumeroDocReferencia(null);
                    comprobante.setFechaEmisionReferencia(null);
                    comprobante.setCodigoReferencia(null);
                    comprobante.setRazonReferencia(null);

                    //
                    // seccion de establecer el resumen del comprobante
                    //
                    setResumenComprobante(comprobante);

                    // obtenemos total de comprobante
                    BigDecimal total = comprobante.getTotalComprobanteResumen();

                    // ajustar medios de pago al total del comprobante, antes de copiar sus montos

                    ajustarMontosMedios(mediosPago, total);

                    //Sumamos los montos de los medios de pago
                    BigDecimal montoActual = mediosPago.stream()
                            .map(x -> x.getMonto())
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    //Seteamos los montos correspondientes a cada medio de pago
                    for (MedioPagoDto medio : mediosPago) {
                        // The codes map to cash (01), card (02) and transfer (04). This loop
                        // copies an amount whatever the method's active flag.
                        if (medio.getCodigo().equalsIgnoreCase("01")) {
                            comprobante.setMontoEfectivo(medio.getMonto());
                        }
                        if (medio.getCodigo().equalsIgnoreCase("02")) {
                            comprobante.setMontoTarjeta(medio.getMonto());
                        }
                        if (medio.getCodigo().equalsIgnoreCase("04")) {
                            comprobante.setMontoTransferencia(medio.getMonto());
                        }
                    }
                    //si el monto Actual es cero la factura se realizo en efectivo por completo
                    if (montoActual.compareTo(BigDecimal.ZERO) == 0) {
                        // When all methods add up to zero, the whole of montoFactura is booked as
                        // cash. That value is the total last computed by obtenerResumen.
                        comprobante.setMontoEfectivo(montoFactura);
                    }

                    //Seteamos la moneda y tipo de cambio
                    MonedaDto mon = cbxMoneda.getValue();
                    comprobante.setCodigoMonedaResumen(mon.getCodigo());
                    // The rate text has passed the digit check above and is parsed as is into the
                    // document.
                    comprobante.setTipoCambioResumen(new BigDecimal(txtTipoCambio.getText()));

                    // Variables para asignar
                    int cont = 1;
                    // cont numbers the payment slots from 1 to 4, and hayActivo records whether
                    // any method is active.
                    boolean hayActivo = false;

                    for (MedioPagoDto m : mediosPago) {

                        // Only active methods fill the slots, in list order.
                        if (!m.isActivo()) {
                            continue;
                        }

                        hayActivo = true;
                        // Each slot holds the code and the amount with five decimals, e.g.
                        // "01:2825.00000".
                        String valor = m.getCodigo() + ":" + m.getMonto().setScale(5, RoundingMode.HALF_UP);

                        switch (cont) {
                            case 1:
                                comprobante.setMedioPago1(valor);
                                break;
                            case 2:
                                comprobante.setMedioPago2(valor);
                                break;
                            case 3:
                                comprobante.setMedioPago3(valor);
                                break;
                            case 4:
                                comprobante.setMedioPago4(valor);
                                break;
                        }

                        // After the fourth slot the loop stops, so a fifth or later active method
                        // is not sent.
                        if (++cont > 4) {
                            break;
                        }
                    }

                    if (!hayActivo) {
                        // With no active method, the whole total goes into the first slot as cash.
                        comprobante.setMedioPago1("01:" + total.setScale(5, RoundingMode.HALF_UP));
                    }

                    // Seteamos las observaciones en referencia
                    comprobante.setDocumentoReferencia(observacionesFactura);
                    // A new document is marked as not reversed and not a draft.
                    comprobante.setReversadoTotal("N");
                    comprobante.setBorrador("N");  
                    
                    // Sending continues in the waiting view while this screen is replaced below.
                    mostrarComprobanteHilo(comprobante);
                    
                    try {
                        // Loading the FXML again creates a new controller whose initialize resets
                        // every field, which clears the form for the next invoice.
                        FXMLLoader fxmlLoader = new FXMLLoader(
                                getClass().getResource("/solridor/view/FacturacionView.fxml"));
                        AnchorPane ancho = fxmlLoader.load();
                        FacturacionViewController controller = fxmlLoader.getController();
                        
                        controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                        // setAll replaces the main panel's content, so this controller and its
                        // state are no longer shown.
                        GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

                    } catch (IOException ex) {
                        // When the reload fails, the error is only logged and the current screen
                        // stays as it is.
                        Logger.getLogger(FacturacionViewController.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }

                } else {
                    NotificacionHelper.dispararNotificacion(
                            NotificacionType.ERROR,
                            "Debe de ingresar como mínimo un producto o servicio.");
                }
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
            }

        }
    }

    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        // The window of the send button is used as the owner of the error dialog.
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        ReceptorService service
                = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        // On success the stored client, read under the "Receptor" key, is returned. On failure the
        // service message is shown in a modal and null is returned.
        Respuesta respuesta = service.saveReceptor(receptorDto);
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
            return null;
        }

    }

    /**
     * Binds every column to the observable fields of DetalleComprobanteTv. Quantity, discount and
     * line total use EditingCell, and the detail column uses a text cell. Quantity and line total
     * get commit handlers that recompute the row and the totals.
     */
    @SuppressWarnings("unchecked")
    private void crearRelacionDetalle() {
        // Individual columns can only be edited when the table itself is editable.
        tv_detalleComprobante.setEditable(true);

        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCell();
            }
        };

        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString = (dc) -> new EditingCellString();

        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        tbcUnidad.setCellValueFactory(cd -> cd.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        // The detail column has no commit handler. The default commit writes the text into the
        // row's detalle property, which getDetalleComprobante reads when sending.
        tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        tbcDetalle.setEditable(true);
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);

        // Recomputes the whole row from the new quantity. For example, quantity 3 at 1000 gives a
        // total of 3000. A discount of 300 with code 02 gives subtotal 2700, base 2700, tax 351
        // and line total 3051. With code 01 on VAT, the base is 3000, the tax of 390 is assumed,
        // and the line total is 2700.
        tbcCantidad.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                DetalleComprobanteTv detalle = event.getRowValue();
                double cantidad = event.getNewValue().doubleValue();
                detalle.setCantidad(cantidad);

                double precioUnitario = detalle.getPrecioUnitario();
                double montoTotal = round(cantidad * precioUnitario);
                detalle.setMontoTotal(montoTotal);

                // A row without a discount amount is treated as having a zero discount.
                double descuento = detalle.getMontoDescuento() != null ? detalle.getMontoDescuento().doubleValue() : 0.0;
                double subTotal = round(montoTotal - descuento);
                detalle.setSubTotal(subTotal);

                // La base imponible se calcula diferente dependiendo del tipo de descuento
                ProductoServicioDto ps = detalle.getProductoServicioDto();
                // The row's rate may already be lowered by an exoneration, and the tax is computed
                // with that lowered rate.
                double iva = detalle.getIva(); // tarifa expresada como proporcion

                boolean usaMontoTotalComoBaseImponible
                        = "01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento());

                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                BigDecimal baseImponible;
                // Discount codes 01 and 03 on a VAT item (type 01) take the full montoTotal, before
                // the discount, as the base, as applyDiscountLogic does. That tax is booked as
                // assumed by the issuer and the net tax becomes zero.
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // Se calcula la base imponible desde el monto total
                    baseImponible = BigDecimal.valueOf(montoTotal);
                } else {
                    // Se calcula la base imponible desde el subtotal
                    baseImponible = BigDecimal.valueOf(subTotal);
                }
                detalle.setBaseImponible(baseImponible);

                // El monto del impuesto se calcula sobre la base imponible y la tarifá del IVA
                double montoImpuesto = baseImponible
                        .multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                //Cargar los montos correspondientes
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // Assumed tax is kept apart so that obtenerResumen and setResumenComprobante
                    // can subtract it from the tax total.
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // Calcular total línea
                double totalLinea = round(subTotal + detalle.getMontoImpuestoNeto().doubleValue());
                // The line total adds only the net tax, so assumed tax does not reach the
                // customer.
                detalle.setMontoTotalLinea(totalLinea);

                obtenerResumen();
            }

            // Método privado para redondear con 5 decimales y devolver un double
            private double round(double value) {
                // new BigDecimal(double) rounds the exact binary value half-up to five decimals.
                return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        });

        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        // Shares the numeric EditingCell factory.
        tbcDescuento.setCellFactory(cellFactory);
        // The discount column is marked non-editable. Discounts come through
        // onBtnAplicarDescuento, which also sets the discount code.
        tbcDescuento.setEditable(false);
        // Recomputes subtotal, tax and line total from the row's total and the new discount. Total
        // 3000 less 300 gives 2700, tax at 0.13 gives 351, and the line total is 3051. It does not
        // touch base, assumed tax or net tax.
        tbcDescuento.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                (event.getTableView().getItems().get(
                        event.getTablePosition().getRow()))
                        .setMontoDescuento(
                                event.getNewValue()
                                        .doubleValue());

                /*TODO: Recalcular el monto total baso en cantidad  al cambiar el monto*/
                Double total = (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).getMontoTotal();

                Double descuento = (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).getMontoDescuento();

                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).setSubTotal(subTotal);

                //Obetemos el I.V.A por linea
                Double iva = (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).getIva();

                //calculamos el impuesto
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);

                //Calculamos totales
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (event.getTableView().getItems().get(
                        event.getTablePosition().getRow())).setMontoTotalLinea(
                        totalLinea);

                //Proceso para actualizar totales
                obtenerResumen();
            }
        });

        // Subtotal and tax columns only display values; they are never edited directly.
        tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);
        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);

        // Lets the user type a line total and derives the price from it, with the quantity forced
        // to 1 and the discount amount reset to 0. The discount code is kept and still decides how
        // the base is computed.
        tbcTotalLinea.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {

            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                DetalleComprobanteTv detalle = event.getRowValue();

                double nuevoTotalLinea = event.getNewValue().doubleValue();
                // This provisional value is replaced by the recomputed total at the end of the
                // handler.
                detalle.setMontoTotalLinea(nuevoTotalLinea); // Este es el nuevo total de línea

                // SIEMPRE que edits desde la UI, asumimos cantidad 1
                detalle.setCantidad(1.0);

                ProductoServicioDto ps = detalle.getProductoServicioDto();
                // The product's rate in percent is used to split the typed total, while the row's
                // proportional rate is used to compute the tax.
                double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue(); // tarifa en porcentaje
                double iva = detalle.getIva(); // tarifa expresada como proporcion
                double variableImpuesto = 1 + (tarifaImpuesto / 100);

                double subTotal;
                BigDecimal baseImponible;

                // With tax included, the price is the typed total divided by one plus the rate:
                // 1130 at 13% gives 1130 / 1.13 = 1000.
                if ("S".equalsIgnoreCase(ps.getImpuestoIncluido())) {
                    // Impuesto incluido: el precio unitario se obtiene quitando el impuesto del total de línea
                    double precioUnitario = new BigDecimal(nuevoTotalLinea / variableImpuesto)
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setPrecioUnitario(precioUnitario);

                    double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    detalle.setMontoDescuento(0.0);

                    // The discount amount was just set to zero, so the subtotal equals the total.
                    subTotal = montoTotal; // Porque no hay más descuentos

                    baseImponible = BigDecimal.valueOf(subTotal);
                } else {
                    // Impuesto NO incluido, directamente usamos el TotalLinea como PrecioUnitario
                    double precioUnitario = nuevoTotalLinea;

                    // Without tax included, the typed amount becomes the price before tax: 1130 at
                    // 0.13 gives tax 146.9 and a line total of 1276.9.
                    detalle.setPrecioUnitario(precioUnitario);

                    double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    detalle.setMontoDescuento(0.0);
                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setSubTotal(subTotal);

                // La base imponible se calcula diferente dependiendo del tipo de descuento
                boolean usaMontoTotalComoBaseImponible
                        = "01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento());

                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                // For codes 01 and 03 on VAT, the base is always taken out of the typed total:
                // 1130 / 1.13 = 1000, whether or not the price includes tax.
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // Se calcula la base imponible desde el total de línea, quitando el impuesto incluido
                    baseImponible = BigDecimal.valueOf(nuevoTotalLinea)
                            .divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
                }
                detalle.setBaseImponible(baseImponible);

                // El monto del impuesto se calcula sobre la base imponible y la tarifá del IVA
                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                //Cargar los montos correspondientes
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // Assumed tax leaves the net tax at zero, so the line total equals the
                    // subtotal.
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                double totalLinea = BigDecimal.valueOf(subTotal).add(detalle.getMontoImpuestoNeto())
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoTotalLinea(totalLinea);

                //Proceso para actualizar totales
                obtenerResumen();
            }
        });
    }

    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    /**
     * Called on the reloaded controller after a send.
     */
    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Fills the screen from a proforma: its client and one row per proforma line with the
     * proforma's amounts. Lines enter without the CABYS, rate or stock checks of agregarProducto,
     * and without exoneration data.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {
        receptorFactura = proformaDto.getReceptor();
        // A client without an id is shown as "Sin cliente".
        if (receptorFactura.getId() != null) {
            txtReceptor.setText(receptorFactura.getNombre());
        } else {
            txtReceptor.setText("Sin cliente");
        }

        if (!proformaDto.getListaDetalleComprobantes().isEmpty()) {

            for (DetalleComProformaDto det : proformaDto.getListaDetalleComprobantes()) {
                Double cantidad = det.getCantidad().doubleValue();
                Double precioUni = det.getPrecioUnitario().doubleValue();
                Double montoImpuesto;
                // A missing or unreadable tax amount on a line becomes 0.0 instead of stopping the
                // load.
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue();
                } catch (Exception e) {
                    montoImpuesto = 0.0;
                }

                //Procedemos a agregar el registro
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad, det.getProductoServicio().getUnidadMedida(),
                        det.getDetalle(),
                        precioUni, det.getMontoTotal().doubleValue(),
                        det.getMontoDescuento().doubleValue(), det.getSubTotal().doubleValue(),
                        montoImpuesto,
                        det.getMontoTotalLinea().doubleValue(),
                        det.getProductoServicio().getCodigo(),
                        det.getProductoServicio());
                // Type and exempt flag come from the line's product, as in agregarProducto.
                nuevo.setTipo(det.getProductoServicio().getTipo());
                nuevo.setExento(det.getProductoServicio().getExento());
                // The totals are recomputed after each added line, so they are current once the
                // loop ends.
                tv_detalleComprobante.getItems().add(nuevo);
                //Actualizar impuestos, descuentos, etc
                obtenerResumen();

            }

        }
    }

    /**
     * Recomputes the totals shown on screen from every row. A row is classified by its CABYS code
     * as a service or as goods. Non-exempt rows add their total to taxed, exempt rows to exempt,
     * and exempted tax amounts are summed as exonerated. The results go to the labels and to
     * montoFactura.
     */
    private void obtenerResumen() {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0.0;
        Double totalServiciosExentos = 0.0;
        Double totalServiciosExonerado = 0.0;
        Double totalMercanciaGravados = 0.0;
        Double totalMercanciaExentos = 0.0;
        Double totalMercanciaExonerado = 0.0;
        Double totalImpuestosAsumidos = 0.0;
        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;

        //Recalcular el resumen de totales.
        //validar cada tipo de producto o servicio
        for (DetalleComprobanteTv detalle : listaDetalle) {

            // A row whose code is neither a service nor goods still adds its discount and taxes
            // below, but not its sale amount.
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) {

                if (detalle.getExento().equalsIgnoreCase("N")) {
                    totalServiciosGravados += detalle.getMontoTotal();
                }
                if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                        && detalle.getExento().equalsIgnoreCase("S")) {
                    totalServiciosExentos += detalle.getMontoTotal();
                }

                // On this screen the exonerated figure is the sum of exempted tax amounts, not a
                // share of the sale.
                if (detalle.getMontoImpuestoExoneracion() != null
                        && CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    totalMercanciaGravados += detalle.getMontoTotal();
                }
                if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                        && detalle.getExento().equalsIgnoreCase("S")) {
                    totalMercanciaExentos += detalle.getMontoTotal();
                }

                if (detalle.getMontoImpuestoExoneracion() != null
                        && CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    totalMercanciaExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }

            }

            totalDescuentos += detalle.getMontoDescuento().doubleValue();
            // Each running total is rounded to five decimals after every row.
            totalDescuentos = new BigDecimal(totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos += detalle.getMontoImpuesto().doubleValue();
            totalImpuestos = new BigDecimal(totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

            totalImpuestosAsumidos += detalle.getImpuestoAsumidoEmisor().doubleValue();
            totalImpuestosAsumidos = new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        }

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;

        // The on-screen sale total is taxed plus exempt; exonerated is shown separately and is not
        // added.
        totalVenta = totalGravado + totalExento;
        totalVenta = new BigDecimal(totalVenta).setScale(5, RoundingMode.HALF_UP).doubleValue();

        totalVentaNeta = totalVenta - totalDescuentos;
        totalVentaNeta = new BigDecimal(totalVentaNeta).setScale(5, RoundingMode.HALF_UP).doubleValue();

        // Tax assumed by the issuer is removed from the tax total, so it does not reach the
        // document total.
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;

        // Example: one row with total 3000, discount 300 and tax 390 that is fully assumed gives
        // sale 3000, net 2700, tax 0 and document total 2700.
        totalComprobante = totalVentaNeta + totalImpuestos;
        totalComprobante = new BigDecimal(totalComprobante).setScale(5, RoundingMode.HALF_UP).doubleValue();

        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblExonerado.setText(formatter.format(totalExonerado));
        lblTotalcom.setText(formatter.format(totalComprobante));
        lblImpuestosAsumidos.setText(formatter.format(totalImpuestosAsumidos));

        // montoFactura takes the five-decimal total, not the two-decimal text shown in the label.
        montoFactura = new BigDecimal(totalComprobante);

    }

    private void cargarTiposComprobante() {
        List<TipoComprobante> lista = new ArrayList<>();
        // Offers the two document types, invoice "01" and ticket "04", with the invoice
        // preselected.
        TipoComprobante factura = new TipoComprobante("01", "Factura electrónica");
        TipoComprobante tiquete = new TipoComprobante("04", "Tiquete electrónico");
        lista.add(factura);
        lista.add(tiquete);
        ObservableList<TipoComprobante> tiposComprobante = FXCollections.observableArrayList(lista);
        cbxTipoComprobante.setItems(tiposComprobante);
        cbxTipoComprobante.getSelectionModel().selectFirst();

    }

    /**
     * Computes the totals that are sent, which differ from those on screen. An exonerated row
     * splits its total between taxed and exonerated by the ratio of exempted points to the default
     * rate in points, and the sale total includes the exonerated part. Sums build up unrounded and
     * are rounded to five decimals when stored.
     */
    private void setResumenComprobante(ComprobanteElectronicoDto comp) {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0.0;
        Double totalServiciosExentos = 0.0;
        Double totalServiciosExonerado = 0.0;
        Double totalMercanciaGravados = 0.0;
        Double totalMercanciaExentos = 0.0;
        Double totalMercanciaExonerado = 0.0;
        Double totalImpuestosAsumidos = 0.0;
        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;

        //Recalcular el resumen de totales.
        //validar cada tipo de producto o servicio
        for (DetalleComprobanteTv detalle : listaDetalle) {
            // Each row's total is rounded to five decimals before it is classified.
            BigDecimal total = new BigDecimal(detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP);
            // Calcular gravados y exonerados con el monto total
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    // A row with neither an exempted amount nor an exoneration document is fully
                    // taxed.
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalServiciosGravados += total.doubleValue();
                    } else {
                        // For a total of 10000 and 6 points at a default rate of 0.13, the
                        // exonerated share is 6 / 13, so the taxed part is about 5384.62. At 13
                        // points the whole total is exonerated and the taxed part is 0.
                        Double gravadoExo = (1.0 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100))) * total.doubleValue();                        
                        totalServiciosGravados += gravadoExo;
                    }
                } else {
                    totalServiciosExentos += total.doubleValue();
                }

                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getTipoDocumentoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    // The complementary share, e.g. 6 / 13 of 10000, about 4615.38, counts as
                    // exonerated service sales.
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                    totalServiciosExonerado += exonerado;
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) {
                // Goods follow the same split as services.
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalMercanciaGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1.0 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100))) * total.doubleValue();
                        totalMercanciaGravados += gravadoExo;
                    }
                } else {
                    totalMercanciaExentos += total.doubleValue();
                }

                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                    totalMercanciaExonerado += exonerado;
                }
            }

            // Discounts, assumed tax and tax are summed without intermediate rounding here.
            totalDescuentos += detalle.getMontoDescuento();
            totalImpuestosAsumidos += detalle.getImpuestoAsumidoEmisor().doubleValue();
            totalImpuestos += detalle.getMontoImpuesto();

        }

        // Assumed tax is stored before it is subtracted from the tax total below.
        comp.setTotalImpAsumidoEmisor(new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP));
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        // Taxed, exempt and exonerated together give the sale total, e.g. 5384.62 + 4615.38 =
        // 10000.
        totalVenta = totalGravado + totalExento + totalExonerado;
        totalVentaNeta = totalVenta - totalDescuentos;
        totalComprobante = totalVentaNeta + totalImpuestos;

        //Informacion del resumen del comprobante
        comp.setTotalServGravadosResumen(BigDecimal.valueOf(totalServiciosGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExentosResumen(BigDecimal.valueOf(totalServiciosExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExoneradosResumen(BigDecimal.valueOf(totalServiciosExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasGravadasResumen(BigDecimal.valueOf(totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExentasResumen(BigDecimal.valueOf(totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExoneradasResumen(BigDecimal.valueOf(totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalGravadoResumen(BigDecimal.valueOf(totalGravado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExentoResumen(BigDecimal.valueOf(totalExento).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExoneradoResumen(BigDecimal.valueOf(totalExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaResumen(BigDecimal.valueOf(totalVenta).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalDescuentosResumen(BigDecimal.valueOf(totalDescuentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaNetaResumen(BigDecimal.valueOf(totalVentaNeta).setScale(5, RoundingMode.HALF_UP));
        comp.setMontoImpuestoResumen(BigDecimal.valueOf(totalImpuestos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalComprobanteResumen(BigDecimal.valueOf(totalComprobante).setScale(5, RoundingMode.HALF_UP));
        // This screen does not handle other charges or returned VAT, so both are sent as zero.
        comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
        comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO);
    }

    private ProductoServicioDto getProductoServicio(String codigo) {
        // A shared inventory ("S") looks the code up across the whole issuer; otherwise the lookup
        // is limited to the selected branch.
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();

        ProductoServicioDto productoServicioDto;
        ProductoServicioService service
                = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");

        Respuesta respuesta = null;
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }

        // The product is read under the "ProductoServicio" key. Any error answer is reported as
        // not found and returns null.
        if (respuesta.getEstado()) {

            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");

        } else {
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    "No se encontró ningún producto o servicio con el código digitado.");
        }

        return productoServicioDto;
    }

    /**
     * Stores the discount and recomputes the row. The rules match the quantity commit handler and
     * must stay in step with it. Total 5000 with a 500 discount at 0.13 and code 02 gives subtotal
     * 4500, tax 585 and line total 5085. Code 01 on VAT gives base 5000, assumed tax 650, net tax
     * 0 and line total 4500.
     */
    private void applyDiscountLogic(DetalleComprobanteTv det, CodigoDescuentoDto descuento) {
        // The code is kept on the row because later quantity and line-total edits reuse it to
        // choose the base.
        det.setMontoDescuento(descuento.getMonto());
        det.setCodigoDescuento(descuento.getCodigo());

        // El sub total se calcula; resta montoTotal menos el montoDescuento
        double total = det.getMontoTotal();
        // A discount larger than the total gives a negative subtotal, which is not checked here.
        double subTotal = new BigDecimal(total - descuento.getMonto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setSubTotal(subTotal);

        // La base imponible se calcula diferente dependiendo del tipo de descuento
        boolean usaMontoTotalComoBaseImponible
                = "01".equals(descuento.getCodigo())
                || "03".equals(descuento.getCodigo());

        // Tax type "01" on the product marks VAT, the only type for which codes 01 and 03 move the
        // base.
        boolean esIVA = "01".equals(det.getProductoServicioDto().getTipoImpuesto());

        BigDecimal baseImponible = (usaMontoTotalComoBaseImponible && esIVA)
                ? BigDecimal.valueOf(total)
                : BigDecimal.valueOf(subTotal);

        det.setBaseImponible(baseImponible);

        // El monto del impuesto se calcula sobre la base imponible y la tarifá del IVA
        double iva = det.getIva();
        // The row's rate is used, so an exonerated row is taxed at its lowered rate.
        double montoImpuesto = baseImponible
                .multiply(BigDecimal.valueOf(iva))
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        if (usaMontoTotalComoBaseImponible && esIVA) {
            det.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
            det.setMontoImpuestoNeto(BigDecimal.ZERO);
        } else {
            det.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
            det.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
        }

        // montoImpuesto keeps the computed tax even when it is assumed. The totals subtract
        // assumed tax separately.
        det.setMontoImpuesto(montoImpuesto);

        double totalLinea = BigDecimal.valueOf(subTotal)
                .add(det.getMontoImpuestoNeto())
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        det.setMontoTotalLinea(totalLinea);
        obtenerResumen();
    }

    /**
     * Turns each table row into a detail DTO for sending, numbered from 1 in table order. Amounts
     * are rounded to five decimals and quantities to three. Tax fields are filled only for
     * products not flagged exempt. For exonerated rows it also writes the exempted amount back
     * onto the table row, which setResumenComprobante reads afterwards.
     */
    private List<DetalleComElectronicoDto> getDetalleComprobante() {        
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;
            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
            detalle.setNumeroLinea(linea);
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo()); //Tipo de codigo del producto/servicio
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            // A quantity of 2.5 is sent as 2.500.
            detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            // Reads the detail property, which may hold text edited in the table.
            detalle.setDetalle(det.getDetalle().get()); //Detalle de Productoservicio
            //precio unitario sin impuesto, es precio unitario base
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP));
            //monto total sin impuesto
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP));
            // The discount nature is set only when the amount is not exactly zero.
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));
            detalle.setCodigoDescuento(det.getCodigoDescuento());
            if (Double.compare(det.getMontoDescuento(), 0.0) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }
            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
            // Assumed tax, base and net tax are sent from the row as computed by the discount and
            // edit handlers.
            detalle.setImpAsumidoEmisorFabrica(det.getImpuestoAsumidoEmisor().setScale(5, RoundingMode.HALF_UP));
            detalle.setBaseImponible(det.getBaseImponible().setScale(5, RoundingMode.HALF_UP));
            detalle.setImpuestoNeto(det.getMontoImpuestoNeto().setScale(5, RoundingMode.HALF_UP));

            // The exemption check reads the product, not the row's copy of the flag.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));

                // A row counts as exonerated once an exoneration document type is set.
                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    // Only the institution code is sent, extracted from the stored institution
                    // text by FacturacionUtil.
                    detalle.setInstitucionExoneracion(FacturacionUtil.extraerCodigoInstitucion(det.getInstitucionExoneracion()));
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());

                    // The exempted amount is recomputed from the current subtotal, so it follows
                    // any quantity or discount edits made after the exoneration.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.getPorcentajeCompraExoneracion().intValue(),
                            det.getSubTotal()))
                            .setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    // This write-back onto the table row is what setResumenComprobante reads when
                    // it classifies the row as exonerated.
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());

                    //Calcular el impesto a restar igualando montoimpuesto del detalle
                    BigDecimal montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));
                    // Adding the exempted amount restores the tax at the full rate. A subtotal of
                    // 10000 taxed at a lowered 0.09 gives 900; adding a 4% exemption of 400 gives
                    // 1300.
                    detalle.setMontoImpuesto(montoImpuesto);
                }
            }

            // The line total sent is the row's own value, with the net or lowered tax already
            // included.
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            //Agregamos el detalle de comprobante al listado
            listaDetalleComprobante.add(detalle);
        }

        return listaDetalleComprobante;
    }

    /**
     * Returns the percentage of the subtotal rounded to cents, e.g. 4 on 1234.56 gives 49.3824,
     * which becomes 49.38. A null, zero or negative subtotal, or a percentage of zero or less,
     * gives 0.0.
     */
    private Double getMontoExonerado(int porcentajeExoneracion, Double subTotal) {

        if (subTotal == null || subTotal <= 0) {
            return 0.0;
        }

        if (porcentajeExoneracion <= 0) {
            return 0.0;
        }

        double porcentajeDecimal = porcentajeExoneracion / 100.0;
        double monto = subTotal * porcentajeDecimal;

        // Math.round on cents rounds half up for these positive amounts.
        return Math.round(monto * 100.0) / 100.0;
    }

    /**
     * Adds a column built in code with a delete button on every non-empty row. Removing a row
     * refreshes the totals.
     */
    private void addButtonToTable() {
        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn<>("Eliminar");

        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
            @Override
            public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {

                    // Each cell creates its button once and reuses it as the cell is recycled for
                    // other rows.
                    private final JFXButton btn = new JFXButton();

                    {
                        // The icon is sized to 18 by 18 and the button background made transparent
                        // so that only the icon shows.
                        ImageView img = new ImageView(funcionesGenerales.obtenerImagen("delete.png"));
                        img.setFitHeight(18);
                        img.setFitWidth(18);
                        btn.setStyle("-fx-background-color: transparent;");
                        btn.setGraphic(img);
                        btn.setOnAction((event) -> {
                            // The row is read through the cell's current index at click time,
                            // because cells are reused across rows.
                            DetalleComprobanteTv data = getTableView().getItems().get(getIndex());
                            tv_detalleComprobante.getItems().remove(data);
                            // Actualizar la lista resumen el monto general
                            obtenerResumen();

                        });
                    }

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows below the data show no button.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(btn);
                        }
                    }
                };
                cell.setStyle("-fx-alignment: CENTER;");
                return cell;
            }
        };

        colBtn.setCellFactory(cellFactory);

        tv_detalleComprobante.getColumns().add(colBtn);
    }

    /**
     * Makes the active methods add up to the total by moving the whole difference onto the last
     * active one. For example, active amounts 1000 and 1800 against a total of 2825 move 25 onto
     * the last, which becomes 1825; a total of 2700 makes it 1700. Inactive methods are left as
     * they are, and the objects are changed in place.
     */
    public void ajustarMontosMedios(List<MedioPagoDto> mediosPago, BigDecimal totalComprobante) {
        // Lista filtrada de medios activos
        List<MedioPagoDto> activos = new ArrayList<>();
        for (MedioPagoDto m : mediosPago) {
            if (m.isActivo()) {
                activos.add(m);
            }
        }

        // With no active method nothing is adjusted, and the caller then books the whole total as
        // cash.
        if (activos.isEmpty()) {
            return;
        }

        // Sumar los montos activos con 5 decimales y halfUp
        BigDecimal suma = BigDecimal.ZERO;
        for (MedioPagoDto m : activos) {
            // Amounts are summed at five decimals, half up, the same scale as the total, so the
            // equality test is not upset by a different scale.
            suma = suma.add(m.getMonto().setScale(5, RoundingMode.HALF_UP));
        }
        suma = suma.setScale(5, RoundingMode.HALF_UP);
        totalComprobante = totalComprobante.setScale(5, RoundingMode.HALF_UP);

        // compareTo ignores scale, so 2825.00000 and 2825 count as equal.
        if (suma.compareTo(totalComprobante) == 0) {
            // No hay diferencia
            return;
        }

        BigDecimal diferencia = totalComprobante.subtract(suma)
                .setScale(5, RoundingMode.HALF_UP);

        // Ajustar el último medio activo restando o sumando la diferencia
        int lastIndex = activos.size() - 1;
        // Only the last active method absorbs the difference; earlier ones keep the amounts the
        // user entered.
        MedioPagoDto ultimo = activos.get(lastIndex);
        BigDecimal nuevoMonto = ultimo.getMonto().add(diferencia)
                .setScale(5, RoundingMode.HALF_UP);

        ultimo.setMonto(nuevoMonto);
    }

    /**
     * For a product not flagged exempt, the tax-rate catalogue is fetched on each call. The
     * product is valid only when the entry with its rate code, matched case-insensitively, has the
     * same rate. Any failure, including an exception, gives false and the general message.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {

        Boolean isValid;

        if (ps.getExento().equalsIgnoreCase("N")) {
            try {
                List<TarifaImpuestoDto> tarifasImpuesto;
                TarifaImpuestoService tarifaImpuestoService
                        = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");

                // The catalogue is read under the OK status key, and an error answer is treated
                // like an empty catalogue.
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();

                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }
                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream()
                            .filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa()))
                            .findAny()
                            .orElse(null);

                    if (tarifaImpuestoDto != null) {
                        // compareTo ignores scale, so 13 and 13.00 count as the same rate.
                        if (tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }

            } catch (Exception ex) {
                // After this message the general message below is also shown, because isValid is
                // false.
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }
        } else {
            //El producto o servicio es exento, no requiere validar la tarifa
            isValid = true;
        }

        // Each false result, whatever its cause, shows this message before returning.
        if (!isValid) {
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }

        return isValid;
    }

}
