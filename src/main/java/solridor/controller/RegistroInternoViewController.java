/*
 * Builds an internal-register document (type code "04") line by line and sends it. initialize
 * fills the combo boxes from services looked up in AppContext: emisores first, then the selected
 * emisor's branches and activities, then currencies and sale conditions. It also wires the dialog
 * handlers and the exchange-rate input filter. Rows enter the table through product-code lookups
 * that must pass a CABYS and a VAT-tariff check, and every add, edit or removal recomputes the
 * on-screen totals and the shared montoFactura. OnEnviarFactura validates the form and assembles a
 * ComprobanteElectronicoDto from the selections, getDetalleComprobante and setResumenComprobante.
 * It hands that document to a waiting view and reloads a blank copy of this screen.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.CajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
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
import solridor.util.ESTADO;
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
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
 * The fields receptorFactura, mediosPago, observacionesFactura, montoFactura and sucursalPrincipal
 * hold the document being built between handlers. The dialogs and loaders replace them, and
 * OnEnviarFactura reads them all at once when the document is sent.
 */
public class RegistroInternoViewController implements Initializable {
    
    /**
     * Filled in initialize only when the sale-conditions service answers successfully; otherwise
     * it stays null and the combo box stays empty.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    
    /**
     * Set by cargarMonedas; it stays null when the currency service fails, and OnEnviarFactura
     * then has no currency to read from cbxMoneda.
     */
    ObservableList<MonedaDto> monedasLista;
    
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
        
    /**
     * All four are images used as click targets, btnBuscarCliente included; initialize attaches
     * their mouse handlers.
     */
    @FXML
    ImageView imgEditarPlazoCredito,
            imgEditarMedioPago,
            imgEditarEmisor,
            btnBuscarCliente;
    
    /**
     * txtPlazoCredito, txtReceptor and txtMedioPago show values chosen in dialogs. The lbl* labels
     * are written only by obtenerResumen. OnEnviarFactura reads txtPlazoCredito's text back as the
     * credit term.
     */
    @FXML
    Label txtPlazoCredito,
            txtReceptor,
            txtMedioPago,
            lblTotalcom,
            lblImpuestos,
            lblExonerado,
            lblDescuentos,
            lblSubTotal;
    
    /**
     * agregarProducto parses txtCantidad and txtMinutos as numbers. txtTipoCambio is limited by
     * the listener set in initialize and parsed into a BigDecimal on send.
     */
    @FXML
    TextField txtCodigoPS,
            txtCantidad,
            txtMinutos,
            txtTipoCambio;
    
    /**
     * Starts as an empty receptor and is replaced by the client dialogs or by cargarProforma.
     * OnEnviarFactura saves it first when its id is 0.
     */
    ReceptorDto 
            receptorFactura = 
                    new ReceptorDto();
    
    /**
     * Replaced in initialize by llenarMedioPagos and again each time the payment dialog closes.
     * Only entries with isActivo true fill the payment-method slots on send, but every entry's
     * amount counts toward the cash, card and transfer amounts.
     */
    List<MedioPagoDto> mediosPago = 
            new ArrayList<>();
    
    ObservableList<SucursalEmisorDto> sucursalLista;
    
    /**
     * The product most recently found by a lookup or the search dialog. agregarProducto reads this
     * field instead of taking a parameter, so callers must set it right before calling.
     */
    ProductoServicioDto productoServicioAgregar = 
            new ProductoServicioDto();
    
    ObservableList<EmisorDto> emisoresLista;
    
    ObservableList<ActividadEmisorDto> actividadesLista;
    
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    
    /**
     * Two fixed decimals with grouping, so 1234.5 is shown as "1,234.50", with separators from the
     * default locale.
     */
    DecimalFormat formatter = 
            new DecimalFormat("#,##0.00");
    
    /**
     * Each row holds one document line. Both summary methods and getDetalleComprobante iterate
     * these items in table order.
     */
    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo,
            tbcDetalle,
            tbcDetalleColaborador;
    
    @FXML
    private TableColumn<DetalleComprobanteTv,Number> tbcCantidad,
            tbcPrecioUnidad,
            tbcTotal,
            tbcDescuento,
            tbcSubTotal,
            tbcImpuesto,
            tbcTotalLinea;
    
    /**
     * Written from outside through setTipoComprobanteGlobal; OnEnviarFactura passes the sent
     * document's type to the freshly loaded screen this way.
     */
    String tipoComprobanteGlobal = 
            null;
    
    FuncionesGenerales funcionesGenerales = 
            new FuncionesGenerales();
    
    /**
     * The branch whose activity code cargarActividadesEmisor falls back on when the emisor lists
     * no activities. cargarSucursales resets it to the first branch. initialize overrides it with
     * the branch from GlobalApp, or with null when that id is not in the list.
     */
    SucursalEmisorDto sucursalPrincipal = 
            new SucursalEmisorDto();
    
    /**
     * Text returned by the observations dialog; it travels in the document as documentoReferencia.
     */
    String observacionesFactura = 
            null;
    
    /**
     * Set to the document total at the end of every obtenerResumen call. The payment dialog
     * receives it, and it becomes the cash amount when no payment amounts were entered.
     */
    BigDecimal montoFactura = 
            BigDecimal.ZERO;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {        
        // The table columns are bound before anything can add rows; cargarProforma may fill the
        // table right after this controller loads.
        crearRelacionDetalle();
        // Emisores must load first, because the branch and activity lookups below read the
        // selected emisor.
        cargarEmisores();
        if (GlobalApp.idEmisor != null) {
            // An idEmisor that is not in the list keeps the first emisor, set by selectFirst.
            EmisorDto emi = cbxEmisor.getItems().
                    stream().filter(c -> GlobalApp.idEmisor.equals(c.getId())).
                    findAny().orElse(cbxEmisor.getSelectionModel().getSelectedItem());
            cbxEmisor.getSelectionModel().
                    select(emi);
        } 
        // This needs a selected emisor. If the emisor list failed to load, getSelectedItem is null
        // here.
        cargarSucursales(cbxEmisor.getSelectionModel().
                getSelectedItem().getId());
        // When the app has a preferred branch, it replaces the first branch that cargarSucursales
        // chose. An id missing from the list sets sucursalPrincipal to null.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().
                    stream().filter(c -> GlobalApp.idSucursal.equals(c.getId())).
                    findAny().orElse(null);
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().
                    select(suc);
        }      
        // Activities load after the branch choice because, for an emisor without its own
        // activities, the fallback uses sucursalPrincipal's activity code.
        cargarActividadesEmisor(cbxEmisor.getSelectionModel().
                getSelectedItem());
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        // The click handlers below capture this local instance; the field funcionesGenerales
        // serves the other methods.
        mediosPago = funGenerales.llenarMedioPagos();
        
        cargarMonedas();
        
        imgEditarPlazoCredito.setOnMouseClicked((event) -> {
            // The dialog gets the current text and its result replaces the label, which is sent as
            // the credit term.
            txtPlazoCredito.setText(funGenerales.MostrarInputModal(txtPlazoCredito.getText(), "Plazo del crédito"));
        });
        
        imgEditarMedioPago.setOnMouseClicked((event) -> {
            // The dialog gets the current list and the invoice total, so obtenerResumen must have
            // run for the total to be current. The label then lists the active methods'
            // descriptions, each prefixed by " - ": two active methods A and B read " - A - B".
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago,montoFactura);
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo() == true) {
                    medios += " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });
        
        imgEditarEmisor.setOnMouseClicked((event) -> {
            // Opens the client view for the current receptor of the selected emisor with the flag
            // false. The label falls back to "Sin cliente" whenever the returned receptor has no
            // id.
            receptorFactura = 
                    funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().
                    getSelectedItem().getId(), receptorFactura,false);    
            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });
        
        btnBuscarCliente.setOnMouseClicked((event) -> {
            // The search result goes straight into the client view, this time with the flag true,
            // and whatever that view returns becomes the receptor.
            receptorFactura = funGenerales.mostrarBusquedaClientes(cbxEmisor.getSelectionModel().
                    getSelectedItem().getId());  
            receptorFactura = funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().
                    getSelectedItem().getId(), receptorFactura,true);  
            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });
        
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        // The picker starts at today's date in the system zone; OnEnviarFactura adds the current
        // time of day when it sends.
        dpFechaEmision.setValue(localDate);
        
        CondicionVentaService condicionVentaService = (CondicionVentaService) AppContext.getInstance().get("CondicionVentaService");   
        Respuesta respuesta = condicionVentaService.getCondicionesVenta();
        if (respuesta.getEstado()) {
            condicionesVentaLista = FXCollections.observableArrayList((List<CondicionVentaDto>) respuesta.getResultado("Condiciones"));
            cbxCondicionVenta.setItems(condicionesVentaLista);
            cbxCondicionVenta.getSelectionModel().
                    selectFirst();
        }
        
        // Allows up to four integer digits and an optional dot with up to two decimals. "1234.56"
        // and "" pass, while typing a fifth integer digit or a third decimal puts the old text
        // back.
        txtTipoCambio.textProperty().
                addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                            txtTipoCambio.setText(oldValue);
                        }
                    }
                });
        
        // Runs after the FXML columns are set up, so the collaborator button column is appended as
        // the last column.
        addButtonToTable();
    }
    
    /**
     * Loads the company's emisores and selects the first. When the service fails, the list stays
     * null, nothing is selected, and the callers in initialize that dereference the selection
     * fail.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }
    
    /**
     * Fills the activity box from the emisor's own activities or, when it has none, builds one
     * activity from sucursalPrincipal's activity code through ActividadService. That fallback
     * needs sucursalPrincipal to be non-null.
     */
    private void cargarActividadesEmisor(EmisorDto emisor) {
        actividadesLista = FXCollections.observableArrayList();
        // The old items are cleared before the lookup, so a failed lookup leaves the box empty
        // instead of showing the previous emisor's activities.
        cbxActividad.getItems().clear();
        
        if (emisor.getActividadesEconomicas() == null || emisor.getActividadesEconomicas().isEmpty()) {
            ActividadService actividadService = (ActividadService) AppContext.getInstance().get("ActividadService");   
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
        } else {
            actividadesLista = FXCollections.observableArrayList(emisor.getActividadesEconomicas());
            cbxActividad.setItems(actividadesLista);
            
            // Selects the activity whose principal flag is "S", ignoring case. When none is
            // flagged the selection is set to null. The check calls getPrincipal on every
            // activity, so a null flag throws.
            ActividadEmisorDto act = cbxActividad.getItems().
                    stream().filter(c -> c.getPrincipal().
                            equalsIgnoreCase("S")).
                    findAny().orElse(null);
            cbxActividad.getSelectionModel().
                    select(act);
        }
    }
    
    /**
     * Runs when the emisor selection changes and is skipped while it is empty. Branches reload
     * before activities because cargarSucursales resets sucursalPrincipal, which the activity
     * fallback then reads.
     */
    @FXML
    private void onCbxEmisorChanged() {
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            cargarSucursales(cbxEmisor.getSelectionModel().
                    getSelectedItem().getId());  
            cargarActividadesEmisor(cbxEmisor.getSelectionModel().
                    getSelectedItem());
        }
    };
    
    /**
     * Clears the branch box before checking the answer. A failed query leaves the box empty and
     * sucursalPrincipal unchanged.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().
                clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            // The first branch becomes the principal one, and it is also what a fresh emisor
            // selection starts with. An emisor without branches leaves none.
            sucursalPrincipal = sucursalLista.isEmpty() ? null : sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }
    
    /**
     * Loads the currencies and selects the first, which becomes the summary currency on send
     * unless the user changes it.
     */
    private void cargarMonedas() { 
        MonedaService monedaService = (MonedaService) AppContext.getInstance().get("MonedaService");   
        Respuesta respuesta = monedaService.getMonedas();
        if (respuesta.getEstado()) {
            monedasLista = FXCollections.observableArrayList((List<MonedaDto>) respuesta.getResultado("Moneda"));
            cbxMoneda.setItems(monedasLista);
            cbxMoneda.getSelectionModel().selectFirst();
        }
    }
    
    /**
     * Treats impuesto as a percentage of the price: precio 1000 with impuesto 13 gives 130.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;
        return monto;
    }
    
    /**
     * Enter in the code field adds the product directly. Unlike the buttons, an empty code is not
     * checked first; a missed lookup only produces the service's not-found notification.
     */
    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }
    
    @FXML
    private void onBtnAgregarProducto() {
        // The lookup runs before the emptiness check. For an empty code the info dialog is shown
        // whatever the lookup returned.
        productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());
        if (!txtCodigoPS.getText().isEmpty())   {
            if (productoServicioAgregar != null) {
                agregarProducto();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }
    
    /**
     * A product is added only after the CABYS dialog returns true and its VAT tariff matches the
     * catalog. The new row starts with no discount, so its subtotal equals price times quantity.
     */
    private void agregarProducto() {
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            if (isProductoServicioValidoIVA(productoServicioAgregar)) {
                // An empty field counts as 0; any other text must be a number, or Double.valueOf
                // throws. Minutes are added as fractions of an hour, so cantidad 1 and minutos 30
                // give 1.5.
                Double cantidad = txtCantidad.getText().isEmpty() ? 0.0 : Double.valueOf(txtCantidad.getText());
                Double minutos = txtMinutos.getText().isEmpty() ? 0.0 : Double.valueOf(txtMinutos.getText());
                minutos = minutos / 60;
                cantidad = cantidad + minutos;
                Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
                // The tax comes from the product's stored tax per unit rather than from a rate.
                // Price 1000, tax per unit 130 and quantity 1.5 give a total of 1500, tax 195 and
                // a line total of 1695.
                Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
                Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;  
                // The values passed are quantity, unit, description, unit price, total, a zero
                // discount, a subtotal equal to the total, tax and line total, followed by the
                // code and the product.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(cantidad, 
                        productoServicioAgregar.getUnidadMedida(), 
                        productoServicioAgregar.getDescripcion(), 
                        precioUni, 
                        (precioUni * cantidad), 
                        0.0,
                        (precioUni * cantidad), 
                        montoImpuesto, 
                        precioConImpuesto,
                        productoServicioAgregar.getCodigo(),
                        productoServicioAgregar);
                // Tipo ("S" service or "P" product) and exento ("S" or "N") decide which summary
                // bucket the row falls into, and exento also decides whether it can be exonerated.
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                // Totals are recomputed after each addition so the labels and montoFactura match
                // the table.
                obtenerResumen();
            }

        } else {
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }
    
    @FXML
    private void onBtnEliminarLinea() {
        // With no row selected the selected item is null and nothing is removed, but the totals
        // are recomputed anyway.
        tv_detalleComprobante.getItems().
                remove(tv_detalleComprobante.getSelectionModel().selectedItemProperty().get());
        obtenerResumen();
    }
    
    @FXML
    private void onBtnObservacion() {
        // The dialog receives the previous observations so it can edit them; its result replaces
        // them.
        observacionesFactura = 
                funcionesGenerales.mostrarModalObsFacturacion(observacionesFactura);
    }
    
    /**
     * Same flow as onBtnAgregarProducto, but the code must be non-empty before any lookup runs.
     */
    @FXML
    private void onBtnBuscarPS() {
        if (!txtCodigoPS.getText().isEmpty()) {
            productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());
            if (productoServicioAgregar != null) {
                agregarProducto();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    };
    
    @FXML
    private void onBtnFiltrar() {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // The search dialog is scoped by emisor, selected branch and the shared-inventory flag, so
        // a branch must be selected. A null result adds nothing.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(), emisorDto.getInventarioCompartido());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }
    
    @FXML
    private void onBtnExonerarLinea() {
        // Only a selected row whose exento is "N" can be exonerated. Exempt rows and an empty
        // selection each get their own info dialog.
        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            if (tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.
                    equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }          
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }
        
    }
    
    /**
     * Opens the exoneration dialog as an undecorated application-modal window, prefilled with the
     * row's current exoneration data. showAndWait blocks until it closes. Only when the dialog
     * sets modifico does the row take the new data and get its tax recomputed.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(RegistroInternoViewController.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        // The controller comes from the same loader, so it exists only after load has run.
        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();
        exoneracionViewController.cargarExoneracion(detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),detalleTv.getPorcentajeCompraExoneracion());
        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (exoneracionViewController.modifico) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
            // The exonerated amount is computed from the subtotal, not from the current iva.
            // Applying the dialog again therefore starts from the original rate.
            detalleTv.setMontoImpuestoExoneracion(
                    new BigDecimal(
                            getMontoExonerado(detalleTv.ivaDefecto,
                            exoneracionViewController.porcentajeCompraExoneracion,
                            detalleTv.getSubTotal()).doubleValue()
                    ).setScale(5, RoundingMode.HALF_UP)
            );
            // The net tax is the row's current tax minus the exonerated amount. On a first
            // application with subtotal 1000, rate 0.13 and porcentaje 10, that is 130 - 100 = 30.
            double impuestoNeto = detalleTv.getMontoImpuesto()
                    - detalleTv.getMontoImpuestoExoneracion().doubleValue();
            detalleTv.setMontoImpuestoNeto(
                    new BigDecimal(impuestoNeto)
            );
            // The rate drops by the exonerated points: 0.13 with porcentaje 10 becomes 0.03.
            // refrescarDetalle then recomputes tax 30 and line total 1030 for subtotal 1000.
            detalleTv.setIva(
                    calcularNuevoImpuesto(detalleTv.getIvaDefecto(),exoneracionViewController.porcentajeCompraExoneracion)
            );
            refrescarDetalle(detalleTv);
            obtenerResumen();
        }
    }
    
    /**
     * Works with the rate as a fraction and the percentage as points: 0.13 and 13 give 0.0. A null
     * porcentaje throws when it is unboxed, and the catch then returns 0.0.
     */
    private Double calcularNuevoImpuesto(Double impuestoActual, Integer porcentaje) {
        Double impuestoNuevo;
        try {
            impuestoNuevo = ((impuestoActual * 100) - porcentaje) / 100;
        } catch (Exception ex) {
            impuestoNuevo = 0.0;
        }       
        return impuestoNuevo;
    }
    
    /**
     * Recomputes only the tax and the line total from the row's subtotal and rate, each rounded to
     * five decimals HALF_UP. Quantity, total and discount are left as they are.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        Double montoImpuesto = new BigDecimal(subTotal * iva).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }
    
    /**
     * Makes the notifications box visible, adds a waiting view to it and hands the document to
     * that view's controller through enviarRegistroInterno. It returns false only when the view's
     * FXML cannot be loaded.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {

        try {
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarRegistroInterno();
            return true;
        } catch (IOException ex) {
            return false;
        }

    }
    
    @FXML
    private void OnEnviarFactura() {
        // The listener lets the exchange rate be cleared to "" or ".", which is no number.
        if (!txtTipoCambio.getText().matches(".*\\d.*")) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de ingresar el tipo de cambio.");
            return;
        }
        // A branch must be selected here; an empty branch box makes getSelectedItem return null
        // and this call throw.
        String codigoActividad = cbxSucursal.getSelectionModel().
                getSelectedItem().getCodigoActividad();
        if (codigoActividad != null) {
            if (!tv_detalleComprobante.getItems().isEmpty()) {
                ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
                comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
                // With no activity selected, the emisor activity code is simply left unset and
                // sending continues.
                try {
                    comprobante.setCodigoActividadEmisor(cbxActividad.getSelectionModel().
                            getSelectedItem().getCodigo());
                } catch (Exception e) {
                    
                }
                comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));
                // The document type is always code "04" on this screen.
                TipoComprobante tipoComprobante = new TipoComprobante("04","");
                comprobante.setTipoCom(tipoComprobante.getCodigo());
                comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().
                        getSelectedItem().getCodigo());
                comprobante.setPlazoCredito(txtPlazoCredito.getText());
                try {
                    // A receptor with id 0 is saved as new under the selected emisor and the
                    // company, and the saved copy is attached; a failed save attaches none. A
                    // receptor with no id makes the comparison throw when it unboxes, so the catch
                    // sends the document without a receptor.
                    if (receptorFactura.getId() == 0) {
                        receptorFactura.setId(null);
                        receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().
                                getSelectedItem().getId()));
                        receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                        ReceptorDto creado = guardarReceptorService(receptorFactura);                        
                        if (creado != null) {
                            comprobante.setReceptor(creado);
                        }
                    } else {
                        comprobante.setReceptor(receptorFactura);
                    }
                } catch (Exception e) {
                    comprobante.setReceptor(null);
                }
                
                // The last cash register is attached only when its state is "A". Otherwise the
                // document goes without one, unless the company's reqCaja is "S", in which case
                // sending stops with a warning.
                CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
                if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
                    comprobante.setIdCaja(cajaActual.getId());
                } else {
                    comprobante.setIdCaja(null);
                    if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                        NotificacionHelper.dispararNotificacion(
                                NotificacionType.WARNING,
                                "No existe ninguna caja abierta para las facturas."
                        );
                        return;
                    }
                }
                EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                comprobante.setEmpresa(empresaDto);
                EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().
                        getSelectedItem().getId());
                emisorDto.setEmpresa(empresaDto);
                comprobante.setEmisor(emisorDto);
                // The regulation reference is fixed to id 1.
                ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                comprobante.setNormativa(resolucionHaciendaDto);
                SucursalDto sucursalDto = new SucursalDto(cbxSucursal.getSelectionModel().
                        getSelectedItem().getId());
                sucursalDto.setEmpresa(empresaDto);
                comprobante.setSucursal(sucursalDto);
                List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                comprobante.setListaDetalleComprobantes(listaDetalleComprobante);
                comprobante.setTipoDocReferencia(null);
                comprobante.setNumeroDocReferencia(null);
                comprobante.setFechaEmisionReferencia(null);
                comprobante.setCodigoReferencia(null);
                comprobante.setRazonReferencia(null);
                // The first four active methods, in list order, fill slots 1 to 4, and any further
                // active ones are not stored. With active codes "01" and "04", slot 1 gets "01"
                // and slot 2 gets "04".
                int cont = 1;
                for (MedioPagoDto m : mediosPago) {
                    if (m.isActivo() == true) {
                        if (cont == 1) {
                            comprobante.setMedioPago1(m.getCodigo());
                        }
                        if (cont == 2) {
                            comprobante.setMedioPago2(m.getCodigo());
                        }
                        if (cont == 3) {
                            comprobante.setMedioPago3(m.getCodigo());
                        }
                        if (cont == 4) {
                            comprobante.setMedioPago4(m.getCodigo());
                        }
                        cont++;
                    }
                }
                // The sum covers every entry's amount, active or not. Codes "01", "02" and "04"
                // then set the cash, card and transfer amounts. When all amounts add up to zero,
                // the whole montoFactura is recorded as cash.
                BigDecimal montoActual = mediosPago.stream().map(x -> x.getMonto()).reduce(BigDecimal.ZERO, BigDecimal::add);
                for (MedioPagoDto medio : mediosPago) {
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
                if (montoActual.compareTo(BigDecimal.ZERO) == 0) {
                    comprobante.setMontoEfectivo(montoFactura);
                }
                MonedaDto mon = cbxMoneda.getValue();
                comprobante.setCodigoMonedaResumen(mon.getCodigo());
                // The text comes from the field filtered in initialize, and the check at the top
                // makes sure it holds a digit.
                comprobante.setTipoCambioResumen(new BigDecimal(txtTipoCambio.getText()));
                comprobante.setTotalImpAsumidoEmisor(BigDecimal.ZERO);
                setResumenComprobante(comprobante);
                comprobante.setDocumentoReferencia(observacionesFactura);
                comprobante.setReversadoTotal("N");
                // Sent as a draft ("S") and not reversed ("N").
                comprobante.setBorrador("S");
                comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
                comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
                // The waiting view carries on with the document; the form is replaced right after.
                mostrarComprobanteHilo(comprobante);
                try {
                    // Reloads this same FXML into the main panel, so a blank form replaces the one
                    // just sent. The new controller learns the document type that was sent.
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/RegistroInternoView.fxml"));
                    AnchorPane ancho = fxmlLoader.load();
                    RegistroInternoViewController controller = fxmlLoader.getController();
                    controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                    GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
                } catch (IOException ex) {
                    Logger.getLogger(RegistroInternoViewController.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            } else {
                NotificacionHelper.dispararNotificacion(
                        NotificacionType.ERROR,
                        "Debe de ingresar como mínimo un producto o servicio."
                );
            }
        } else {
            NotificacionHelper.dispararNotificacion(
                    NotificacionType.ERROR,
                    "La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar."
            );
        }
    }
    
    /**
     * Saves the receptor through ReceptorService and returns the saved copy. On failure it shows
     * an error dialog owned by this window and returns null.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        ReceptorService service = (ReceptorService) AppContext.getInstance().
                get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto); 
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR,
                    "Guardar Receptor",
                    stage,
                    respuesta.getMensaje());
            return null;
        }
    }
    
    /**
     * Binds each column to a property of the row. Description cells edit as text, while quantity,
     * discount and line-total cells use the numeric editing cell. Every numeric commit recomputes
     * the chain total, subtotal, tax and line total, each rounded to five decimals, and then the
     * summary.
     */
    private void crearRelacionDetalle() {
        tv_detalleComprobante.setEditable(true);
        Callback<TableColumn<DetalleComprobanteTv, Number>, 
            TableCell<DetalleComprobanteTv, Number>> cellFactory = (
                TableColumn<DetalleComprobanteTv, Number> p) -> {
                    return new EditingCellColInterno();};
                    
        Callback<TableColumn<DetalleComprobanteTv, String>, 
            TableCell<DetalleComprobanteTv, String>> cellFactoryString = (
                TableColumn<DetalleComprobanteTv, String> p) -> {
                    return new EditingCellColInternoString();};
        
        tbcCodigo.setCellValueFactory((cd) -> cd.getValue().codigoProducto);
        
        tbcDetalleColaborador.setCellValueFactory((cd) -> cd.getValue().detalleColaborador);
        
        tbcDetalle.setCellValueFactory((cd) -> cd.getValue().detalle);
        tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        tbcDetalle.setEditable(true);
        
                
        tbcCantidad.setCellValueFactory((cd) -> cd.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);
        tbcCantidad.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>(){
                @Override
                public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t){
                    // The committed row is looked up by its position in the items list each time
                    // it is needed.
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setCantidad(t.getNewValue().doubleValue());
                    // Quantity 2, price 1000, discount 100 and rate 0.13 give total 2000, subtotal
                    // 1900, tax 247 and line total 2147.
                    Double cantidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getCantidad();
                    Double precioUnidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getPrecioUnitario();
                    Double total = new BigDecimal(cantidad * precioUnidad).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotal(total);
                    Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();
                    Double subTotal = new BigDecimal(total - descuento).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setSubTotal(subTotal);
                    Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();
                    Double montoImpuesto = new BigDecimal(subTotal * iva).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoImpuesto(montoImpuesto);
                    Double totalLinea = new BigDecimal(montoImpuesto + subTotal).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotalLinea(totalLinea);
                    obtenerResumen();
                }
            }
        );
        
        tbcPrecioUnidad.setCellValueFactory((cd) -> cd.getValue().precioUnitario);
        
        tbcTotal.setCellValueFactory((cd) -> cd.getValue().montoTotal);
        
        tbcDescuento.setCellValueFactory((cd) -> cd.getValue().montoDescuento);
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(true);
        tbcDescuento.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>(){
                @Override
                public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t){
                    // The discount commit keeps the row's total and recomputes from the subtotal
                    // down: total 2000 with discount 250 at 0.13 gives 1750, tax 227.5 and line
                    // total 1977.5.
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoDescuento(t.getNewValue().doubleValue());
                    Double total = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoTotal();
                    Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();
                    Double subTotal = new BigDecimal(total - descuento).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setSubTotal(subTotal);
                    Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();
                    Double montoImpuesto = new BigDecimal(subTotal * iva).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoImpuesto(montoImpuesto);
                    Double totalLinea = new BigDecimal(montoImpuesto + subTotal).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotalLinea(totalLinea);
                    obtenerResumen();
                }
            }
        );
        
        tbcSubTotal.setCellValueFactory((cd) -> cd.getValue().subTotal);
        
        tbcImpuesto.setCellValueFactory((cd) -> cd.getValue().montoImpuesto);
        
        tbcTotalLinea.setCellValueFactory((cd) -> cd.getValue().montoTotalLinea);
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);
        tbcTotalLinea.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>(){
                @Override
                public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t){
                    // The entered amount becomes the price of quantity 1 with no discount, and the
                    // line total is then recomputed from it. A price that already includes tax is
                    // reduced to its pre-tax value first.
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotalLinea(t.getNewValue().doubleValue());
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setCantidad(1.0);
                    
                    // Entering 1130 with the tax included at tarifa 13 gives price 1130 / 1.13 =
                    // 1000, tax 130 at rate 0.13 and line total 1130 again. Without tax included,
                    // entering 1000 gives line total 1130.
                    if (t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).getProductoServicioDto().getImpuestoIncluido().
                            equalsIgnoreCase("S")) {
                        double tarifaImpuesto = t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).getProductoServicioDto().getTarifaImpuesto().
                            doubleValue();
                        // Turns a percentage tarifa into a divisor: 13 gives 1.13.
                        double variableImpuesto = tarifaImpuesto / 100 + 1;
                        double precioSinImpuesto = new BigDecimal(t.getNewValue().doubleValue() / variableImpuesto).
                                setScale(5, RoundingMode.HALF_UP).
                                doubleValue();
                        t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setPrecioUnitario(precioSinImpuesto);
                    } else {
                        t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setPrecioUnitario(t.getNewValue().doubleValue());
                    }
                   
                    Double cantidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getCantidad();
                    Double precioUnidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getPrecioUnitario();
                    Double total = new BigDecimal(cantidad * precioUnidad).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotal(total);
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoDescuento(0.0);
                    Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();
                    Double subTotal = new BigDecimal(total - descuento).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setSubTotal(subTotal);
                    Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();
                    Double montoImpuesto = new BigDecimal(subTotal * iva).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoImpuesto(montoImpuesto);
                    Double totalLinea = new BigDecimal(montoImpuesto + subTotal).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    t.getTableView().getItems().
                            get(t.getTablePosition().getRow()).
                            setMontoTotalLinea(totalLinea);
                    obtenerResumen();
                }
            }
        );
    }
    
    /**
     * Returns whatever setTipoComprobanteGlobal last stored, or null.
     */
    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }
    
    /**
     * Fills the receptor and the rows from a proforma, copying the stored amounts as they are.
     * Unlike agregarProducto, no CABYS or VAT check runs here. Rows are appended to any already in
     * the table.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {
        receptorFactura = proformaDto.getReceptor();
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
                // A proforma line with no tax amount throws on doubleValue, and the catch turns it
                // into 0.
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue();
                } catch (Exception e) {
                    montoImpuesto = 0.0;
                }
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(cantidad, 
                        det.getProductoServicio().getUnidadMedida(), 
                        det.getDetalle(), 
                        precioUni, 
                        det.getMontoTotal().doubleValue(),
                        det.getMontoDescuento().doubleValue(),
                        det.getSubTotal().doubleValue(), 
                        montoImpuesto, 
                        det.getMontoTotalLinea().doubleValue(),
                        det.getProductoServicio().getCodigo(),
                        det.getProductoServicio());
                nuevo.setTipo(det.getProductoServicio().getTipo());
                nuevo.setExento(det.getProductoServicio().getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                // The summary is recomputed after each row, so the last call reflects the whole
                // proforma.
                obtenerResumen();
            }
        }
    }   
    
    /**
     * Computes the on-screen totals. Sale is the gravado plus exento row totals before discounts,
     * net is sale minus discounts, and the total adds the row taxes. A service of 1000 with
     * discount 100 and tax 117, plus an exempt product of 500, give sale 1500, net 1400 and total
     * 1517.
     */
    private void obtenerResumen() {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        //Total Servicio Gravado
        Double totalServiciosGravados = 0.0;
        //Total Servicio Excento
        Double totalServiciosExentos = 0.0;
        //Total Servicio Exonerado
        Double totalServiciosExonerado = 0.0;
        //Total Mercancia Gravado
        Double totalMercanciaGravados = 0.0;
        //Total Mercancia Excento
        Double totalMercanciaExentos = 0.0;
        //Total Mercancia Exonerado
        Double totalMercanciaExonerado = 0.0;
        //Total Gravado
        Double totalGravado = 0.0;
        //Total Excento
        Double totalExento = 0.0;
        //Total Exonerado
        Double totalExonerado = 0.0;
        //Total Venta
        Double totalVenta = 0.0;
        //Total Descuentos
        Double totalDescuentos = 0.0;
        //Total Venta Neta
        Double totalVentaNeta = 0.0;
        //Total Impuestos
        Double totalImpuestos = 0.0;
        //Total Comprobante
        Double totalComprobante = 0.0;
        
        for (DetalleComprobanteTv detalle : listaDetalle){
            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")){
                totalServiciosGravados += detalle.getMontoTotal();
                
            }
            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S")){
                totalServiciosExentos += detalle.getMontoTotal();
            }
            // Exonerated amounts are added to their own total but take nothing out of gravado. A
            // row whose tipo is neither "S" nor "P" adds only to discounts and taxes.
            if (detalle.getMontoImpuestoExoneracion()!= null && 
                    detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")){
                totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
            }
            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")){
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S")){
                totalMercanciaExentos += detalle.getMontoTotal();
            }
            if (detalle.getMontoImpuestoExoneracion()!= null && 
                    detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")){
                totalMercanciaExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
            }
            // The discount and tax totals are rounded to five decimals after every row.
            totalDescuentos = new BigDecimal(
                    totalDescuentos + detalle.getMontoDescuento().doubleValue()
            ).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos = new BigDecimal(
                        totalImpuestos + detalle.getMontoImpuesto().doubleValue()
                ).setScale(5, RoundingMode.HALF_UP).doubleValue();
           
        }
        
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        totalVenta = new BigDecimal(totalGravado + totalExento).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblExonerado.setText(formatter.format(totalExonerado));
        lblTotalcom.setText(formatter.format(totalComprobante));
        // Written last, so montoFactura always matches the total in lblTotalcom.
        montoFactura = new BigDecimal(totalComprobante);
    }
    
    /**
     * Computes the same buckets as obtenerResumen for the document itself. Here, though, an
     * exonerated row's total is split between gravado and exonerado, and sale is gravado plus
     * exento plus exonerado.
     */
    private void setResumenComprobante(ComprobanteElectronicoDto comp) {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        //Total Servicio Gravado
        Double totalServiciosGravados = 0.0;
        //Total Servicio Excento
        Double totalServiciosExentos = 0.0;
        //Total Servicio Exonerado
        Double totalServiciosExonerado = 0.0;
        //Total Mercancia Gravado
        Double totalMercanciaGravados = 0.0;
        //Total Mercancia Excento
        Double totalMercanciaExentos = 0.0;
        //Total Mercancia Exonerado
        Double totalMercanciaExonerado = 0.0;
        //Total Gravado
        Double totalGravado = 0.0;
        //Total Excento
        Double totalExento = 0.0;
        //Total Exonerado
        Double totalExonerado = 0.0;
        //Total Venta
        Double totalVenta = 0.0;
        //Total Descuentos
        Double totalDescuentos = 0.0;
        //Total Venta Neta
        Double totalVentaNeta = 0.0;
        //Total Impuestos
        Double totalImpuestos = 0.0;
        //Total Comprobante
        Double totalComprobante = 0.0;
        
        for (DetalleComprobanteTv detalle : listaDetalle){
            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")){ 
                // A taxed row counts as plain only when both its exoneration amount and its
                // document type are null.
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalServiciosGravados = new BigDecimal(
                            totalServiciosGravados + detalle.getMontoTotal().doubleValue()
                    ).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    // The exonerated share is porcentaje over the rate's points. A total of 1000
                    // at ivaDefecto 0.13 with porcentaje 10 gives exonerado 1000 × 10 / 13 ≈
                    // 769.23077 and gravado ≈ 230.76923, which add back to 1000.
                    Double gravadoExo = ( 1 - 
                            (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto() * 100))) * detalle.getMontoTotal();
                    totalServiciosGravados += 
                            new BigDecimal(gravadoExo).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                }  
            }
            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S")){
                totalServiciosExentos = new BigDecimal(
                        totalServiciosExentos + detalle.getMontoTotal().doubleValue()
                ).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            // For services the exonerated share is added only when both the amount and the
            // document type are set; for products the check below looks only at the amount.
            if (detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null &&
                    detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")){
                Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100)) * detalle.getMontoTotal();
                totalServiciosExonerado += new BigDecimal(exonerado).
                        setScale(5, RoundingMode.HALF_UP).doubleValue();
                
            }
            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")){
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalMercanciaGravados = new BigDecimal(
                            totalMercanciaGravados + detalle.getMontoTotal().doubleValue()
                    ).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    Double gravadoExo = (1 - 
                            (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto() * 100))) * detalle.getMontoTotal();
                    totalMercanciaGravados += 
                            new BigDecimal(gravadoExo).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                }               
            }
            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S")){
                totalMercanciaExentos = new BigDecimal(
                        totalMercanciaExentos + detalle.getMontoTotal().doubleValue()
                ).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            if (detalle.getMontoImpuestoExoneracion() != null && 
                    detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")){
                Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue()) / (detalle.getIvaDefecto() * 100)) * detalle.getMontoTotal();
                totalMercanciaExonerado += new BigDecimal(exonerado).
                        setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            // Discounts are summed without rounding at each step; the total is rounded once when
            // the net sale is computed.
            totalDescuentos += detalle.getMontoDescuento();
            // Both branches add the row's tax amount as stored, which after an exoneration already
            // uses the reduced rate.
            if (detalle.getMontoImpuestoExoneracion() != null || detalle.getTipoDocumentoExoneracion() != null){
                totalImpuestos = new BigDecimal(
                        totalImpuestos + detalle.getMontoImpuesto().doubleValue()
                ).setScale(5, RoundingMode.HALF_UP).doubleValue();
            } else {
                totalImpuestos = new BigDecimal(
                        totalImpuestos + detalle.getMontoImpuesto().doubleValue()
                ).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        }
        
        totalGravado = new BigDecimal(totalServiciosGravados + totalMercanciaGravados).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExento = new BigDecimal(totalServiciosExentos + totalMercanciaExentos).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExonerado = new BigDecimal(totalServiciosExonerado + totalMercanciaExonerado).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        // Sale includes the exonerated total, so with the split above one exonerated row still
        // contributes its whole montoTotal.
        totalVenta = new BigDecimal(totalGravado + totalExento + totalExonerado).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).
                setScale(5, RoundingMode.HALF_UP).doubleValue();
        // Every total goes out as a BigDecimal with scale 5. Other charges and returned VAT are
        // always zero on this screen.
        comp.setTotalServGravadosResumen(new BigDecimal(totalServiciosGravados).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExentosResumen(new BigDecimal(totalServiciosExentos).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExoneradosResumen(new BigDecimal(totalServiciosExonerado).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasGravadasResumen(new BigDecimal(totalMercanciaGravados).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExentasResumen(new BigDecimal(totalMercanciaExentos).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExoneradasResumen(new BigDecimal(totalMercanciaExonerado).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalGravadoResumen(new BigDecimal(totalGravado).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExentoResumen(new BigDecimal(totalExento).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExoneradoResumen(new BigDecimal(totalExonerado).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaResumen(new BigDecimal(totalVenta).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalDescuentosResumen(new BigDecimal(totalDescuentos).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaNetaResumen(new BigDecimal(totalVentaNeta).
                setScale(5, RoundingMode.HALF_UP));
        comp.setMontoImpuestoResumen(new BigDecimal(totalImpuestos).
                setScale(5, RoundingMode.HALF_UP).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalComprobanteResumen(new BigDecimal(totalComprobante).
                setScale(5, RoundingMode.HALF_UP));
        comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
        comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO);
    }
    
    /**
     * With a shared inventory ("S") the product is looked up by emisor and code alone; otherwise
     * the selected branch narrows it, so a branch must be selected. On failure the user is
     * notified and null is returned.
     */
    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();
        ProductoServicioDto productoServicioDto;
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().
                get("ProductoServicioService");
        Respuesta respuesta = null;
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(),codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(
                    emisorDto.getId(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                    codigo
            );
        }
        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(
                    NotificacionType.ERROR,
                    "No se encontró ningún producto o servicio con el código digitado."
            );
        }   
        return productoServicioDto;
    }
    
    /**
     * Converts each row into a DetalleComElectronicoDto numbered from 1 in table order. Quantity
     * is sent with three decimals and amounts with five, rounded HALF_UP.
     */
    private List<DetalleComElectronicoDto> getDetalleComprobante(){
        List<DetalleComElectronicoDto> listaDetalleComprobante = 
                new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle){
            linea++;
            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
            detalle.setNumeroLinea(linea);
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            detalle.setCantidad(new BigDecimal(det.getCantidad()).
                    setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).
                    setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).
                    setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).
                    setScale(5, RoundingMode.HALF_UP));
            // Only a nonzero discount gets the nature text "Descuento".
            if (Double.compare(det.getMontoDescuento(), 0.0) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }
            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).
                    setScale(5, RoundingMode.HALF_UP));
            BigDecimal impuestoNeto = BigDecimal.ZERO;
            // Tax codes, rate and amount are sent only for products whose exento is "N". Exempt
            // lines and lines without an exoneration document send a null net tax.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).
                        setScale(5, RoundingMode.HALF_UP));
                impuestoNeto = new BigDecimal(det.getMontoImpuesto()).
                        setScale(5, RoundingMode.HALF_UP);
                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    // The exonerated amount is recomputed from the subtotal and written back to
                    // the row as well, so the row matches what is sent.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.ivaDefecto, det.getPorcentajeCompraExoneracion(), det.getSubTotal()).doubleValue())
                            .setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    impuestoNeto.subtract(impuestoExo);
                    
                    // The tax sent is the row's tax plus the exonerated amount, which gives back
                    // the tax before exoneration. For subtotal 1000 reduced to rate 0.03, that is
                    // 30 + 100 = 130.
                    BigDecimal montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion()
                            .setScale(5, RoundingMode.HALF_UP));
                    detalle.setMontoImpuesto(montoImpuesto);
                } else {
                    impuestoNeto = null;
                }
            } else {
                impuestoNeto = null;
            }
            // For an exonerated line this is the row's tax amount rounded to five decimals: 30 in
            // the example above.
            detalle.setImpuestoNeto(impuestoNeto);
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).
                    setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            // Each row's colaborador is read here, so getColaborador must return an object even
            // when no collaborator was chosen.
            detalle.setIdColaborador(det.getColaborador().getId());
            detalle.setPorcentajeColaborador(det.getColaborador().getPorcentaje());
            detalle.setImpAsumidoEmisorFabrica(BigDecimal.ZERO);
            listaDetalleComprobante.add(detalle);
        }
        return listaDetalleComprobante;
    }
    
    private Double getMontoExonerado(Double ivaDefecto, Integer porcentajeExoneracion, Double subTotal) {
        // The percentage is in points of tax on the subtotal, whatever the line's rate: subTotal
        // 1000 and porcentaje 10 give 100 at ivaDefecto 0.13, and porcentaje 4 at ivaDefecto 0.04
        // exonerates all 40.
        Double value = (porcentajeExoneracion * subTotal) / 100;
        return value;
    }
    
    /**
     * Reduces the rate by a percentage of itself: 0.13 with porcentaje 50 gives 0.065.
     * calcularNuevoImpuesto instead subtracts points.
     */
    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje) {
        Double ivaExonerado = (ivaDefecto * porcentaje) / 100;
        Double value = ivaDefecto - ivaExonerado;
        return value;
    }
    
    /**
     * Appends a column with one image button per non-empty row. Clicking it opens the collaborator
     * dialog for that row's collaborator and shows the result as "name %percentage", or "-" when
     * no percentage was set.
     */
    private void addButtonToTable() {
        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn("  % Colaborador");
        
        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
            @Override
            public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {

                    // Each cell keeps one button for its lifetime. Cells are reused for different
                    // rows, so the handler reads getIndex when clicked, not when the cell is
                    // built.
                    private final JFXButton btn = new JFXButton();
                    {
                        ImageView img = new ImageView(funcionesGenerales.obtenerImagen("colaborador.png"));
                        img.setFitHeight(18);
                        img.setFitWidth(18);
                        btn.setStyle("-fx-background-color: transparent;");
                        btn.setGraphic(img);
                        btn.setOnAction((event) -> {
                            DetalleComprobanteTv data = getTableView().getItems().get(getIndex());
                            FuncionesGenerales funGenerales = new FuncionesGenerales();
                            // The dialog's result replaces the row's collaborator before data is
                            // read again, so the name and percentage shown come from the new
                            // choice.
                            getTableView().getItems().get(getIndex()).setColaborador(funGenerales.mostrarColaboradorFactView(data.getColaborador()));
                            String nombre;
                            if (data.getColaborador().getPorcentaje() == null) {
                                nombre = "-";
                            } else {
                                nombre = data.getColaborador().getNombre() + " %" + data.getColaborador().getPorcentaje();
                            }
                            getTableView().getItems().get(getIndex()).setDetalleColaborador(nombre);
                        });
                    }
                    
                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows below the data show no button, so a click can never index
                        // past the items.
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
     * Exempt products always pass. Any other product needs the tariff list to load and contain its
     * tariff code, ignoring case, with a rate that compareTo finds equal to the product's. Any
     * failure shows the configuration dialog and returns false.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {
        Boolean isValid;
        if (ps.getExento().equalsIgnoreCase("N")) {
            try {
                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.
                    getInstance().get("TarifaImpuestoService");        
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
                List<TarifaImpuestoDto> tarifasImpuesto; 
                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }
                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream().
                            filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa())).findAny().orElse(null);
                    if (tarifaImpuestoDto != null) {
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
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }
        } else {
            isValid = true;
        }
        if (!isValid) {
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }
        return isValid;
    }
}
