/*
 * Modal client picker for an emitter. initialize binds the columns and loads every receptor of
 * GlobalApp.idEmisor with an empty name filter, while the search button filters by the typed name
 * using the idEmisor field, which the opener sets through setIdEmisor. Choosing a row stores its
 * ReceptorDto and sets selecciono before hiding, cancel clears both, and the opener reads them
 * through getReceptorSeleccionado and isModifico.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ClienteTv;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;
import solridor.model.TipoExoneracionDto;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class BusquedaClienteViewController implements Initializable {

    @FXML
    private TextField busquedaClienteViewController;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private TextField txtNombre;

    ObservableList<ClienteTv> clientesTv;
    ObservableList<ReceptorDto> clientes;
    @FXML
    private TableView<ClienteTv> tv_clientes;
    @FXML
    private TableColumn<ClienteTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<ClienteTv, String> tbcNombre;
    ObservableList<TipoExoneracionDto> tipoExoneracionLista;

    /**
     * Starts as an empty ReceptorDto, becomes null on cancel, and holds the chosen receptor only
     * when selecciono is true.
     */
    ReceptorDto receptorSeleccionado = new ReceptorDto();
    public boolean selecciono = false;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Null until setIdEmisor is called; only the search button reads it, so searching before it is
     * set passes null to the service.
     */
    Integer idEmisor = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();
        ReceptorService receptorService = (ReceptorService)AppContext.getInstance().get("ReceptorService");
        // initialize runs during FXML loading, before the opener can call setIdEmisor, so the
        // initial load takes the emitter id from GlobalApp.
        Respuesta respuesta = receptorService.getReceptorEmisorYNombre(GlobalApp.idEmisor, "");
        if(respuesta.getEstado()){
            clientes = FXCollections.observableArrayList((List<ReceptorDto>)respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_clientes.setItems(converterTv(clientes));
        }
    }    

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage)btnCancelar.getScene().getWindow();
        stage.hide();
        this.selecciono = false;
        // Nulled after hiding, so a caller that skips the isModifico check gets null here.
        this.receptorSeleccionado = null;
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        Stage stage = (Stage)btnCancelar.getScene().getWindow();
        // Both checks reject an empty selection; without one a message is shown and the window
        // stays open.
        if(!this.tv_clientes.getSelectionModel().isEmpty() && this.tv_clientes.getSelectionModel().getSelectedItem() != null){
            this.receptorSeleccionado = this.tv_clientes.getSelectionModel().getSelectedItem().getReceptor();
            this.selecciono = true;
            stage.hide();    
        }
        else{
           funcionesGenerales.MostrarModalInfo("Debe de seleciionar un cliente."); 
        }
    }
    
    @FXML
    private void onBtnBuscar(ActionEvent event) {
        getReceptores();
    }
    
    private void getReceptores(){
        ReceptorService receptorService = (ReceptorService)AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = receptorService.getReceptorEmisorYNombre(idEmisor, txtNombre.getText());
        // A failed lookup leaves the previous rows in place without a message.
        if(respuesta.getEstado()){
            clientes = FXCollections.observableArrayList((List<ReceptorDto>)respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_clientes.setItems(converterTv(clientes));
        }
    }

    private void crearRelacionTv() {
        tbcIdentificacion.setCellValueFactory(cd -> cd.getValue().identificacion);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
    }

    public ReceptorDto getReceptorSeleccionado() {
        return receptorSeleccionado;
    }

    public void setReceptorSeleccionado(ReceptorDto receptorSeleccionado) {
        this.receptorSeleccionado = receptorSeleccionado;
    }

    /**
     * Returns selecciono, which is true only after a row was chosen through the save button.
     */
    public boolean isModifico() {
        return selecciono;
    }

    public void setModifico(boolean selecciono) {
        this.selecciono = selecciono;
    }

    /**
     * Wraps each ReceptorDto in a ClienteTv, keeping the order of the service result.
     */
    private ObservableList<ClienteTv> converterTv(ObservableList<ReceptorDto> clientes) {
        ObservableList<ClienteTv> clienteTv = FXCollections.observableArrayList();
        for(ReceptorDto receptorDto : clientes){
            ClienteTv cliTv = new ClienteTv(receptorDto);
            clienteTv.add(cliTv);
        }
        return clienteTv;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }
    
}
