/*
 * Lists and saves the branches of one emitter of the current company. initialize fills the emitter
 * combo from EmisorService and picks the session's emitter, then cargarSucursales fills the table
 * from SucursalEmisorService. Picking a row copies its name into the text field, and onBtnGuardar
 * either renames that row or creates a new one, then reloads the table. Preferences open in
 * PreferenciasSucursalView with the selected branch and emitter, and the table is reloaded once
 * FuncionesGenerales.showView returns.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * The branches of an emitter: a branch is added or renamed here, and its activity and terminal
 * are set in PreferenciasSucursalView.
 */
public class SucursalViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private TableView<SucursalEmisorDto> tv_sucursales;
    @FXML
    private TableColumn<SucursalEmisorDto, String> tbcNombre;
    @FXML
    private TableColumn<SucursalEmisorDto, String> tbcActividad;
    @FXML
    private TableColumn<SucursalEmisorDto, String> tbcTerminal;
    @FXML
    private TextField txtNombre;
    @FXML
    private JFXButton btnGuardar;

    /**
     * Used only for the info modals shown on errors and confirmations.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each cell copies the getter's value into its own read-only wrapper, so a cell does not
        // follow later changes to the DTO; the table changes only when cargarSucursales replaces
        // its items.
        tbcNombre.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getNombre()));
        tbcActividad.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getCodigoActividad()));
        tbcTerminal.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getTerminal()));
        // Input to the name field goes through a formatter from Formato with 80 as its limit.
        txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        // Only a non-null selection fills the field; clearing the selection, as onBtnNuevo does,
        // leaves the caller to clear the text.
        tv_sucursales.getSelectionModel().selectedItemProperty().addListener((obs, antes, ahora) -> {
            if (ahora != null) {
                txtNombre.setText(ahora.getNombre());
            }
        });
        // Services are looked up in AppContext by name and cast; emitters are those of
        // GlobalApp.idEmpresa.
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            List<EmisorDto> emisores = (List<EmisorDto>) respuesta.getResultado("Emisores");
            cbxEmisor.setItems(FXCollections.observableArrayList(emisores));
            // Chooses the session's emitter, else the first one, else null when the list is empty;
            // with ids 3 and 7 and idEmisor 7 it selects 7, and with idEmisor 9 it selects 3.
            cbxEmisor.getSelectionModel().select(emisores.stream()
                    .filter(e -> Objects.equals(e.getId(), GlobalApp.idEmisor)).findFirst()
                    .orElse(emisores.isEmpty() ? null : emisores.get(0)));
            // With no emitter selected cargarSucursales returns at once, so the table stays empty.
            cargarSucursales();
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los emisores.");
        }
    }

    @FXML
    private void onCbxEmisor(ActionEvent event) {
        // Reloading after a change of emitter also clears the name field, so a stale name is not
        // saved under the new emitter.
        cargarSucursales();
    }

    /**
     * Does nothing when no emitter is selected; a failed answer keeps the table's previous items,
     * but the name field is cleared in both cases.
     */
    private void cargarSucursales() {
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        if (emisor == null) {
            return;
        }
        SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = service.getSucursalesEmi(emisor.getId());
        if (respuesta.getEstado()) {
            // The branches come under the key "SucursalEmisor"; replacing the items also drops the
            // table's selection.
            tv_sucursales.setItems(FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor")));
        }
        // The selection is gone after a reload, so an empty field matches a form that will create
        // a new branch.
        txtNombre.clear();
    }

    @FXML
    private void onBtnNuevo(ActionEvent event) {
        // With no selected row, onBtnGuardar creates a branch instead of renaming one.
        tv_sucursales.getSelectionModel().clearSelection();
        txtNombre.clear();
        txtNombre.requestFocus();
    }

    /**
     * Renames the selected branch, or adds one when none is selected. A new branch takes the
     * emitter's principal activity and default terminal, to be changed in its preferences.
     */
    @FXML
    private void onBtnGuardar(ActionEvent event) {
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // isBlank also rejects names made only of spaces, such as "   ".
        if (emisor == null || txtNombre.getText().isBlank()) {
            funcionesGenerales.MostrarModalInfo("Debe de indicar el emisor y el nombre de la sucursal.");
            return;
        }
        SucursalEmisorDto seleccionada = tv_sucursales.getSelectionModel().getSelectedItem();
        // A fresh DTO is sent each time: an existing row keeps its id, activity and terminal so
        // only the name changes, while a new row has no id.
        SucursalEmisorDto sucursal = new SucursalEmisorDto();
        if (seleccionada != null) {
            sucursal.setId(seleccionada.getId());
            sucursal.setCodigoActividad(seleccionada.getCodigoActividad());
            sucursal.setTerminal(seleccionada.getTerminal());
        } else {
            // Takes the code of the first activity whose principal is "S" in any case; with
            // activities A "N" and B "S" it takes B's code, and with no list or no "S" it is null.
            sucursal.setCodigoActividad(emisor.getActividadesEconomicas() == null ? null
                    : emisor.getActividadesEconomicas().stream().filter(a -> "S".equalsIgnoreCase(a.getPrincipal()))
                            .map(ActividadEmisorDto::getCodigo).findFirst().orElse(null));
            sucursal.setTerminal(emisor.getTerminalDefecto());
        }
        sucursal.setNombre(txtNombre.getText().trim());
        // The emitter is sent as a reference holding only its id.
        sucursal.setEmisor(new EmisorDto(emisor.getId()));

        SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = service.saveSucursalEmisor(sucursal);
        if (respuesta.getEstado()) {
            // Reloading shows the saved row and clears the form and selection, so the next save
            // creates a branch unless a row is picked again.
            cargarSucursales();
            funcionesGenerales.MostrarModalInfo("Sucursal guardada correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo("Error al guardar la sucursal: " + respuesta.getMensaje());
        }
    }

    @FXML
    private void onBtnPreferencias(ActionEvent event) {
        // Preferences always belong to one existing branch, so a row must be selected.
        SucursalEmisorDto seleccionada = tv_sucursales.getSelectionModel().getSelectedItem();
        if (seleccionada == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una sucursal.");
            return;
        }
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PreferenciasSucursalView.fxml"));
        try {
            Parent root = fxmlLoader.load();
            PreferenciasSucursalViewController controller = fxmlLoader.getController();
            // The controller receives the branch and the current emitter before the view is shown.
            controller.setSucursalEmisorDto(seleccionada, cbxEmisor.getSelectionModel().getSelectedItem());
            FuncionesGenerales.showView(root);
            // Reloads so changes made in the preferences view appear in the activity and terminal
            // columns.
            cargarSucursales();
        } catch (IOException ex) {
            // A failure to load the view is only logged; the user sees no modal.
            Logger.getLogger(SucursalViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
