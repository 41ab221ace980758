/*
 * Modal picker of economic activities. The table starts empty; the search button and Enter in
 * either text field call getActividades, which queries ActividadService by code, else by
 * description, else for all, and rebuilds the table from the result. A single click shows the
 * row's description in the label, while picking a row by double click or the select button stores
 * it in actividadSeleccionada, sets isSelected and hides the window; closing clears isSelected.
 * The opener reads those two public fields after showAndWait returns.
 */
package solridor.controller;

import solridor.model.ActividadDto;
import solridor.model.ActividadTv;
import solridor.service.ActividadService;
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ActividadesViewController implements Initializable{

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    ObservableList<ActividadTv> actividadTv;
    ObservableList<ActividadDto> actividadesDtos;
    
    /**
     * Starts as an empty ActividadDto rather than null and keeps its last value when the dialog is
     * closed without choosing, so callers must check isSelected first.
     */
    public ActividadDto actividadSeleccionada = new ActividadDto();
    /**
     * Set true only when a row is chosen; the close button resets it to false.
     */
    public Boolean isSelected = false;

    @FXML
    private TableView<ActividadTv> tv_actividades;
    @FXML
    private TableColumn<ActividadTv, String> tbcCodigo;
    @FXML
    private TableColumn<ActividadTv, String> tbcActividad;
    @FXML
    private Label txtDescripcionActividad;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private TextField txtCodigo;
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();
        // Only fills the description label; the selection itself is taken by the press handler or
        // the select button.
        tv_actividades.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                // The index is -1 when nothing is selected, in which case the label keeps its
                // text.
                int index = tv_actividades.getSelectionModel().getSelectedIndex();
                if (index >= 0) {
                    ActividadTv actividadTv = this.tv_actividades.getItems().get(index);
                    txtDescripcionActividad.setText(actividadTv.getActividadDto().getDescripcion());
                }
            }
        });
        
        tv_actividades.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // check if primary mouse button was used
                if (event.isPrimaryButtonDown()) {
                    // A double click with the primary button picks the selected row and closes the
                    // dialog, just like onBtnSeleccionar. With no row selected it does nothing.
                    if (event.getClickCount() == 2 && tv_actividades.getSelectionModel().getSelectedItem() != null) {
                        actividadSeleccionada = tv_actividades.getSelectionModel().getSelectedItem().getActividadDto();
                        isSelected = true;
                        Stage stage = (Stage) tv_actividades.getScene().getWindow();
                        stage.hide();
                    }
                }
            }
        });
    }
    
    @FXML
    private void onBtnBuscar(ActionEvent event){
        getActividades(this.txtCodigo.getText(), this.txtDescripcion.getText());
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        this.isSelected = false;
        Stage stage = (Stage) tv_actividades.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnSeleccionar(ActionEvent event) {
        // Without a selection a message is shown and the dialog stays open.
        if (tv_actividades.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una actividad económica.");
            return;
        }
        this.actividadSeleccionada = tv_actividades.getSelectionModel().getSelectedItem().getActividadDto();
        this.isSelected = true;
        Stage stage = (Stage) tv_actividades.getScene().getWindow();
        stage.hide();
    }
    
    @FXML
    public void onEnterTxtCodigo(ActionEvent ae){
        getActividades(this.txtCodigo.getText(), this.txtDescripcion.getText());
    }
    
    @FXML
    public void onEnterTxtDescripcion(ActionEvent ae){
        getActividades(this.txtCodigo.getText(), this.txtDescripcion.getText());
    }

    private void crearRelacionTv() {
        // Cells bind directly to the codigo and actividad property fields of each ActividadTv.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcActividad.setCellValueFactory(cd -> cd.getValue().actividad);
    }

    private void getActividades(String codigo, String descripcion) {
        // Reset because the previous selection disappears when the table items are replaced.
        txtDescripcionActividad.setText("Seleccione una actividad...");
        ActividadService actividadService = (ActividadService)AppContext.getInstance().get("ActividadService");
        Respuesta respuesta = null;
        // If both fields are filled, only the code is searched; if both are empty, every activity
        // is loaded.
        if(codigo != null && !codigo.isEmpty()){
            respuesta = actividadService.getByCodigo(codigo);
        }
        else if(descripcion != null && !descripcion.isEmpty()){
            respuesta = actividadService.getByDescripcion(descripcion);
        }
        else{
            respuesta = actividadService.getAll();
        }
        // On a failed response the table keeps its previous rows and no message is shown.
        if(respuesta.getEstado()){
            // The list is read under the key ESTADO.OK.VALUE() and converted row by row into
            // ActividadTv views.
            actividadesDtos = FXCollections.observableArrayList((List<ActividadDto>)respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_actividades.getItems().clear();
            tv_actividades.setItems(converterTv(actividadesDtos));
        }
    }

    /**
     * Wraps each DTO in an ActividadTv in the same order; an empty list gives an empty table.
     */
    private ObservableList<ActividadTv> converterTv(ObservableList<ActividadDto> actividades) {
        ObservableList<ActividadTv> actividadTvs = FXCollections.observableArrayList();
        for(ActividadDto actividadDto : actividades){
            ActividadTv actividadTv = new ActividadTv(actividadDto);
            actividadTvs.add(actividadTv);
        }
        return actividadTvs;
    }

    public ActividadDto getActividadSeleccionada() {
        return actividadSeleccionada;
    }

    public void setActividadSeleccionada(ActividadDto actividadSeleccionada) {
        this.actividadSeleccionada = actividadSeleccionada;
    }

}
