/*
 * Lists electronic comprobantes filtered by emisor, sucursal, economic activity, date range and a
 * type code, and starts actions on the row picked in the table. Emisores, sucursales and
 * activities come from services in AppContext, and the selected emisor drives the other two lists.
 * Sucursales must load before activities, because the activity fallback reads sucursalPrincipal,
 * which cargarSucursales sets. A search stores its result in facturas, which the accounting
 * summary reuses. Debit notes, credit notes and resends all fetch the original comprobante, edit
 * that same object in place and hand it to the waiting view for sending.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.EmisorDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.ActividadService;
import solridor.service.ComprobanteService;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

public class FacturasViewController implements Initializable {

    ObservableList<FacturasTv> facturasTv;
    /**
     * Rows from the last search, set by getFacturas. It is null before any search and after a
     * failed one, and onBtnGenerarResumen reads it only after running a search.
     */
    ObservableList<ComprobanteResumenDto> facturas;
    public ComprobanteResumenDto facturaSeleccionada = new ComprobanteResumenDto();
    @FXML private JFXButton btnNotaCredito;

    EmisorDto emisorSeleccionado = null;
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<SucursalEmisorDto> sucursalLista;
    
    @FXML ComboBox<EmisorDto> cbxEmisor;
    @FXML ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML DatePicker dpFechaIni;
    @FXML DatePicker dpFechaFin;
    
    /**
     * Type filter that onBtnBuscar sends with every search. It is set only through
     * setTipoComprobante and is passed on unchanged, even when null.
     */
    public String tipoComprobante;

    @FXML private TableView<FacturasTv> tv_facturas;
    @FXML private TableColumn<FacturasTv, String> tbcTipo;
    @FXML private TableColumn<FacturasTv, String> tbcCodigo;
    @FXML private TableColumn<FacturasTv, String> tbcFecha;
    @FXML private TableColumn<FacturasTv, String> tbcCliente;
    @FXML private TableColumn<FacturasTv, String> tbcEstado;
    @FXML private TableColumn<FacturasTv, Number> tbcTotal;

    @FXML private ComboBox<ActividadEmisorDto> cbxActividad;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    ObservableList<ActividadEmisorDto> actividadesLista;
    /**
     * First sucursal of the current emisor, or an empty dto when the emisor has none.
     * cargarActividadesEmisor reads its activity code when the emisor carries no activities of its
     * own.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any rows exist, so every later setItems call shows its rows
        // without binding them again.
        crearRelacionTv();
        cargarEmisores();
        // GlobalApp.empresa must already be set, because its simplified flag is read here. In
        // simplified mode only the button label changes; its handler still builds a type "03"
        // note.
        if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
            btnNotaCredito.setText("GENERAR DEVOLUCIÓN");
        }
        if (GlobalApp.idEmisor != null){
            // Picks the emisor whose id equals GlobalApp.idEmisor. For example, with loaded ids 1,
            // 2 and 3 and idEmisor 2, emisor 2 is selected. With idEmisor 9, orElse keeps the
            // current selection, which is emisor 1 as chosen by cargarEmisores.
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> GlobalApp.idEmisor.equals(c.getId()))
                    .findAny()
                    .orElse(cbxEmisor.getSelectionModel().getSelectedItem());

            cbxEmisor.getSelectionModel().select(emi);
        }
        // This needs a selected emisor. cargarEmisores selects the first one whenever its list
        // loads, and the block above replaces that choice with the emisor in GlobalApp.idEmisor
        // when it is among them. With no emisor loaded there is nothing to load.
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            // Sucursales load first so that sucursalPrincipal belongs to this emisor before the
            // activity fallback reads it.
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        }

        // Today's date in the system time zone goes into both pickers, so the first search covers
        // a single day.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
    }

    /**
     * Fills the activity combo with a "%" entry at the top labelled as all activities, and selects
     * that entry. Its code is what the search and the summary receive when no single activity is
     * chosen.
     */
    private void cargarActividadesEmisor(EmisorDto emisor) {
        actividadesLista = FXCollections.observableArrayList();
        // The combo is emptied first. If the fallback lookup below fails, the combo stays empty
        // with nothing selected.
        cbxActividad.getItems().clear();
        
        ActividadEmisorDto allFilter = new ActividadEmisorDto();
        allFilter.setCodigo("%");
        allFilter.setDescripcion("Todas las actividades");
        allFilter.setPrincipal("N");
        // The emisor's own activities are used when present. Otherwise a single activity is looked
        // up from the code of sucursalPrincipal, the emisor's first sucursal (cargarSucursales).
        if (emisor.getActividadesEconomicas() != null && !emisor.getActividadesEconomicas().isEmpty()) {
            actividadesLista = FXCollections.observableArrayList(emisor.getActividadesEconomicas());
            // The "%" entry is placed at index 0 so that selectFirst picks it. For example,
            // activities [A, B] become [%, A, B], with % selected.
            actividadesLista.add(0, allFilter);
            cbxActividad.setItems(actividadesLista);
            cbxActividad.getSelectionModel().selectFirst();
        } else {
            ActividadService actividadService = (ActividadService) AppContext.getInstance().get("ActividadService");
            // Only one activity can come from this path: the one matching the principal sucursal's
            // activity code.
            Respuesta respuesta = actividadService.getByActividad(sucursalPrincipal.getCodigoActividad());
            ActividadDto actividadDto = null;

            if (respuesta.getEstado()) {
                actividadDto = (ActividadDto) respuesta.getResultado(ESTADO.OK.VALUE());
                ActividadEmisorDto act = new ActividadEmisorDto();
                act.setCodigo(actividadDto.getCodigo());
                act.setDescripcion(actividadDto.getActividad());
                // The fallback entry gets only a code and a description; its principal flag is
                // left unset.
                actividadesLista.add(act);
                actividadesLista.add(0, allFilter);
                cbxActividad.setItems(actividadesLista);
                cbxActividad.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * Loads the emisores of GlobalApp.idEmpresa from the "Emisores" result and selects the first.
     * On failure the combo is left untouched, and initialize then skips the sucursal and activity
     * loads.
     */
    private void cargarEmisores(){
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()){
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    /**
     * The detail view is opened with both the clave and the id of the wrapped
     * ComprobanteResumenDto.
     */
    @FXML private void onBtnVerFactura(ActionEvent event) {
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarVerFactura(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getClave(),
                    tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Debe de seleccionar un comprobante.");
        }
    }

    @FXML private void onBtnGenerarResumen(ActionEvent event) {
        // The summary is labelled with the filters shown, so they are searched again first.
        // facturas is null when that search failed.
        onBtnBuscar(event);
        // The check covers both a failed search (null) and a search that returned no rows.
        if (facturas != null && !facturas.isEmpty()){
            mostrarResumenContable(facturas);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "No existen comprobantes para el rango de fechas indicado.");
        }
    }

    /**
     * Builds a debit note ("02") from the selected row. A row that is already a debit note is
     * refused, and a null reply from the confirmation dialog ends the action without creating
     * anything.
     */
    @FXML private void onBtnGeneraNotaDebito(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null){
            // The comparison ignores case, so "02" is refused whatever its letter case.
            if (!tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("02")){
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de crear una nota de débito para el movimiento?");
                if (obs != null){
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    // The text typed in the dialog becomes the reference reason of the new note.
                    generarNota(comp.getClave(), comp.getId(), "02", obs);
                }
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                        "No se puede generar una nota de débito a otra nota de débito.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Debe de seleccionar un comprobante.");
        }
    }

    /**
     * Same flow as the debit note, but it builds type "03" and refuses rows that are already "03".
     */
    @FXML private void onBtnGeneraNotaCredito(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null){
            if (!tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("03")){
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de crear una nota de crédito para la factura?");
                if (obs != null){
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    generarNota(comp.getClave(), comp.getId(), "03", obs);
                }
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                        "No se puede generar una nota de crédito a otra nota de crédito.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Debe de seleccionar un comprobante.");
        }
    }

    /**
     * Only types "01" and "04" can be resent. For example, a "03" row fails both inequality tests
     * and gets the warning, while a "04" row goes on to the confirmation.
     */
    @FXML private void onBtnReenviarFactura(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null){
            if (!tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("01") &&
                    !tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("04")){
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                        "Debe seleccionar una factura o tiquete para reenviar.");
            } else {
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de reenviar la factura?");
                if (obs != null){
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    // A resend always looks the original up by clave, whether or not the company
                    // is in simplified mode.
                    generarReenvioFactura(comp.getClave(), obs);
                }
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Debe de seleccionar un comprobante.");
        }
    }

    @FXML private void onBtnReenviarCorreo(ActionEvent event) {
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // The mail resend view gets the comprobante id, not the clave.
            mostrarReenvioCorreo(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Debe de seleccionar un comprobante.");
        }
    }

    /**
     * Loads the mail resend view and passes it ESTADO.COMPROBANTE.VALUE() as its function and then
     * the id. Both are set before showView displays the view.
     */
    public void mostrarReenvioCorreo(Integer idComp) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(FacturasViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ReenvioCorreoViewController controller = fxmlLoader.getController();
        controller.setFuncion(ESTADO.COMPROBANTE.VALUE());
        controller.setIdComprobante(idComp);
        FuncionesGenerales.showView(root1);
    }

    public void mostrarVerFactura(String clave, int id) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteResumenView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(FacturasViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ComprobanteResumenViewController controller = fxmlLoader.getController();
        // The clave and the id go in one call, before the view is shown.
        controller.setClaveComprobante(clave, id);
        FuncionesGenerales.showView(root1);
    }
    
    /**
     * Sums the totals of the given rows by type: "01" and "04" count as invoices, "02" as debit
     * and "03" as credit, and any other type is left out. For example, rows 01 = 100, 04 = 50 and
     * 03 = 30 give invoices 150, credit 30 and debit 0. These comparisons are case-sensitive,
     * unlike the button handlers.
     */
    public void mostrarResumenContable(ObservableList<ComprobanteResumenDto> facturas) {
        Double totalFacturas = facturas.stream().
                filter(f -> f.getTipoCom().equals("01") || f.getTipoCom().equals("04"))
                .mapToDouble(f -> f.getTotalComprobanteResumen().doubleValue())
                .sum();
        Double totalDebito = facturas.stream()
                .filter(f -> f.getTipoCom().equals("02"))
                .mapToDouble(f -> f.getTotalComprobanteResumen().doubleValue())
                .sum();
        Double totalCredito = facturas.stream()
                .filter(f -> f.getTipoCom().equals("03"))
                .mapToDouble(f -> f.getTotalComprobanteResumen().doubleValue())
                .sum();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ResumenContableView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(FacturasViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ResumenContableViewController controller = fxmlLoader.getController();
        controller.setTotalFacturas(totalFacturas);
        controller.setTotalCredito(totalCredito);
        controller.setTotalDebito(totalDebito);
        // The summary receives the filters currently on screen. onBtnGenerarResumen has just
        // searched with them, so they match the totals.
        controller.setActividad(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
        controller.setFechaIni(dpFechaIni.getValue());
        controller.setFechaFin(dpFechaFin.getValue());
        controller.setIdEmisor(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        controller.setIdSucursal(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        // setDatosResumen runs only after every total and filter above has been set, and before
        // the view is shown.
        controller.setDatosResumen();
        FuncionesGenerales.showView(root1);
    }

    @FXML private void onBtnBuscar(ActionEvent event) {
        // Needs a selected sucursal. The selected activity code and the date range are read inside
        // getFacturas.
        getFacturas(cbxSucursal.getSelectionModel().getSelectedItem().getId(),tipoComprobante);
    }

    /**
     * Changing the emisor reloads its sucursales and then its activities, which may be looked up
     * from its first sucursal.
     */
    @FXML private void onCbxEmisorChanged(ActionEvent event) {
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
    }
    
    private void crearRelacionTv(){
        // Each cell reads a property of the FacturasTv row directly, so a change to that property
        // shows in the table.
        tbcTipo.setCellValueFactory(cd -> cd.getValue().tipo);
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcCliente.setCellValueFactory(cd -> cd.getValue().cliente);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
    }

    private void getFacturas(Integer idSucursal, String tipo){
        // The table is cleared before the query, so a failed search leaves it empty instead of
        // showing the previous rows.
        tv_facturas.getItems().clear();
        ComprobanteService comprobanteService = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        // Dates are sent as LocalDate.toString text in yyyy-MM-dd form, and the activity is sent
        // by code, which is "%" for the all-activities entry.
        Respuesta respuesta = comprobanteService.getComprobanteFiltro(idSucursal,
                dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), tipo,
                cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
        if (respuesta.getEstado()){
            facturas = FXCollections.observableArrayList((List<ComprobanteResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_facturas.getItems().clear();
            tv_facturas.setItems(converterTv(facturas));
        } else {
            // null marks the failure for onBtnGenerarResumen, which then warns that nothing was
            // found.
            facturas = null;
        }
    }

    /**
     * Wraps each dto in a FacturasTv, keeping the order. An empty list gives an empty table.
     */
    private ObservableList<FacturasTv> converterTv(ObservableList<ComprobanteResumenDto> facturas) {
        ObservableList<FacturasTv> facturasTv = FXCollections.observableArrayList();
        for (ComprobanteResumenDto compDto: facturas){
            FacturasTv compTv = new FacturasTv(compDto);
            facturasTv.add(compTv);
        }
        return facturasTv;
    }

    /**
     * The combo is cleared before the result is checked. When the lookup fails it stays empty, and
     * sucursalPrincipal keeps the value from the previous emisor.
     */
    private void cargarSucursales(Integer IdEmisor){
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()){
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
            // An emisor with no sucursales gets a fresh empty dto, so the activity fallback never
            // reads another emisor's sucursal.
            sucursalPrincipal = sucursalLista.isEmpty() ? new SucursalEmisorDto() : sucursalLista.get(0);
        }
    }

    public void setTipoComprobante(String tipoComprobante) {
        // Takes effect on the next search only; rows already shown are not reloaded.
        this.tipoComprobante = tipoComprobante;
    }

    /**
     * Builds a note of the given type from the original comprobante. In simplified mode the
     * original is fetched by id and referenced by that id; otherwise it is fetched and referenced
     * by clave. If the fetch fails, the getter has already notified and nothing is sent.
     */
    private void generarNota(String clave, int comId, String tipo, String obs) {
        ComprobanteElectronicoDto comprobanteReversar;
        if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
            comprobanteReversar = getComprobanteId(comId);
        } else {
            comprobanteReversar = getComprobanteClave(clave);
        }
        /*
            SE GENERA LA NOTA, YA SEA DE CREDITO O DEBITO,
            A PARTIR DEL COMPROBANTE ORIGINAL.
         */
        if (comprobanteReversar != null) {
            // The original type has to be read here, because setTipoCom below overwrites it on the
            // same object. For example, a credit note on a "01" invoice gets tipoDocReferencia
            // "01".
            String tipoDocRef = comprobanteReversar.getTipoCom();
            // The fetched original is reused as the note rather than copied. Every field not
            // overwritten below (client, lines, totals, clave) carries over unchanged from the
            // original.
            ComprobanteElectronicoDto comprobanteNuevo = comprobanteReversar; //se reutiliza el mismo objeto del comprobante original
            // The note takes the document version from the system parameters, not the original's
            // version.
            comprobanteNuevo.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
            // The id is cleared so that the edited object no longer carries the original's id.
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoCom(tipo);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
                // In simplified mode the reference is the original's id as text; for example, id
                // 57 becomes "57".
                comprobanteNuevo.setNumeroDocReferencia(String.valueOf(comId));
            } else {
                comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            }
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setCodigoReferencia("01"); // ANULA DOCUMENTO DE REFERENCIA
            comprobanteNuevo.setRazonReferencia(obs);

            // reversadoTotal is set to "N" on every note built here.
            comprobanteNuevo.setReversadoTotal("N");
            //entonces se hace el hilo.
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }

    private void generarNotaSimplificada(String clave, int idComp, String tipo, String obs) {
        ComprobanteElectronicoDto comprobanteReversar;
        if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
            comprobanteReversar = getComprobanteId(idComp);
        } else {
            comprobanteReversar = getComprobanteClave(clave);
        }
        /*
            SE GENERA LA NOTA, YA SEA DE CREDITO O DEBITO,
            A PARTIR DEL COMPROBANTE ORIGINAL.
         */
        if (comprobanteReversar != null) {
            String tipoDocRef = comprobanteReversar.getTipoCom();
            ComprobanteElectronicoDto comprobanteNuevo = comprobanteReversar; //se reutiliza el mismo objeto del comprobante original
            comprobanteNuevo.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoCom(tipo);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setCodigoReferencia("01"); // ANULA DOCUMENTO DE REFERENCIA
            comprobanteNuevo.setRazonReferencia(obs);

            comprobanteNuevo.setReversadoTotal("N");
            // corre el hilo para mostrar el waiting
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }

    /**
     * Builds a resend of a "01" or "04" comprobante, fetched by clave. The type and the version
     * are not changed, so the reference type equals the resent type; for example, a "04" gives
     * tipoDocReferencia "04". The reference code is "04" instead of the "01" used by notes.
     */
    private void generarReenvioFactura(String clave, String obs) {
        ComprobanteElectronicoDto comprobanteReversar = getComprobanteClave(clave);
        if (comprobanteReversar != null) {
            String tipoDocRef = comprobanteReversar.getTipoCom();
            ComprobanteElectronicoDto comprobanteNuevo = comprobanteReversar;
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setCodigoReferencia("04"); // REENVIO DEL COMPROBANTE
            comprobanteNuevo.setRazonReferencia(obs);
            comprobanteNuevo.setReversadoTotal("N");
            //entonces se hace el hilo.
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }

    /**
     * Returns null when the lookup fails and shows an error notification at that point. Every
     * caller treats null as "stop", so callers do not notify again.
     */
    private ComprobanteElectronicoDto getComprobanteClave(String clave) {
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        Respuesta respuesta = service.getComprobanteClave(clave);
        ComprobanteElectronicoDto comprobanteDto = null;
        if (respuesta.getEstado()){
            // The dto is read from the "ComprobanteElectronico" result key.
            comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }

    /**
     * Same as getComprobanteClave, but looks up by numeric id; generarNota uses it in simplified
     * mode.
     */
    private ComprobanteElectronicoDto getComprobanteId(int id) {
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        Respuesta respuesta = service.getComprobanteById(id);
        ComprobanteElectronicoDto comprobanteDto = null;
        if (respuesta.getEstado()){
            comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }

    /**
     * This shows the waiting panel in the global notification box and then starts the send. The
     * simplified flag decides which send routine runs. On any exception, including a failed FXML
     * load, it shows an error notification and returns false.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            // The notification box is processed before the waiting pane is added and the box is
            // made visible.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            // The waiting controller receives the pane it was loaded into, along with the
            // comprobante.
            waitingViewController.setAnchorPane(ancho);
            // For notes, this is the new type set by generarNota, not the original's. For resends,
            // it is the original type.
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
                waitingViewController.enviarFacturaSimplificada();
            } else {
                waitingViewController.enviarComprobanteElectronico();
            }
            // true only means the send was started without an exception here; the callers shown
            // ignore the result.
            return true;
        } catch (Exception ex) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al enviar el comprobante.");
            return false;
        }
    }
}
