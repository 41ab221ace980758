/*
 * Controls a JavaFX screen that lists proforma summaries for one emisor branch, filtered by a date
 * range and client text, and acts on the selected row. initialize binds the table columns, loads
 * the emisores of GlobalApp.idEmpresa, restores the emisor and branch stored in GlobalApp, and
 * sets both date pickers to today. Searching asks ProformaService for matching summaries and wraps
 * each one in a FacturasTv row for the table. The buttons work on the selected row: they open a
 * summary view, open a resend-email dialog, delete the proforma and refresh, or load it into the
 * invoicing view in the main panel. Services come from the AppContext registry by name, and shared
 * selection state lives in static GlobalApp fields.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.EmisorDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.ProformaService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class ProformasViewController implements Initializable {

    ObservableList<FacturasTv> facturasTv;
    /**
     * Holds the summaries from the last search, or null after a failed search; the table shows
     * FacturasTv wrappers of these, not the list itself.
     */
    ObservableList<ComprobanteResumenDto> facturas;
    public ComprobanteResumenDto facturaSeleccionada = new ComprobanteResumenDto();
    
    EmisorDto emisorSeleccionado = null;
    /**
     * Both lists are replaced on every load and set directly as the combo box items.
     */
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<SucursalEmisorDto> sucursalLista;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    TextField txtCliente;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    DatePicker dpFechaIni;
    @FXML
    DatePicker dpFechaFin;

    //FACTURA
    public String tipoComprobante;
    
    // TABLA DE LOS DATOS DE FActuras
    @FXML
    private TableView<FacturasTv> tv_facturas;
    @FXML
    private TableColumn<FacturasTv, String> tbcCodigo;
    @FXML
    private TableColumn<FacturasTv, String> tbcFecha;
    @FXML
    private TableColumn<FacturasTv, String> tbcCliente;
    @FXML
    private TableColumn<FacturasTv, Number> tbcTotal;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * The order matters: columns are bound first, emisores must exist before a stored emisor can
     * be matched, and branches can only be loaded once an emisor is selected.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        //LLAMAR AL MOTODO PARA CREAR LA RELACION DE LA TABLA FACTURAS
        crearRelacionTv();

        //CARGAR DATA DEL EMISOR
        cargarEmisores();

        // cargarEmisores has already selected the first emisor. If GlobalApp.idEmisor matches no
        // loaded item, that first emisor stays selected.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> GlobalApp.idEmisor.equals(c.getId()))
                    .findAny()
                    .orElse(cbxEmisor.getSelectionModel().getSelectedItem());
            cbxEmisor.getSelectionModel().select(emi);
        }
        //Cargar data la sucursal (none when no emisor was loaded)
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            // Loads the branches of whichever emisor ended up selected, which is either the stored
            // one or the first in the list.
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }

        // This runs only after cargarSucursales, which replaces the branch items and preselects
        // the first, so the stored branch can be matched against the new list. If it is not
        // among them, the first branch stays selected.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                    .filter(c -> GlobalApp.idSucursal.equals(c.getId()))
                    .findAny()
                    .orElse(cbxSucursal.getSelectionModel().getSelectedItem());

            cbxSucursal.getSelectionModel().select(suc);
        }
        
        // Converts the current instant to a LocalDate in the machine's time zone, so both pickers
        // start on today's date.
        Date date = new Date();
        Instant instant = date.toInstant();
         LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
    }

    /**
     * When the service reports failure, the combo box is left unchanged, so on first load it stays
     * empty and initialize skips loading branches.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");

        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            // The result is read under the key "Emisores" and cast without a check to a list of
            // EmisorDto.
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));

            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    //FUNCIONES y PROCEDIMIENTOS
    
    @FXML
    private void onBtnVerFactura(ActionEvent event) {
        // Passes the id of the ComprobanteResumenDto wrapped by the selected row, not the row
        // itself.
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarVerFactura(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnReenviarCorreo(ActionEvent event) {
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarReenvioCorreo(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnEliminarProforma(ActionEvent event){
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // If the user declines, nothing is removed and the table is not refreshed.
            if(funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de eliminar la proforma?")){
                ProformaService proformaService = (ProformaService) AppContext.getInstance().get("ProformaService");
                Respuesta respuesta = proformaService.removeProformaId(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
                if(respuesta.getEstado()){
                    funcionesGenerales.MostrarModalInfo("Proforma eliminada correctamente.");
                }else{
                    funcionesGenerales.MostrarModalInfo("Error al intentar elimimar la proforma, intente más tarde.");
                }
                
                // Reloads whether the delete succeeded or failed, using the current branch, dates
                // and client text, so the table matches what the service now holds.
                getProformas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), txtCliente.getText());
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }
    
    @FXML
    private void onBtnFacturar(ActionEvent event) throws java.io.IOException {
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // This is null when the lookup fails. In that case getProformaId has already shown the
            // error modal and there is nothing to invoice.
            ComprobanteProformaDto proformaDto = getProformaId(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
            // The IOException declared by this method can only come from loading the FXML below,
            // after the proforma has been fetched.
            if (proformaDto == null) {
                return;
            }
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionViewController controller = fxmlLoader.getController();
            // The invoicing controller is given the document type code "01" before it receives the
            // proforma.
            controller.setTipoComprobanteGlobal("01");
            controller.cargarProforma(proformaDto);
            // Replaces everything in the main panel, so this screen is swapped out for the
            // invoicing view.
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    /**
     * Returns the full proforma stored under the ESTADO.OK key of the response, or null after
     * showing an error modal; callers must check for null.
     */
    private ComprobanteProformaDto getProformaId(Integer id){
        ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
        Respuesta respuesta = service.getProformaId(id);
        ComprobanteProformaDto comprobanteDto = null;
        if(respuesta.getEstado()){
                comprobanteDto = (ComprobanteProformaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        }else{
            comprobanteDto = null;
            funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos del comprobante.");
        }
        return comprobanteDto;
     }
    
    public void mostrarReenvioCorreo(Integer idComp) {

        // Loads the dialog, then marks it as working on a proforma and passes the proforma id, all
        // before FuncionesGenerales.showView displays it.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProformasViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        //Obtener la referencia del controller
        ReenvioCorreoViewController controller = fxmlLoader.getController();
        controller.setFuncion(ESTADO.PROFORMA.VALUE());
        controller.setIdComprobante(idComp);

        FuncionesGenerales.showView(root1);
    }

    public void mostrarVerFactura(Integer id) {

        // Same pattern as the resend dialog: the summary view gets the proforma id before it is
        // shown.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProformaResumenView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProformasViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        //Obtener la referencia del controller
        ProformaResumenViewController controller = fxmlLoader.getController();
        controller.setIdProforma(id);
        
        FuncionesGenerales.showView(root1);
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        // A branch is required; the client text is passed as typed, including an empty string.
        if (cbxSucursal.getSelectionModel().getSelectedItem() != null) {
            getProformas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), txtCliente.getText());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una sucursal.");
        }
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        // Switching emisor reloads the branches, which clears the old ones and preselects the
        // first new branch.
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }

    /**
     * Each column returns the observable property field of FacturasTv itself, so a cell updates
     * when that property changes.
     */
    private void crearRelacionTv() {
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcCliente.setCellValueFactory(cd -> cd.getValue().cliente);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);

    }

    //OBTENER LISTA DE FACTURAS
    private void getProformas(Integer idSucursal, String cliente) {

        ProformaService proformaService = (ProformaService) AppContext.getInstance().get("ProformaService");
        // Both dates are sent as LocalDate.toString text in ISO yyyy-MM-dd form, together with the
        // branch id and the client filter.
        Respuesta respuesta = proformaService.getComprobanteFiltro(idSucursal, dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(), cliente);

        // When the service reports failure, facturas and the table are both cleared, so no rows
        // of an earlier search stay on screen.
        if (respuesta.getEstado()) {
            facturas = FXCollections.observableArrayList((List<ComprobanteResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));

            // The current items are cleared before the new list is set.
            tv_facturas.getItems().clear();
            tv_facturas.setItems(converterTv(facturas));

        } else {
            facturas = null;
            tv_facturas.getItems().clear();
        }
    }

    /**
     * Builds one FacturasTv per summary, in the same order; an empty input gives an empty list.
     * The local list hides the field of the same name.
     */
    private ObservableList<FacturasTv> converterTv(ObservableList<ComprobanteResumenDto> facturas) {
        ObservableList<FacturasTv> facturasTv = FXCollections.observableArrayList();

        for (ComprobanteResumenDto compDto : facturas) {
            FacturasTv compTv = new FacturasTv(compDto);
            facturasTv.add(compTv);
        }

        return facturasTv;
    }
 
    private void cargarSucursales(Integer IdEmisor) {

        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);

        // Clearing happens before the service result is checked, so after a failure the combo box
        // is empty with no selection, and a search then asks the user to pick a branch.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            // The result is read under the key "SucursalEmisor".
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }

    }

    //GETTER and SETTER
    public void setTipoComprobante(String tipoComprobante) {
        this.tipoComprobante = tipoComprobante;
    }

    /**
     * Returns true only when every step below completes, including starting the send. Any
     * exception, a failed FXML load among them, gives false, and the waiting view may already have
     * been added to the notifications panel.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        AnchorPane ancho;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            ancho = fxmlLoader.load();

            // The notifications panel is prepared before it is made visible and given the new
            // waiting view.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = fxmlLoader.getController();
            // The waiting controller receives its own pane, the document type and the comprobante
            // before enviarComprobanteElectronico starts the send.
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
