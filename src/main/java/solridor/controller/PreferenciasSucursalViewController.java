/*
 * Edits a branch's default economic activity and its terminal. setSucursalEmisorDto, called after
 * loading with the branch and its emitter, offers the emitter's activities and preselects the
 * branch's current one. Saving requires an activity and a five-digit terminal. It sends a new
 * SucursalEmisorDto that carries only the id, name, emitter id, activity code and terminal, and
 * closes the window on success. The branch object passed in is never modified.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * One branch's settings: the economic activity its documents carry by default (one of its
 * emitter's) and its terminal.
 */
public class PreferenciasSucursalViewController implements Initializable {

    @FXML
    private Label lblSucursal;
    @FXML
    private ComboBox<ActividadEmisorDto> cbxActividad;
    @FXML
    private TextField txtTerminal;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXButton btnCancelar;

    private SucursalEmisorDto sucursalEmisorDto;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The formatter caps the terminal at 5 characters, and the save also requires exactly 5,
        // so "00001" passes while "1" is rejected.
        txtTerminal.setTextFormatter(Formato.getInstance().integerFormat(5));
    }

    /**
     * Fills the form with the branch and offers the activities of its emitter.
     */
    public void setSucursalEmisorDto(SucursalEmisorDto sucursal, EmisorDto emisor) {
        this.sucursalEmisorDto = sucursal;
        lblSucursal.setText(sucursal.getNombre() + " (" + emisor.getNombre() + ")");
        // When the emitter has no activity list, the combo's items are left as they are.
        if (emisor.getActividadesEconomicas() != null) {
            cbxActividad.setItems(FXCollections.observableArrayList(emisor.getActividadesEconomicas()));
        }
        // The item whose code equals the branch's code (ignoring case) is preselected. If none
        // matches, select(null) leaves the combo empty and the user has to choose before saving.
        cbxActividad.getSelectionModel().select(cbxActividad.getItems().stream()
                .filter(a -> a.getCodigo().equalsIgnoreCase(sucursal.getCodigoActividad())).findFirst().orElse(null));
        txtTerminal.setText(sucursal.getTerminal());
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        if (cbxActividad.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar la actividad económica de la sucursal.");
            return;
        }
        // The length check is exact: the terminal must have exactly 5 characters.
        if (txtTerminal.getText() == null || txtTerminal.getText().length() != 5) {
            funcionesGenerales.MostrarModalInfo("La terminal debe de contener 5 digitos.");
            return;
        }
        // A fresh object holding only the fields set below is sent; no other field of the branch
        // is set on it.
        SucursalEmisorDto sucursal = new SucursalEmisorDto();
        sucursal.setId(sucursalEmisorDto.getId());
        sucursal.setNombre(sucursalEmisorDto.getNombre());
        // The emitter is reduced to a new EmisorDto that carries only its id.
        sucursal.setEmisor(new EmisorDto(sucursalEmisorDto.getEmisor().getId()));
        sucursal.setCodigoActividad(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
        sucursal.setTerminal(txtTerminal.getText());

        SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = service.saveSucursalEmisor(sucursal);
        if (respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Preferencias de la sucursal guardadas correctamente.");
            ((Stage) btnGuardar.getScene().getWindow()).hide();
        } else {
            funcionesGenerales.MostrarModalInfo("Error al guardar las preferencias de la sucursal: " + respuesta.getMensaje());
        }
    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }
}
