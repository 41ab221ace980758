/*
 * Maintains the company's collaborators with a table and a form. Selecting a row copies it into
 * the form, while limpiar clears both the selection and the form, which makes the next save a new
 * record. onBtnGuardar checks the inputs and builds a Colaborador that carries the selected row's
 * id, or null for a new one. It saves through ColaboradorService, then reloads the table and
 * clears the form.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.Colaborador;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.service.ColaboradorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * The company's collaborators: name, the percentage of a line they get by default, and state.
 * Selecting a row edits it; with no row selected the form adds one.
 */
public class ColaboradoresViewController implements Initializable {

    @FXML
    private TableView<Colaborador> tv_colaboradores;
    @FXML
    private TableColumn<Colaborador, String> tbcNombre;
    @FXML
    private TableColumn<Colaborador, BigDecimal> tbcPorcentaje;
    @FXML
    private TableColumn<Colaborador, String> tbcEstado;
    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtPorcentaje;
    @FXML
    private JFXCheckBox checkActivo;
    @FXML
    private JFXButton btnGuardar;

    /**
     * One helper instance for all the info dialogs.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcNombre.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getNombre()));
        tbcPorcentaje.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue().getPorcentaje()));
        // Only estado "I" (any case) reads "Inactivo"; any other value, null included, reads
        // "Activo".
        tbcEstado.setCellValueFactory(cd -> new ReadOnlyStringWrapper("I".equalsIgnoreCase(cd.getValue().getEstado()) ? "Inactivo" : "Activo"));
        txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        // Up to 3 integer digits and 2 decimals are allowed while typing, so 999.99 can be
        // entered; the upper limit of 100 is checked on save.
        txtPorcentaje.setTextFormatter(new TextFormatter<String>(cambio
                -> cambio.getControlNewText().matches("\\d{0,3}(\\.\\d{0,2})?") ? cambio : null));
        // A cleared selection leaves the form as it is; limpiar clears it separately.
        tv_colaboradores.getSelectionModel().selectedItemProperty().addListener((obs, antes, ahora) -> {
            if (ahora != null) {
                txtNombre.setText(ahora.getNombre());
                // A null percentage shows as an empty field, which would then block a save until
                // one is typed.
                txtPorcentaje.setText(ahora.getPorcentaje() == null ? "" : ahora.getPorcentaje().toPlainString());
                // Any estado other than "I" ticks the check box.
                checkActivo.setSelected(!"I".equalsIgnoreCase(ahora.getEstado()));
            }
        });
        // The rows are loaded first and the form cleared after, so the view opens ready to add a
        // new collaborator.
        getColaboradores();
        limpiar();
    }

    private void getColaboradores() {
        ColaboradorService service = (ColaboradorService) AppContext.getInstance().get("ColaboradorService");
        Respuesta respuesta = service.getColaboradores(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            tv_colaboradores.setItems(FXCollections.observableArrayList((List<Colaborador>) respuesta.getResultado(ESTADO.OK.VALUE())));
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los colaboradores: " + respuesta.getMensaje());
        }
    }

    private void limpiar() {
        // Clearing the selection first is what makes the next save create a record rather than
        // update the last selected one.
        tv_colaboradores.getSelectionModel().clearSelection();
        txtNombre.clear();
        txtPorcentaje.clear();
        // New collaborators default to active.
        checkActivo.setSelected(true);
    }

    @FXML
    private void onBtnNuevo(ActionEvent event) {
        limpiar();
        txtNombre.requestFocus();
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        // A lone "." passes the field filter but cannot be parsed, so it is refused here together
        // with empty input and a blank name.
        if (txtNombre.getText().isBlank() || txtPorcentaje.getText().isEmpty() || txtPorcentaje.getText().equals(".")) {
            funcionesGenerales.MostrarModalInfo("Es obligatorio llenar el nombre y el porcentaje del colaborador.");
            return;
        }
        BigDecimal porcentaje = new BigDecimal(txtPorcentaje.getText());
        // Exactly 100 is accepted; 100.01 is rejected.
        if (porcentaje.compareTo(new BigDecimal(100)) > 0) {
            funcionesGenerales.MostrarModalInfo("El porcentaje no puede ser mayor a 100.");
            return;
        }
        Colaborador seleccionado = tv_colaboradores.getSelectionModel().getSelectedItem();
        // A null id marks a new record. The name is trimmed, so "  Ana  " is stored as "Ana".
        Colaborador colaborador = new Colaborador(seleccionado == null ? null : seleccionado.getId(), porcentaje, txtNombre.getText().trim());
        colaborador.setEstado(checkActivo.isSelected() ? "A" : "I");
        // The collaborator is always tied to the company in GlobalApp, not to one taken from the
        // selected row.
        colaborador.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
        ColaboradorService service = (ColaboradorService) AppContext.getInstance().get("ColaboradorService");
        Respuesta respuesta = service.saveColaborador(colaborador);
        if (respuesta.getEstado()) {
            // The reload replaces the table's list, and limpiar then resets the form for a new
            // entry.
            getColaboradores();
            limpiar();
            funcionesGenerales.MostrarModalInfo("Colaborador guardado correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo("Error al guardar el colaborador: " + respuesta.getMensaje());
        }
    }
}
