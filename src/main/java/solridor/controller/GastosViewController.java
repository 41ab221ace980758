/*
 * Drives the expenses screen: on load it binds the table columns, fills the emisor combo for the
 * current company, preselects the global emisor and sets both date pickers to today. Searching
 * sends the chosen emisor and the two dates to the receipts service, keeps the returned summaries
 * in comprobantes and shows them as GastosTv rows. Generating the summary searches again, then
 * adds up totals and taxes and hands them, with the dates and emisor id, to a separate summary
 * window.
 */
package solridor.controller;

import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.EmisorDto;
import solridor.model.GastosTv;
import solridor.model.GlobalApp;
import solridor.service.ComprobanteRecepcionService;
import solridor.service.EmisorService;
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
import java.util.Objects;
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

public class GastosViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private TableView<GastosTv> tv_facturas;
    @FXML
    private TableColumn<GastosTv, String> tbcClave;
    @FXML
    private TableColumn<GastosTv, String> tbcTipo;
    @FXML
    private TableColumn<GastosTv, String> tbcEmisor;
    @FXML
    private TableColumn<GastosTv, String> tbcFechaFactura;
    @FXML
    private TableColumn<GastosTv, String> tbcFechaRecepcion;
    @FXML
    private TableColumn<GastosTv, Number> tbcImpuestos;
    @FXML
    private TableColumn<GastosTv, Number> tbcMontoTotal;
    
    EmisorDto emisorSeleccionado = null;
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Last search result; it is set to null when the service reports failure, which
     * onBtnGenerarResumen treats the same as an empty list.
     */
    ObservableList<ComprobanteRecepcionResumenDto> comprobantes;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any rows can be set, and emisores are loaded before the global
        // emisor lookup below because that lookup searches the combo's items.
        crearRelacionTv();
        cargarEmisores();
        
        if (GlobalApp.idEmisor != null) {
            // Looks for the emisor whose id equals GlobalApp.idEmisor; if none matches, it
            // reselects the current item, which cargarEmisores set to the first entry, or nothing
            // when that load failed.
            EmisorDto emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(cbxEmisor.getSelectionModel().getSelectedItem());
            cbxEmisor.getSelectionModel().select(emi);
        }
        //--> Actualizar a la fecha actual la selección de las fechas
        Date date = new Date();
        Instant instant = date.toInstant();
        // Converts the current instant to a calendar date in the system time zone, so both pickers
        // start on the local today and a first search covers a single day.
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
    }    

    @FXML
    private void onBtnGenerarResumen(ActionEvent event) {
        // The summary is labelled with the emisor and dates shown, so they are searched again first.
        onBtnBuscar(event);
        // A failed search leaves comprobantes null and an empty result leaves it empty; both lead
        // to the info modal instead of the summary window.
        if(comprobantes != null && !comprobantes.isEmpty()){
            mostrarResumenGastos(comprobantes);
        }else{
            funcionesGenerales.MostrarModalInfo("No existen comprobantes en para el rango de fechas indicado.");
        } 
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        // Without a selected emisor nothing is queried and the table keeps its previous rows.
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) {
            getComprobantes(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un emisor.");
        }
    }
    
    private void crearRelacionTv() {
        tbcClave.setCellValueFactory(cd-> cd.getValue().consecutivo);
        tbcEmisor.setCellValueFactory(cd-> cd.getValue().emisor);      
        tbcFechaFactura.setCellValueFactory(cd-> cd.getValue().fechaFactura);       
        tbcFechaRecepcion.setCellValueFactory(cd-> cd.getValue().fechaRecepcion);        
        tbcImpuestos.setCellValueFactory(cd-> cd.getValue().montoImpuestos);        
        tbcMontoTotal.setCellValueFactory(cd-> cd.getValue().montoTotal);        
        tbcTipo.setCellValueFactory(cd-> cd.getValue().tipo);     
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
    
    private void getComprobantes(Integer idEmisor) {
        ComprobanteRecepcionService comprobanteService = (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
        // Both picker dates go to the service as LocalDate.toString text in ISO yyyy-MM-dd form,
        // so each picker must hold a value here.
        Respuesta respuesta = comprobanteService.getGastosEmisor(idEmisor, dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
        
        if (respuesta.getEstado()) {             
            // The list is read under the ESTADO.OK.VALUE() key and copied into a new observable
            // list, then converted so the table shows one GastosTv row per summary.
            comprobantes = FXCollections.observableArrayList((List<ComprobanteRecepcionResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_facturas.getItems().clear();
            tv_facturas.setItems(converterTv(comprobantes));
        } else {
            comprobantes = null;
            tv_facturas.getItems().clear();
        }
    }
    
    /**
     * Wraps each summary in a GastosTv in the same order; an empty input yields an empty list.
     */
    private ObservableList<GastosTv> converterTv(ObservableList<ComprobanteRecepcionResumenDto> facturas) {
        ObservableList<GastosTv> facturasTv = FXCollections.observableArrayList();
        GastosTv compTv;
        for (ComprobanteRecepcionResumenDto compDto : facturas) {
            compTv = new GastosTv(compDto);
            facturasTv.add(compTv);
        }
        return facturasTv;
    }
    
    public void mostrarResumenGastos(ObservableList<ComprobanteRecepcionResumenDto> comprobantes) {

        // Sums as doubles across all summaries, e.g. totals of 100.50 and 200 give 300.5, and
        // taxes of 13 and 26 give 39.
        Double totalGastos = comprobantes.stream().mapToDouble(f -> f.getTotalComprobante().doubleValue()).sum();
        Double totalIva = comprobantes.stream().mapToDouble(f -> f.getTotalImpuesto().doubleValue()).sum();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ResumenGastosView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(GastosViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Values are passed through setters on the loaded controller and setDatosResumen is called
        // only after all of them, before the view is shown; the emisor id comes from the current
        // combo selection, so one must be selected.
        ResumenGastosViewController controller = fxmlLoader.getController();
        controller.setTotalGastos(totalGastos);
        controller.setTotalImpuesto(totalIva);
        controller.setFechaIni(dpFechaIni.getValue());
        controller.setFechaFin(dpFechaFin.getValue());
        controller.setIdEmisor(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        controller.setDatosResumen();      
        FuncionesGenerales.showView(root1);
    }
}
