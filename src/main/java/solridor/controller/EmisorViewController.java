/*
 * Shows the emitters of the current company in a table and opens the create, edit, preferences and
 * activities windows for them. The emitters come from the EmisorService held in AppContext, using
 * GlobalApp.idEmpresa. Each EmisorDto is wrapped in an EmisorTv row. The table's columns read
 * properties of those rows. After the create and edit windows are shown, the list is fetched again
 * so the table reflects what was saved there.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.EmisorTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class EmisorViewController implements Initializable {

    ObservableList<EmisorTv> emisoresTv;
    ObservableList<EmisorDto> emisores;
    /**
     * Holds the DTO of the row that was last acted on. It starts as an empty EmisorDto so it is
     * not null before any selection.
     */
    public EmisorDto emisorSeleccionado = new EmisorDto();
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @FXML
    private TableView<EmisorTv> tv_emisores;
    @FXML
    private TableColumn<EmisorTv, String> tbcEstado;
    @FXML
    private TableColumn<EmisorTv, String> tbcCorreo;
    @FXML
    private TableColumn<EmisorTv, String> tbcTelefono;
    @FXML
    private TableColumn<EmisorTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<EmisorTv, String> tbcNombreComercial;
    @FXML
    private TableColumn<EmisorTv, String> tbcNombre;

    /**
     * Column bindings are set before the first load so the rows are displayed as soon as they
     * arrive.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();
        getEmisores();
    }

    /**
     * Loads on the calling thread. When the response's state is false, the table keeps whatever
     * rows it already had.
     */
    private void getEmisores() {
        //Recuperar los emisores
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            // The "Emisores" result is cast unchecked to a list of EmisorDto.
            emisores = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            tv_emisores.getItems().clear();
            // A fresh row list replaces the table's items. Row objects are not reused between
            // loads.
            tv_emisores.setItems(converterTv(emisores));
        }
    }

    @FXML
    private void OnBtnCrearEmisor(ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantEmisorView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(EmisorViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantEmisorViewController mantEmisorViewController = fxmlLoader.getController();
        // The flag is set after load(), so the maintenance controller's initialize has already run
        // before it sees this value.
        mantEmisorViewController.nuevoEmisor = true;
        FuncionesGenerales.showView(root1);
        // Reloads as soon as showView returns.
        getEmisores();
    }

    /**
     * Nothing is loaded without a selected row; the user gets an info notification instead.
     */
    @FXML
    private void OnBtnPreferencias() {
        if (tv_emisores.getSelectionModel().getSelectedItem() != null) {
            emisorSeleccionado = tv_emisores.getSelectionModel().getSelectedItem().getEmisorDto();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PreferenciasEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(EmisorViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            PreferenciasEmisorViewController controller = fxmlLoader.getController();
            // The selected DTO is handed to the preferences controller after its FXML is loaded.
            controller.setEmisorDto(emisorSeleccionado);
            FuncionesGenerales.showView(root1);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de seleccionar un emisor.");
        }
    }

    @FXML
    private void OnBtnActividades() {
        EmisorTv seleccionado = tv_emisores.getSelectionModel().getSelectedItem();
        // Unlike the preferences action, an empty selection here resets emisorSeleccionado to null
        // rather than keeping the previous emitter.
        emisorSeleccionado = seleccionado != null ? seleccionado.getEmisorDto() : null;
        if (emisorSeleccionado != null) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActividadesEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(EmisorViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            ActividadesEmisorViewController controller = fxmlLoader.getController();
            controller.setEmisorDto(emisorSeleccionado);
            FuncionesGenerales.showView(root1);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de seleccionar un emisor para continuar.");
        }

    }

    /**
     * With no selected row this does nothing and shows no message.
     */
    @FXML
    private void onBtnVerEditar(ActionEvent event) {
        if (tv_emisores.getSelectionModel().getSelectedItem() != null) {
            emisorSeleccionado = tv_emisores.getSelectionModel().getSelectedItem().getEmisorDto();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(EmisorViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            MantEmisorViewController mantEmisorViewController = fxmlLoader.getController();
            // Opens the same maintenance view as creation, but with the flag false and the
            // selected emitter passed in.
            mantEmisorViewController.nuevoEmisor = false;
            mantEmisorViewController.setEmisorSeleccionado(emisorSeleccionado);
            FuncionesGenerales.showView(root1);
            getEmisores();
        }
    }

    /**
     * Each column returns the row's own property object rather than a copy, so the cell shows
     * later changes to that property.
     */
    private void crearRelacionTv() {
        //Mapeo de las propiedades.
        tbcTelefono.setCellValueFactory(cd -> cd.getValue().telefono);
        tbcCorreo.setCellValueFactory(cd -> cd.getValue().correo);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcIdentificacion.setCellValueFactory(cd -> cd.getValue().numeroIdentificacion);
        tbcNombreComercial.setCellValueFactory(cd -> cd.getValue().nombreComercial);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
    }

    /**
     * Builds one EmisorTv per DTO in list order. An empty list gives an empty table.
     */
    private ObservableList<EmisorTv> converterTv(ObservableList<EmisorDto> emisores) {
        ObservableList<EmisorTv> emisoresTv = FXCollections.observableArrayList();
        for (EmisorDto emiDto : emisores) {
            EmisorTv emiTv = new EmisorTv(emiDto);
            emisoresTv.add(emiTv);
        }
        return emisoresTv;
    }

}
