/*
 * Lists the receptores of one emisor and opens the maintenance form to create or edit them. On
 * start the table columns are bound to ReceptorTv properties, the emisores of GlobalApp.idEmpresa
 * fill the combo with the first one selected, and that emisor's receptores are loaded. Every later
 * reload goes through getReceptores with the selected emisor id and the text in txtNombre.
 * Creating or editing loads MantReceptorView.fxml, passes it the emisor id, shows it through
 * FuncionesGenerales.showView and then reloads the table.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;
import solridor.model.ReceptorTv;
import solridor.service.EmisorService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ReceptorViewController implements Initializable {

    /**
     * Starts as an empty ReceptorDto, not null, and afterwards holds the receptor of the last row
     * opened through onBtnVerEditar.
     */
    public ReceptorDto receptorSeleccionado = new ReceptorDto();

    @FXML
    private TextField txtNombre;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private TableView<ReceptorTv> tv_receptores;
    @FXML
    private TableColumn<ReceptorTv, String> tbcNombre;
    @FXML
    private TableColumn<ReceptorTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<ReceptorTv, String> tbcTelefono;
    @FXML
    private TableColumn<ReceptorTv, String> tbcCorreo;
    @FXML
    private TableColumn<ReceptorTv, String> tbcEstado;

    /**
     * Set only when the emisor service answers successfully; otherwise it stays null and the combo
     * keeps no items.
     */
    ObservableList<EmisorDto> emisoresLista;
    EmisorDto emisorSeleccionado = null;
    ObservableList<ReceptorTv> receptoresTv;
    /**
     * Last ReceptorDto list returned for the selected emisor and name filter, replaced on each
     * successful load.
     */
    ObservableList<ReceptorDto> receptores;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any data arrives so the first load already renders through the
        // cell factories.
        crearRelacionTv();
        cargarEmisores();
        // An empty combo means no emisores were loaded, so there is no id to query; when items
        // exist cargarEmisores has already selected the first one.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            // The emisor list comes back under the "Emisores" key of the Respuesta, not under
            // ESTADO.OK.
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            // Selecting the first item lets initialize and the handlers read a selected emisor
            // without a null check, e.g. with emisores A and B loaded, A's id is the one queried.
            cbxEmisor.getSelectionModel().selectFirst();
        }

    }

    @FXML
    private void OnBtnCrearReceptor(ActionEvent event) {
        // With no emisor loaded there is none to create the client for.
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantReceptorView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ReceptorViewController.class.getName()).log(Level.SEVERE, null, ex);

        }

        // The maintenance controller is taken from the same loader after load, so it is the
        // instance bound to root1.
        MantReceptorViewController mantReceptorViewController = fxmlLoader.getController();
        mantReceptorViewController.desdeFacturacion = false;
        // The new receptor is created for the emisor selected in the combo at the moment the
        // button is pressed.
        mantReceptorViewController.idEmisor = cbxEmisor.getSelectionModel().getSelectedItem().getId();
        FuncionesGenerales.showView(root1);

        // Reloads after showView returns so the table is queried again with the current emisor and
        // name filter.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }

    @FXML
    private void onBtnVerEditar() {
        // Without a selected row the button does nothing.
        if (tv_receptores.getSelectionModel().getSelectedItem() != null) {
            receptorSeleccionado = tv_receptores.getSelectionModel().getSelectedItem().getReceptor();
            editarReceptor(receptorSeleccionado);
        }

    }

    @FXML
    private void onCbxEmisorChanged() {
        // Switching emisor reloads the table, keeping whatever name filter is typed in txtNombre.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }

    @FXML
    private void onBtnBuscar() {
        // Search reloads with the current emisor and the text now in txtNombre.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }
    //*****************************************************************************
    //*************************FUNCIONES INTERNAS**********************************
    //*****************************************************************************

    //LIGA OBJETOS FXML
    private void crearRelacionTv() {

        // Each cell reads the matching property field of its ReceptorTv row.
        tbcCorreo.setCellValueFactory(cd -> cd.getValue().correo);
        tbcIdentificacion.setCellValueFactory(cd -> cd.getValue().identificacion);
        tbcTelefono.setCellValueFactory(cd -> cd.getValue().telefono);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
    }

    private void getReceptores(Integer idEmisor) {

        ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        // The service filters by emisor id and by the text typed in txtNombre, passed as it
        // stands.
        Respuesta respuesta = receptorService.getReceptorEmisorYNombre(idEmisor, txtNombre.getText());

        // On a failed answer nothing is changed, so the table keeps the rows of the previous load.
        if (respuesta.getEstado()) {
            // Receptores come back under the key ESTADO.OK.VALUE().
            receptores = FXCollections.observableArrayList((List<ReceptorDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_receptores.getItems().clear();
            // The table gets a new list built from the DTOs; an empty result leaves an empty
            // table.
            tv_receptores.setItems(converterTv(receptores));
        }

    }

    private ObservableList<ReceptorTv> converterTv(ObservableList<ReceptorDto> receptores) {
        // Builds a fresh local list, one ReceptorTv per ReceptorDto in the same order; the
        // receptoresTv field is not touched.
        ObservableList<ReceptorTv> receptoresTv = FXCollections.observableArrayList();

        for (ReceptorDto recDto : receptores) {
            ReceptorTv recTv = new ReceptorTv(recDto);
            receptoresTv.add(recTv);
        }

        return receptoresTv;
    }

    /**
     * Opens the maintenance form on an existing receptor, passing the emisor through setIdEmisor
     * and the DTO through setReceptor, then reloads the list.
     */
    public void editarReceptor(ReceptorDto receptor) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantReceptorView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ReceptorViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        MantReceptorViewController mantReceptorViewController = fxmlLoader.getController();
        // Reads the selected emisor, so a combo with nothing selected cannot reach this point
        // safely from a row edit.
        mantReceptorViewController.setIdEmisor(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        mantReceptorViewController.setReceptor(receptor);
        mantReceptorViewController.desdeFacturacion = false;

        FuncionesGenerales.showView(root1);

        // Reloads after the form returns, using the same emisor and filter as before it opened.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }

}
