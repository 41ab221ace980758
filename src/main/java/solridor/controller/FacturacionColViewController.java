/*
 * Runs a JavaFX invoicing screen that builds an electronic factura or tiquete line by line and
 * hands it to a waiting view for sending. initialize fills the emisor, branch, activity, currency,
 * sale-condition and document-type combos and wires the modal editors. Product lookups feed
 * agregarProducto, which appends DetalleComprobanteTv rows to the table. Each change to a row's
 * amounts (discount, quantity, line total, exoneration, removal) recomputes that row and then
 * calls obtenerResumen, which refreshes the labels and montoFactura. OnEnviarFactura checks the
 * screen, turns the rows into DetalleComElectronicoDto with getDetalleComprobante, totals them
 * with setResumenComprobante, starts the send and reloads the same view so the next document
 * starts empty.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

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

public class FacturacionColViewController implements Initializable {

    /**
     * Filled by initialize from CondicionVentaService and stays null when that call fails;
     * OnEnviarFactura sends the code of the selected entry.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    /**
     * Filled by cargarMonedas; the selected currency's code becomes the summary currency of the
     * document.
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

    @FXML
    ImageView imgEditarPlazoCredito;

    @FXML
    ImageView imgEditarMedioPago;

    @FXML
    ImageView imgEditarEmisor;

    @FXML
    ImageView btnBuscarCliente;

    /**
     * Holds the credit term typed in the modal opened from imgEditarPlazoCredito; OnEnviarFactura
     * sends this text unchanged as plazoCredito.
     */
    @FXML
    Label txtPlazoCredito;

    @FXML
    Label txtReceptor;

    @FXML
    Label txtMedioPago;

    /**
     * Together with the next labels, written only by obtenerResumen using the two-decimal
     * formatter below.
     */
    @FXML
    Label lblTotalcom;

    @FXML
    Label lblImpuestos;

    @FXML
    Label lblExonerado;

    @FXML
    Label lblDescuentos;

    @FXML
    Label lblSubTotal;

    @FXML
    Label lblImpuestosAsumidos;

    @FXML
    TextField txtCodigoPS;

    @FXML
    TextField txtCantidad;
    
    /**
     * Minutes typed here are folded into the quantity by agregarProducto as fractions of an hour.
     */
    @FXML 
    TextField txtMinutos;

    /**
     * Starts as an empty ReceptorDto and is replaced by the customer modals or by cargarProforma.
     * A null id shows "Sin cliente"; an id of 0 makes OnEnviarFactura save the customer before
     * sending.
     */
    ReceptorDto receptorFactura = new ReceptorDto();

    /**
     * Exchange rate text; the listener added in initialize rejects keystrokes that break its
     * pattern, and OnEnviarFactura parses it into a BigDecimal.
     */
    @FXML
    TextField txtTipoCambio;

    /**
     * Payment methods loaded by initialize and replaced each time the payment modal closes;
     * OnEnviarFactura reads both the active flags and the amounts.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();

    ObservableList<SucursalEmisorDto> sucursalLista;

    /**
     * Product from the latest lookup. agregarProducto reads this field rather than taking a
     * parameter, so every caller assigns it just before calling.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();

    ObservableList<EmisorDto> emisoresLista;

    ObservableList<ActividadEmisorDto> actividadesLista;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;

    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;

    /**
     * Pattern gives grouping and exactly two decimals, so 1234.5 shows as 1,234.50, with the
     * default locale's grouping and decimal symbols in place of the comma and dot.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    /**
     * Rows of this table carry every amount of the document; the summary labels and the sent
     * details are both computed from them.
     */
    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;

    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo;

    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalle;

    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalleColaborador;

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
     * Set on the freshly reloaded controller by OnEnviarFactura with the type code just sent; in
     * this class it is only read through its getter.
     */
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Starts as the first branch returned for the emisor, or the branch matching
     * GlobalApp.idSucursal; its activity code is the fallback used by cargarActividadesEmisor.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Stays null until the notes modal returns text; sent as documentoReferencia.
     */
    String observacionesFactura = null;
    /**
     * Document total kept by obtenerResumen. It is handed to the payment modal and becomes the
     * cash amount when the payment amounts add up to zero.
     */
    BigDecimal montoFactura = BigDecimal.ZERO;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Column bindings and cell factories must be in place before any row can be added or
        // edited.
        crearRelacionDetalle();
        cargarEmisores();
        cargarTiposComprobante();

        // When the global emisor id matches a loaded emisor it is selected; otherwise orElse keeps
        // the first emisor that cargarEmisores already selected.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> GlobalApp.idEmisor.equals(c.getId()))
                    .findAny()
                    .orElse(cbxEmisor.getSelectionModel().getSelectedItem());
            cbxEmisor.getSelectionModel().select(emi);
        }

        // Needs at least one emisor in the combo, since getSelectedItem is dereferenced directly.
        // cargarSucursales also resets sucursalPrincipal to the first branch it loads.
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());

        // A matching global branch id overrides that first branch. When no branch matches, suc is
        // null and sucursalPrincipal becomes null as well.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                    .filter(c -> GlobalApp.idSucursal.equals(c.getId()))
                    .findAny()
                    .orElse(null);
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().select(suc);
        }

        // Must run after the branches are loaded because its fallback reads the activity code of
        // sucursalPrincipal.
        cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());

        FuncionesGenerales funGenerales = new FuncionesGenerales();
        mediosPago = funGenerales.llenarMedioPagos();

        cargarMonedas();

        // The modal starts from the current label text and its result replaces the label.
        imgEditarPlazoCredito.setOnMouseClicked((event) -> {
            txtPlazoCredito.setText(funGenerales.MostrarInputModal(txtPlazoCredito.getText(), "Plazo del crédito"));
        }
        );

        imgEditarMedioPago.setOnMouseClicked((event) -> {
            // The modal receives the current list and the current montoFactura, so it sees totals
            // as they stand when it opens. The label then lists each active method prefixed by " -
            // ", e.g. " - A - B" for two active methods.
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago, montoFactura);
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    medios += " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });

        imgEditarEmisor.setOnMouseClicked((event) -> {
            // Opens the customer view on the current receptor for the selected emisor, with a
            // false flag; the label follows whether the returned receptor has an id.
            receptorFactura = funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });

        btnBuscarCliente.setOnMouseClicked((event) -> {
            // The search returns a customer and the customer view then opens on that result with a
            // true flag; only the final receptor is kept.
            receptorFactura = funGenerales.mostrarBusquedaClientes(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            receptorFactura = funGenerales.mostrarClienteView(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, true);

            if (receptorFactura.getId() != null) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }

        });

        // Emission date defaults to today in the system time zone; OnEnviarFactura adds the time
        // of sending.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);

        CondicionVentaService condicionVentaService = (CondicionVentaService) AppContext.getInstance().get("CondicionVentaService");
        Respuesta respuesta = condicionVentaService.getCondicionesVenta();
        // On a failed call the combo stays empty, and OnEnviarFactura dereferences its selected
        // item.
        if (respuesta.getEstado()) {
            condicionesVentaLista = FXCollections.observableArrayList((List<CondicionVentaDto>) respuesta.getResultado("Condiciones"));
            cbxCondicionVenta.setItems(condicionesVentaLista);
            cbxCondicionVenta.getSelectionModel().selectFirst();
        }

        txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any edit that leaves a text outside at most four digits, an optional dot and at
                // most two decimals is undone by restoring the old text. "", ".", "12." and
                // "1234.56" pass; "12345" and "1.234" revert.
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    txtTipoCambio.setText(oldValue);
                }
            }
        });

        // The collaborator button column is appended in code after the FXML columns, so it is
        // always the last column.
        addButtonToTable();
    }

    private void cargarEmisores() {

        // Emisores are loaded for GlobalApp.idEmpresa and the first is selected; on a failed call
        // the combo keeps its items and emisoresLista stays unchanged.
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }

    }

    /**
     * Fills the activity combo for an emisor: its own activity list with the entry marked
     * principal "S" selected, or else a single entry built from the branch activity code of
     * sucursalPrincipal.
     */
    private void cargarActividadesEmisor(EmisorDto emisor) {
        actividadesLista = FXCollections.observableArrayList();
        // Clears the list currently held by the combo before a new list is set, so a failed
        // fallback leaves the combo empty.
        cbxActividad.getItems().clear();

        if (emisor.getActividadesEconomicas() != null && !emisor.getActividadesEconomicas().isEmpty()) {
            actividadesLista = FXCollections.observableArrayList(emisor.getActividadesEconomicas());
            cbxActividad.setItems(actividadesLista);

            // When no activity is marked "S", orElse yields null and the combo ends with no
            // selection.
            ActividadEmisorDto act = cbxActividad.getItems().stream()
                    .filter(c -> c.getPrincipal().equalsIgnoreCase("S"))
                    .findAny()
                    .orElse(null);
            cbxActividad.getSelectionModel().select(act);

        } else {
            ActividadService actividadService = (ActividadService) AppContext.getInstance().get("ActividadService");
            // Reads sucursalPrincipal, so this branch needs a loaded branch. If the service call
            // fails, the combo stays empty.
            Respuesta respuesta = actividadService.getByActividad(sucursalPrincipal.getCodigoActividad());
            ActividadDto actividadDto = null;
            if (respuesta.getEstado()) {

                actividadDto = (ActividadDto) respuesta.getResultado(ESTADO.OK.VALUE());
                // The synthetic entry carries only code and description, enough for
                // OnEnviarFactura, which reads only the code.
                ActividadEmisorDto act = new ActividadEmisorDto();
                act.setCodigo(actividadDto.getCodigo());
                act.setDescripcion(actividadDto.getActividad());
                actividadesLista.add(act);
                cbxActividad.setItems(actividadesLista);
                cbxActividad.getSelectionModel().selectFirst();

            }
        }
    }

    @FXML
    private void onCbxEmisorChanged() {
        // Changing items can fire this handler with nothing selected, hence the guard. Branches
        // load before activities for the same reason as in initialize.
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    private void onBtnAplicarDescuento() {
        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
            return;
        }
        // The modal is given the selected row so the discount can be based on it; its result is
        // applied to that same row.
        CodigoDescuentoDto descuento = funcionesGenerales.MostrarModalDescuento(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        applyDiscountLogic(tv_detalleComprobante.getSelectionModel().getSelectedItem(), descuento);
    }

    /**
     * Loads the branches of an emisor into cbxSucursal, selects the first and makes it
     * sucursalPrincipal.
     */
    private void cargarSucursales(Integer IdEmisor) {

        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // Clearing empties the list object the combo holds now; if the call then fails, the combo
        // stays empty while sucursalPrincipal keeps its previous value.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            // An empty result leaves no principal branch, so a later activity fallback in
            // cargarActividadesEmisor has no branch to read.
            sucursalPrincipal = sucursalLista.isEmpty() ? null : sucursalLista.get(0);

            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    /**
     * Rebuilds a row after a discount from its current montoTotal and iva. With montoTotal 100,
     * discount 10 and iva 0.13, any code other than 01 or 03 gives subTotal 90, base 90, tax 11.7,
     * net tax 11.7 and line total 101.7. Code 01 on tax type 01 gives base 100 and tax 13, all
     * moved to impuestoAsumidoEmisor, net tax 0 and line total 90.
     */
    private void applyDiscountLogic(DetalleComprobanteTv det, CodigoDescuentoDto descuento) {
        // 1. Establecer el monto y código de descuento
        det.setMontoDescuento(descuento.getMonto());
        det.setCodigoDescuento(descuento.getCodigo());

        // 2. Calcular subTotal
        double total = det.getMontoTotal();
        // new BigDecimal(double) takes the exact binary value of the difference, and rounding to
        // five decimals trims its tail, so 100 - 9.99 is stored as 90.01.
        double subTotal = new BigDecimal(total - descuento.getMonto())
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();
        det.setSubTotal(subTotal);

        // 3. Definir BaseImponible según código de descuento
        boolean usaMontoTotalComoBaseImponible = "01".equals(descuento.getCodigo())
                || "03".equals(descuento.getCodigo());

        boolean esIVA = "01".equals(det.getProductoServicioDto().getTipoImpuesto());

        // Both conditions are needed: code 01 on a product whose tax type is not 01 still uses the
        // discounted subTotal as the base.
        BigDecimal baseImponible = (usaMontoTotalComoBaseImponible && esIVA)
                ? BigDecimal.valueOf(total)
                : BigDecimal.valueOf(subTotal);

        det.setBaseImponible(baseImponible);

        // 4. Calcular impuesto
        double iva = det.getIva();
        double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        // The emisor assumes the whole tax for these rows, so the customer's net tax is zero while
        // montoImpuesto still holds the full figure for the summary.
        if (usaMontoTotalComoBaseImponible && esIVA) {
            det.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
            det.setMontoImpuestoNeto(BigDecimal.ZERO);
        } else {
            det.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
            det.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
        }

        det.setMontoImpuesto(montoImpuesto);

        // 5. Calcular total línea
        double totalLinea = BigDecimal.valueOf(subTotal)
                .add(det.getMontoImpuestoNeto())
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();
        det.setMontoTotalLinea(totalLinea);

        // 6. Actualizar resumen
        obtenerResumen();
    }

    private void cargarMonedas() {

        // The first currency is selected by default; OnEnviarFactura sends the code of whichever
        // is selected.
        MonedaService monedaService = (MonedaService) AppContext.getInstance().get("MonedaService");
        Respuesta respuesta = monedaService.getMonedas();
        if (respuesta.getEstado()) {
            monedasLista = FXCollections.observableArrayList((List<MonedaDto>) respuesta.getResultado("Moneda"));
            cbxMoneda.setItems(monedasLista);
            cbxMoneda.getSelectionModel().selectFirst();
        }
    }

    /**
     * Turns a percentage rate into an amount: price 200 at 13 gives 26.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;
        return monto;
    }

    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {

        // Runs on Enter in the code field; getProductoServicio has already notified the user when
        // it returns null.
        productoServicioAgregar = getProductoServicio(txtCodigoPS.getText());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }

    @FXML
    private void onBtnAgregarProducto() {
        // An empty code gets an info modal; a code that matches no product is reported by
        // getProductoServicio.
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
     * Checks run in a fixed order and any failure leaves the table unchanged: exempt products are
     * refused, the CABYS modal must confirm the product, and the tax rate must match the tariff
     * catalogue. Only then is a row built from productoServicioAgregar and the totals refreshed.
     */
    private void agregarProducto() {
        if(productoServicioAgregar.getExento().equalsIgnoreCase("S")){
            funcionesGenerales.MostrarModalInfo("El producto/servicio debe se tener almenos un impuesto configurado.");
            return;
        }
        
        // mostrarModalValidaCabys returns false when the product cannot be confirmed, which leads
        // to the CABYS message below.
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            
            if(!isProductoServicioValidoIVA(productoServicioAgregar)){
                return;
            }            
            
            // Both fields are parsed with Double.valueOf, so "2" gives 2.0 and an empty field
            // gives 0.
            Double cantidad = txtCantidad.getText().isEmpty() ? 0.0 : Double.valueOf(txtCantidad.getText());
            Double minutos = txtMinutos.getText().isEmpty() ? 0.0 : Double.valueOf(txtMinutos.getText());
          
            // Minutes are added to the quantity as fractions of an hour, so 2 units and 30 minutes
            // give 2.5. An empty field counts as 0.
            minutos = minutos /60;            
            cantidad+=minutos;
            
            // With precioSinImp 1000, a per-unit montoImpuesto of 130 and 2 units plus 30 minutes
            // (2.5): montoTotal and subTotal are 2500, tax 325 and line total 2825.
            Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
            Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
            Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

            // Arguments follow the same order cargarProforma uses: quantity, unit, detail, unit
            // price, montoTotal, discount, subTotal, tax, line total, code and product. A new row
            // starts with no discount, so subTotal equals montoTotal.
            DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                    cantidad,
                    productoServicioAgregar.getUnidadMedida(),
                    productoServicioAgregar.getDescripcion(),
                    precioUni,
                    precioUni * cantidad,
                    0.0,
                    precioUni * cantidad,
                    montoImpuesto,
                    precioConImpuesto,
                    productoServicioAgregar.getCodigo(),
                    productoServicioAgregar
            );

            // The row keeps its own copies of type and exempt flag; exoneration checks and
            // obtenerResumen read the exempt flag from the row.
            nuevo.setTipo(productoServicioAgregar.getTipo());
            nuevo.setExento(productoServicioAgregar.getExento());

            tv_detalleComprobante.getItems().add(nuevo);
            obtenerResumen();
        } else {
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }

    @FXML
    private void onBtnEliminarLinea() {
        // With no selected row, remove(null) finds nothing to remove; the totals are recomputed
        // anyway.
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        obtenerResumen();
    }

    @FXML
    private void onBtnObservacion() {
        // The current notes are passed in so the modal edits them instead of starting blank.
        observacionesFactura = funcionesGenerales.mostrarModalObsFacturacion(observacionesFactura);
    }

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
    }

    @FXML
    private void onBtnFiltrar() {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // Search is filtered by emisor, branch and the emisor's shared-inventory flag, so a branch
        // must be selected; a null result adds nothing.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(
                emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                emisorDto.getInventarioCompartido());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }

    @FXML
    private void onBtnExonerarLinea() {
        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            // Reads the exempt flag copied onto the row when it was added, not the product's
            // current flag.
            if (tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }
    }

    /**
     * Opens the exoneration dialog for the selected row and, when the user confirms, stores the
     * document data, the adjusted percentage and the exonerated amount, lowers the row's tax rate
     * and recomputes the row and the totals.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        try {
            // A load failure is only logged, and root1 stays null.
            root1 = fxmlLoader.load();

        } catch (IOException ex) {
            Logger.getLogger(FacturacionColViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();
        // The dialog is pre-filled with the row's current exoneration, so reopening it edits the
        // stored values.
        exoneracionViewController.cargarExoneracion(
                detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());

        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        // APPLICATION_MODAL with showAndWait blocks until the dialog closes, so modifico and the
        // dialog fields read below hold the user's final choice.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (exoneracionViewController.modifico == true) {

            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            // The stored percentage passes through FacturacionUtil.ajustarPorcentajeExoneracion
            // with the row's default rate; this adjusted value is what getMontoExonerado and
            // getDetalleComprobante use later.
            detalleTv.setPorcentajeCompraExoneracion(
                    FacturacionUtil.ajustarPorcentajeExoneracion(
                            detalleTv.getIvaDefecto(),
                            exoneracionViewController.porcentajeCompraExoneracion));
            // With subTotal 100 and a stored percentage of 4, getMontoExonerado gives 4.00.
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(getMontoExonerado(detalleTv.getPorcentajeCompraExoneracion(), detalleTv.getSubTotal())).setScale(5, RoundingMode.HALF_UP));

            // Net tax is the tax at the default rate minus the exonerated amount, so confirming the
            // dialog again on the same row gives the same figure. Example: with subTotal 100,
            // ivaDefecto 0.13 and a stored percentage of 13, the exonerated amount is 13.00 and the
            // net tax is 13 - 13 = 0.
            double impuestoNeto = detalleTv.getSubTotal() * detalleTv.getIvaDefecto() - detalleTv.getMontoImpuestoExoneracion().doubleValue();

            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));

            // The new rate starts from ivaDefecto, not the current iva, and uses the dialog's
            // unadjusted percentage, so confirming twice does not compound: ivaDefecto 0.13 with 4
            // gives 0.09 both times.
            detalleTv.setIva(calcularNuevoImpuesto(
                    detalleTv.getIvaDefecto(),
                    exoneracionViewController.porcentajeCompraExoneracion
            ));

            // Rewrites montoImpuesto and montoTotalLinea from the lowered rate; the net tax set
            // above is left as it is.
            refrescarDetalle(detalleTv);

            obtenerResumen();
        }

    }

    /**
     * Subtracts the exonerated points as a fraction from the rate, floors the result at zero and
     * rounds it to two decimals. 0.13 with 4 points gives 0.09; 0.13 with 20 points gives -0.07,
     * which becomes 0.0.
     */
    private Double calcularNuevoImpuesto(double impuestoActual, int puntosExoneracion) {

        double valorExonerar = puntosExoneracion / 100.0;
        double impuestoNuevo = impuestoActual - valorExonerar;

        if (impuestoNuevo < 0.0) {
            impuestoNuevo = 0.0;
        }

        // Math.round returns a long; the cast to double before dividing by 100 keeps the two
        // decimals.
        return (double) Math.round(impuestoNuevo * 100) / 100;
    }

    /**
     * Recomputes tax and line total from subTotal and the current iva only: subTotal 100 at 0.09
     * gives tax 9 and line total 109. Discount, base and net tax are not touched.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        Double montoImpuesto = new BigDecimal((subTotal * iva)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }

    /**
     * Adds a WaitingView panel to GlobalApp.vBoxNotificaciones and starts the send through that
     * panel's controller. Returns true once enviarComprobanteElectronico returns, and false when
     * an IOException is thrown.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        boolean continuar = false;
        try {
            // Runs before the shared box is made visible and before the new panel is added to it.
            FuncionesGenerales.procesaVBoxNotificaciones();

            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));

            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = fxmlLoader.getController();
            // The waiting controller gets its panel, the document type and the document before
            // enviarComprobanteElectronico is called.
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            continuar = true;

        } catch (IOException ex) {
            continuar = false;
        }
        return continuar;
    }

    /**
     * Builds the electronic document from the screen and sends it. Nothing is sent when the
     * certificate check fails, the selected branch has no activity code or the table is empty. It
     * also stops for a factura without a customer, when no till is open and the company
     * requires one, or when the exchange rate holds no digit.
     */
    @FXML
    private void OnEnviarFactura() {

        if (!FacturacionUtil.isValidCertificate()) {
            return;
        }

        // The listener lets the exchange rate be cleared to "" or ".", which is no number.
        if (!txtTipoCambio.getText().matches(".*\\d.*")) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de ingresar el tipo de cambio.");
            return;
        }

        // The branch combo must have a selection here, since its item is dereferenced before the
        // activity-code check.
        String codigoActividad = cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();
        if (codigoActividad != null) {

            if (!tv_detalleComprobante.getItems().isEmpty()) {
                ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
                // The document version comes from the global system parameters loaded elsewhere.
                comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());

                try {
                    comprobante.setCodigoActividadEmisor(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
                } catch (Exception e) {

                }

                // The date comes from the picker, the time is the moment of sending.
                comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));

                // Document type chosen in the combo: "01" for factura and "04" for tiquete,
                // factura being the default.
                TipoComprobante tipoComprobante = cbxTipoComprobante.getValue();

                comprobante.setTipoCom(tipoComprobante.getCodigo());
                comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
                comprobante.setPlazoCredito(txtPlazoCredito.getText());

                try {
                    // An id of 0 marks a customer entered in the customer view but not stored yet:
                    // its id is cleared and it is tied to the emisor and company so saveReceptor
                    // creates it, and the stored copy becomes the receptor. Any exception in this
                    // block, a null id included, leaves the document without a receptor.
                    if (receptorFactura.getId() == 0) {
                        receptorFactura.setId(null);
                        receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                        receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));

                        ReceptorDto creado = guardarReceptorService(receptorFactura);
                        if (creado != null) {
                            comprobante.setReceptor(creado);
                        }

                    } else {
                        comprobante.setReceptor(receptorFactura);
                    }
                    // The receptor activity code is a fixed value, set only when the block above
                    // finishes without an exception.
                    comprobante.setCodigoActividadReceptor("000000");
                } catch (Exception e) {
                    comprobante.setReceptor(null);
                }

                // Only type 01 requires a customer; a tiquete is sent with a null receptor.
                if (comprobante.getReceptor() == null && tipoComprobante.getCodigo().equals("01")) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "El dato del cliente es obligatorio en facturas electrónicas.");
                    return;
                }

                // An open till ("A") is attached to the document. Without one, sending continues
                // with no till unless the company's reqCaja flag is "S".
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

                // Company, emisor and branch are sent as id-only DTOs, with the same company
                // object linked into the emisor and the branch.
                EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                comprobante.setEmpresa(empresaDto);

                EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                emisorDto.setEmpresa(empresaDto);
                comprobante.setEmisor(emisorDto);

                // Normativa is always the resolution with id 1.
                ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                comprobante.setNormativa(resolucionHaciendaDto);

                SucursalDto sucursalDto = new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
                sucursalDto.setEmpresa(empresaDto);
                comprobante.setSucursal(sucursalDto);

                // getDetalleComprobante also writes the recomputed exonerated amount back onto
                // each exonerated row, and setResumenComprobante reads those rows below, so this
                // call must stay before it.
                List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

                //Información de la referencia
                comprobante.setTipoDocReferencia(null);
                comprobante.setNumeroDocReferencia(null);
                comprobante.setFechaEmisionReferencia(null);
                comprobante.setCodigoReferencia(null);
                comprobante.setRazonReferencia(null);

                // Active methods fill slots 1 to 4 in list order: active methods in positions 2
                // and 5 of the list fill slots 1 and 2. A fifth active method still raises cont
                // but is not sent.
                int cont = 1;
                for (MedioPagoDto m : mediosPago) {
                    if (m.isActivo()) {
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

                // Sums the amounts of every method in the list, active or not. Amounts of codes
                // 01, 02 and 04 go to setMontoEfectivo, setMontoTarjeta and setMontoTransferencia.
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

                //Si el monto es 0 se define al monto de la factura como efectivo
                if (montoActual.compareTo(BigDecimal.ZERO) == 0) {
                    comprobante.setMontoEfectivo(montoFactura);
                }

                // The selected currency must not be null; its code becomes the summary currency.
                MonedaDto mon = cbxMoneda.getValue();

                comprobante.setCodigoMonedaResumen(mon.getCodigo());
                // The listener in initialize limits this text to at most 4 integer digits and 2
                // decimals, and the check at the top makes sure it holds a digit.
                comprobante.setTipoCambioResumen(new BigDecimal(txtTipoCambio.getText()));
                // Summary totals are computed from the same table rows that produced the detail
                // list.
                setResumenComprobante(comprobante);
                comprobante.setDocumentoReferencia(observacionesFactura);
                // Every document sent from this screen is marked as neither reversed nor draft.
                comprobante.setReversadoTotal("N");
                comprobante.setBorrador("N");
                comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
                comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
                // The send starts in the waiting panel; the reload below runs whatever this
                // returns.
                mostrarComprobanteHilo(comprobante);

                try {

                    //Cargamos la misma vista para limpiar el comprobante actual
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionColView.fxml"));
                    AnchorPane ancho = fxmlLoader.load();
                    FacturacionColViewController controller = fxmlLoader.getController();
                    // The setter runs after load, so the new controller's initialize has already
                    // finished when the value arrives.
                    controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                    // Replacing the children of the global main panel drops this view, and with it
                    // this controller's rows, receptor and payment methods.
                    GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
                } catch (IOException ex) {
                    Logger.getLogger(FacturacionColViewController.class.getName()).log(Level.SEVERE, null, ex);
                }

            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar como mínimo un producto o servicio.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
        }
    }

    /**
     * Saves a new customer and returns the stored copy from the "Receptor" result. On failure an
     * error modal, owned by the send button's window, shows the service message and null is
     * returned; the button must therefore be in a shown window.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {

        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();

        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto);
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
            return null;
        }

    }

    private void crearRelacionDetalle() {
        // Table-level editing must be on for any column's own editable flag to take effect.
        tv_detalleComprobante.setEditable(true);

        // Numeric columns share this factory; each call creates a new EditingCellCol, so no cell
        // is shared between columns.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn p) {

                return new EditingCellCol();
            }
        };

        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString
                = new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
            @Override
            public TableCell call(TableColumn p) {

                return new EditingCellColString();
            }
        };

        // Code and collaborator columns get only value factories and no cell factory, so they only
        // display their properties.
        tbcCodigo.setCellValueFactory(cellData -> cellData.getValue().codigoProducto);
        tbcDetalleColaborador.setCellValueFactory(cellData -> cellData.getValue().detalleColaborador);

        tbcDetalle.setCellValueFactory(cellData -> cellData.getValue().detalle);
        // The detail column commits through TableColumn's default handler, which writes the text
        // back into the row's detalle property when that property is writable.
        tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        tbcDetalle.setEditable(true);

        tbcCantidad.setCellValueFactory(cellData -> cellData.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);

        // Editing the quantity keeps the row's discount amount and code and rebuilds every amount
        // of the row from the unit price. For codes 01/03 on IVA, the base is the total before the
        // discount, as in applyDiscountLogic: a montoTotal of 100 with a discount of 10 gives a
        // base of 100 and a tax of 13.
        tbcCantidad.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                DetalleComprobanteTv detalle = t.getRowValue();

                // The committed value replaces the quantity outright; minutes are not applied on
                // this path.
                double cantidad = t.getNewValue().doubleValue();
                detalle.setCantidad(cantidad);

                double precioUnitario = detalle.getPrecioUnitario();
                double montoTotal = round(cantidad * precioUnitario);
                detalle.setMontoTotal(montoTotal);

                // A null discount amount counts as zero, so a row never discounted gives subTotal
                // equal to montoTotal.
                double descuento = (detalle.getMontoDescuento() != null) ? detalle.getMontoDescuento() : 0.0;
                double subTotal = round(montoTotal - descuento);
                detalle.setSubTotal(subTotal);

                ProductoServicioDto ps = detalle.getProductoServicioDto();
                // Uses the row's current rate, so an exonerated row keeps its lowered rate when
                // its quantity changes.
                double iva = detalle.getIva();

                // Verificar si aplica a base de total (IVA y descuento tipo 01 o 03)
                boolean usaMontoTotalComoBaseImponible = ("01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento()));

                boolean esIVA = "01".equals(ps.getTipoImpuesto());
                BigDecimal baseImponible;

                if (usaMontoTotalComoBaseImponible && esIVA) {
                    baseImponible = BigDecimal.valueOf(montoTotal);
                } else {
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setBaseImponible(baseImponible);

                // Calcular impuesto
                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                // Asignar impuesto asumido por emisor o neto
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // Calcular total de la línea
                double totalLinea = round(subTotal + detalle.getMontoImpuestoNeto().doubleValue());
                detalle.setMontoTotalLinea(totalLinea);

                obtenerResumen();
            }

            // new BigDecimal(double) keeps the binary value exactly, then HALF_UP to five
            // decimals: 3 × 0.1 is 0.30000000000000004 and becomes 0.3.
            private double round(double value) {
                return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        });

        tbcPrecioUnidad.setCellValueFactory(cellData -> cellData.getValue().precioUnitario);

        tbcTotal.setCellValueFactory(cellData -> cellData.getValue().montoTotal);

        // Discounts reach the rows through onBtnAplicarDescuento, since this column is set not
        // editable.
        tbcDescuento.setCellValueFactory(cellData -> cellData.getValue().montoDescuento);
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(false);
        tbcDescuento.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoDescuento(t.getNewValue().doubleValue());

                Double total = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoTotal();
                Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();
                Double subTotal = new BigDecimal(total.doubleValue() - descuento.doubleValue()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setSubTotal(subTotal);
                Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();
                Double montoImpuesto = new BigDecimal((subTotal * iva)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }
        });

        tbcSubTotal.setCellValueFactory(cellData -> cellData.getValue().subTotal);
        tbcImpuesto.setCellValueFactory(cellData -> cellData.getValue().montoImpuesto);
        tbcTotalLinea.setCellValueFactory(cellData -> cellData.getValue().montoTotalLinea);

        // The line total is editable, and its commit handler rebuilds the row backwards from the
        // typed amount.
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);

        tbcTotalLinea.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                DetalleComprobanteTv detalle = t.getRowValue();

                // Forzar cantidad a 1
                double nuevoTotalLinea = t.getNewValue().doubleValue();
                detalle.setMontoTotalLinea(nuevoTotalLinea);
                detalle.setCantidad(1.0);

                ProductoServicioDto ps = detalle.getProductoServicioDto();
                double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue();
                double iva = detalle.getIva();
                // Turns the product's percentage rate into a multiplier: a rate of 13 gives 1.13.
                double variableImpuesto = (tarifaImpuesto / 100) + 1;

                double subTotal;
                BigDecimal baseImponible;

                // Typing 113 with rate 13 and iva 0.13: a tax-included product gets unit price
                // 100, subTotal 100, tax 13 and line total 113; otherwise the unit price is 113,
                // tax 14.69 and line total 127.69.
                if ("S".equalsIgnoreCase(ps.getImpuestoIncluido())) {
                    // Precio con impuesto incluido
                    double precioUnitario = new BigDecimal(nuevoTotalLinea / variableImpuesto)
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setPrecioUnitario(precioUnitario);

                    double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    // The discount amount is reset to zero but the discount code stays on the row,
                    // so the 01/03 base rule below can still apply.
                    detalle.setMontoDescuento(0.0);

                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                } else {
                    // Precio sin impuesto
                    double precioUnitario = nuevoTotalLinea;
                    detalle.setPrecioUnitario(precioUnitario);

                    double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    detalle.setMontoDescuento(0.0);

                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setSubTotal(subTotal);

                // Con descuento 01 o 03 sobre IVA, la base se calcula desde el total de la línea
                boolean usaMontoTotalComoBaseImponible = "01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento());

                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                // Typing 113 at a rate of 13 gives a base of 100 and a tax of 13; all of it
                // becomes assumed tax, so the line total ends up equal to subTotal.
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    baseImponible = BigDecimal.valueOf(nuevoTotalLinea)
                            .divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
                }

                detalle.setBaseImponible(baseImponible);

                // Calcular impuesto
                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // Recalcular monto total línea
                double totalLinea = BigDecimal.valueOf(subTotal)
                        .add(detalle.getMontoImpuestoNeto())
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoTotalLinea(totalLinea);

                obtenerResumen();
            }

        });
    }

    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    /**
     * Called by OnEnviarFactura on the controller of the reloaded view with the type code just
     * sent.
     */
    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Loads a proforma into a view whose initialize has already run: takes its receptor, which
     * must not be null, and adds one row per proforma detail, using the proforma's own amounts
     * without recomputing them.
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
                // A tax amount that cannot be read, such as a null one, is taken as zero.
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue();
                } catch (Exception e) {
                    montoImpuesto = 0.0;
                }

                // Only the values passed here come from the proforma detail; the product supplies
                // the unit and code.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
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
                // Totals are recomputed after each added row, so the last call leaves them
                // matching the full table.
                obtenerResumen();
            }
        }
    }

    /**
     * Recomputes the on-screen totals and montoFactura from the table after any row change. Rows
     * are classed by CABYS code as service or goods and by their exento flag. A row in neither
     * class adds only its discount and tax. The exonerated total here sums exonerated tax amounts.
     * Subtotal is taxed plus exempt, and total is subtotal minus discounts plus taxes, less the
     * tax assumed by the emisor (discount codes 01/03), as in setResumenComprobante.
     */
    private void obtenerResumen() {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Double totalServiciosGravados = 0.0;
        Double totalServiciosExentos = 0.0;
        Double totalServiciosExonerado = 0.0;
        Double totalMercanciaGravados = 0.0;
        Double totalMercanciaExentos = 0.0;
        Double totalMercanciaExonerado = 0.0;
        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;

        for (DetalleComprobanteTv detalle : listaDetalle) {
            // Each row is tested against all six classes separately; exonerated amounts are added
            // on top of the row's taxed total, not taken out of it.
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }

            if (detalle.getMontoImpuestoExoneracion() != null
                    && CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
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
            
            // The running sum is rounded to five decimals after each row.
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento().doubleValue()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            // Assumed tax is subtracted row by row, so a row with discount code 01 on tax type 01
            // (tax 13, assumed 13) adds nothing here.
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto().doubleValue() - detalle.getImpuestoAsumidoEmisor().doubleValue()).setScale(5, RoundingMode.HALF_UP).doubleValue();

        }

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        totalVenta = new BigDecimal(totalGravado + totalExento).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        // One taxed service row with total 100, discount 10 and tax 11.7 gives subtotal 100,
        // discounts 10, taxes 11.7 and total 101.7.
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblExonerado.setText(formatter.format(totalExonerado));
        lblTotalcom.setText(formatter.format(totalComprobante));

        // This total is the amount the payment modal receives and the cash default used by
        // OnEnviarFactura.
        montoFactura = new BigDecimal(totalComprobante);
    }

    private void cargarTiposComprobante() {
        // Only types 01 and 04 are offered, and factura is preselected.
        List<TipoComprobante> lista = new ArrayList<>();
        TipoComprobante factura = new TipoComprobante("01", "Factura electrónica");
        TipoComprobante tiquete = new TipoComprobante("04", "Tiquete electrónico");

        lista.add(factura);
        lista.add(tiquete);

        ObservableList<TipoComprobante> tiposComprobante = FXCollections.observableArrayList(lista);
        cbxTipoComprobante.setItems(tiposComprobante);
        cbxTipoComprobante.getSelectionModel().selectFirst();
    }

    /**
     * Fills the summary fields of the document from the table rows. Unlike obtenerResumen, it
     * splits each exonerated row's total between taxed and exonerated, and adds the exonerated
     * part back into totalVenta. Totals are summed as plain doubles and rounded to five decimals
     * only when set on the document.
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

        for (DetalleComprobanteTv detalle : listaDetalle) {

            // Each row total is rounded to five decimals before it enters any class.
            BigDecimal total = new BigDecimal(detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP);

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {

                    // A row counts as exonerated when it has either an exonerated amount or a
                    // document type. The share pct / (ivaDefecto × 100) of its total is exonerated
                    // and the rest is taxed: total 100, ivaDefecto 0.13 and 4 give 30.77
                    // exonerated and 69.23 taxed, and 13 makes the whole 100 exonerated.
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalServiciosGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1 - Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                        totalServiciosGravados += gravadoExo;
                    }
                } else {
                    totalServiciosExentos += total.doubleValue();
                }

                // For services the exonerated share is counted only when both the exonerated
                // amount and the document type are set.
                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getTipoDocumentoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                    totalServiciosExonerado += exonerado;
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {

                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalMercanciaGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1 - Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                        totalMercanciaGravados += gravadoExo;
                    }
                } else {
                    totalMercanciaExentos += total.doubleValue();
                }

                // For goods the exonerated share is counted when the exonerated amount is set.
                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100)) * total.doubleValue();
                    totalMercanciaExonerado += exonerado;
                }
            }
            
            // Discounts, assumed tax and tax are summed without rounding; rounding happens only in
            // the setScale calls below.
            totalDescuentos = totalDescuentos + detalle.getMontoDescuento();
            totalImpuestosAsumidos = totalImpuestosAsumidos + detalle.getImpuestoAsumidoEmisor().doubleValue();
            totalImpuestos += detalle.getMontoImpuesto();           
        }

        comp.setTotalImpAsumidoEmisor(new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP));
        // Removing the assumed tax leaves in montoImpuestoResumen only the tax the customer pays.
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        // Because the exonerated share was taken out of the taxed total, adding it back keeps
        // totalVenta at the full row total: 69.23 + 30.77 = 100.
        totalVenta = totalGravado + totalExento + totalExonerado;
        totalVentaNeta = totalVenta - totalDescuentos;
        totalComprobante = totalVentaNeta + totalImpuestos;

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
        // Other charges and returned IVA are always sent as zero.
        comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
        comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO);
    }

    /**
     * Looks up a product by code for the selected emisor and returns it, or notifies the user and
     * returns null when the service reports no match.
     */
    private ProductoServicioDto getProductoServicio(String codigo) {

        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();
        ProductoServicioDto productoServicioDto;

        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
        // With shared inventory "S" the lookup uses only the emisor; otherwise it also needs the
        // selected branch.
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(), cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }

        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No se encontró ningún producto o servicio con el código digitado.");
        }
        return productoServicioDto;
    }

    private List<DetalleComElectronicoDto> getDetalleComprobante() {
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        // Line numbers start at 1 and follow the table order.
        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;

            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
            detalle.setNumeroLinea(linea);
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            // Quantity is sent with three decimals, so 2.5 becomes 2.500 and 0.3333 becomes 0.333.
            detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));
            detalle.setCodigoDescuento(det.getCodigoDescuento());

            // The discount nature is set only for a nonzero discount amount.
            if (Double.compare(det.getMontoDescuento(), 0.0) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }

            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
            // Assumed tax, base and net tax are read with no null check, so every row must carry
            // all three.
            detalle.setImpAsumidoEmisorFabrica(
                    det.getImpuestoAsumidoEmisor().setScale(5, RoundingMode.HALF_UP));
            detalle.setBaseImponible(det.getBaseImponible().setScale(5, RoundingMode.HALF_UP));
            detalle.setImpuestoNeto(det.getMontoImpuestoNeto().setScale(5, RoundingMode.HALF_UP));

            // Exempt products send no tax code, tariff or tax amount.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));

                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(FacturacionUtil.extraerCodigoInstitucion(det.getInstitucionExoneracion()));
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    // The exonerated amount is recomputed from the stored percentage and subTotal
                    // and also written back onto the table row, where setResumenComprobante looks
                    // for it.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.getPorcentajeCompraExoneracion(), det.getSubTotal())).setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    
                    // The tax sent is the row tax after exoneration plus the exonerated amount,
                    // i.e. the tax before exoneration: 9 on a subTotal of 100 at 0.09, plus 4,
                    // gives 13.
                    BigDecimal montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));
                    detalle.setMontoImpuesto(montoImpuesto);
                }
            }

            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));

            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));

            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            // Each row must carry a collaborator object, since its id and percentage are read
            // directly.
            detalle.setIdColaborador(det.getColaborador().getId());
            detalle.setPorcentajeColaborador(det.getColaborador().getPorcentaje());
            listaDetalleComprobante.add(detalle);
        }
        return listaDetalleComprobante;
    }

    private Double getMontoExonerado(int porcentajeExoneracion, Double subTotal) {
        // A null, zero or negative subTotal, or a percentage of zero or less, gives no exonerated
        // amount.
        if (subTotal == null || subTotal <= 0 || porcentajeExoneracion <= 0) {
            return 0.0;
        }
        // Convertir el porcentaje a decimal (por ejemplo, 100 → 1.00)
        double porcentajeDecimal = (double) porcentajeExoneracion / 100.0;

        // Aplicar el porcentaje al subtotal
        double monto = subTotal * porcentajeDecimal;

        // Redondear a dos decimales
        return Math.round(monto * 100.0) / 100.0;
    }

    /**
     * Adds a column with a button per row that opens the collaborator modal and stores the chosen
     * collaborator and its label text on that row.
     */
    private void addButtonToTable() {

        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn("  % Colaborador");

        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
            @Override
            public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {

                    // One button is created per cell. Cells are reused for different rows, so the
                    // handler finds its row through getIndex at click time.
                    private final JFXButton btn = new JFXButton();

                    {
                        ImageView img = new ImageView(funcionesGenerales.obtenerImagen("colaborador.png"));
                        img.setFitHeight(18);
                        img.setFitWidth(18);
                        btn.setStyle("-fx-background-color: transparent;");
                        btn.setGraphic(img);

                        btn.setOnAction((ActionEvent event) -> {
                            DetalleComprobanteTv data = getTableView().getItems().get(getIndex());
                            FuncionesGenerales funGenerales = new FuncionesGenerales();
                            // The modal starts from the row's current collaborator, and whatever
                            // it returns replaces it.
                            getTableView().getItems().get(getIndex()).setColaborador(funGenerales.mostrarColaboradorFactView(data.getColaborador()));
                            String nombre;
                            // A collaborator with no percentage shows "-"; otherwise the label
                            // reads as name, " %" and percentage, e.g. "nombre %10".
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
                        // Empty cells, such as those below the last row, show no button.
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
     * Exempt products pass. Otherwise the product's tariff code must match a catalogue tariff with
     * an equal rate; a failed lookup, an unknown code, a different rate or an exception makes it
     * fail, and every failure shows a modal.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps){
        Boolean isValid;
        
        if(ps.getExento().equalsIgnoreCase("N")){
            try{
                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
                List<TarifaImpuestoDto> tarifasImpuesto;
                                
                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }

                if(tarifasImpuesto != null && !tarifasImpuesto.isEmpty()){
                    // Codes are matched ignoring case. BigDecimal.compareTo ignores scale, so
                    // rates 13 and 13.00 count as equal.
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream()
                            .filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa()))
                            .findAny()
                            .orElse(null);
                    
                    if(tarifaImpuestoDto != null){
                        if(tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0){
                            isValid = false;
                        }else{
                            isValid = true;
                        }
                    }else{
                        isValid = false;
                    }
                    
                }else{
                    isValid = false;
                }                
            }catch(Exception ex){
                // After this message, isValid is false, so the general configuration modal below
                // is shown as well.
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }            
        }else{
            isValid = true;
        }

        if(!isValid){
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }
        
        return isValid;
    }    

}
