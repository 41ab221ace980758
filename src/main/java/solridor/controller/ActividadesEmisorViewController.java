/*
 * Edits the economic activities of one emitter in a dialog. The caller loads the FXML and then
 * calls setEmisorDto, which builds one ActividadCCController row per existing activity inside
 * vboxActividades and publishes that box through GlobalApp.vBoxActividades. Rows can be replaced
 * by a sync from the remote activities endpoint, or appended through the ActividadesView picker,
 * which refuses codes already present. Saving reads every row back from the shared GlobalApp box,
 * requires exactly one row marked principal, and sends the list through EmisorService.
 */
package solridor.controller;

import solridor.customcontrol.ActividadCCController;
import solridor.model.ActividadEmisor;
import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ActividadesEmisorViewController implements Initializable {
    
    @FXML
    private VBox vboxActividades;
    
    /**
     * Set only by setEmisorDto, and the save and sync handlers dereference it, so it must be set
     * before the dialog is used.
     */
    private EmisorDto emisorDto;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @FXML
    private void onBtnCerrar(){
        Stage stage = (Stage) vboxActividades.getScene().getWindow();
        stage.hide();
    }
    
    @FXML
    private void onBtnGuardar(){
        // Counts rows whose principal flag equals S ignoring case; for example, two rows marked S
        // give 2 and the save is refused.
        int principal = 0;
        List<ActividadEmisorDto> actividadesEconomicas = new ArrayList<>();
        // Rows are read from the shared GlobalApp box rather than the injected field, and each
        // child is cast to ActividadCCController, so the box must hold only such rows.
        for (Node node : GlobalApp.vBoxActividades.getChildren()) {
            ActividadCCController controller = (ActividadCCController)node;
            if(controller.getActividadEmisorDto().getPrincipal().equalsIgnoreCase("S")){
                principal++;
            }
            actividadesEconomicas.add(controller.getActividadEmisorDto());
        }
        // Exactly one principal is required: zero or two or more fall through to the warning and
        // nothing is sent.
        if(principal == 1){
            emisorDto.setActividadesEconomicas(actividadesEconomicas);
            EmisorService service = (EmisorService)AppContext.getInstance().get("EmisorService");
            Respuesta respuesta = service.saveEmisorActividades(emisorDto);
            if(respuesta.getEstado()){
                EmisorDto resp = (EmisorDto)respuesta.getResultado("Emisor");
                funcionesGenerales.MostrarModalInfo("Actividades guardadas correctamente.");
            }
            else{
                funcionesGenerales.MostrarModalInfo("Error al guardar actividades del emisor: "+respuesta.getMensaje());
            }
        }
        else{
            funcionesGenerales.MostrarModalInfo("Debe de existir una sola actividad económica marcada como principal.");
        }
    }
    
    @FXML
    private void onBtnSincronizar(){
        try{
            // The emitter's identification number is appended as a query parameter; any exception
            // from the request or from parsing its entity lands in the catch below and is shown to
            // the user.
            String url = "https://api.hacienda.go.cr/fe/ae?identificacion="+emisorDto.getNumeroIdentificacion();
            Request request = new Request(url,true);
            request.get();
            if(!request.isError()){
                ActividadEmisor ae = request.readEntity(ActividadEmisor.class);
                // An empty result leaves the current rows untouched, while a non-empty one clears
                // them all before adding the fetched activities, so rows added locally are
                // discarded.
                if(!ae.getActividades().isEmpty()){
                    vboxActividades.getChildren().clear();
                    for (ActividadEmisorDto ac : ae.getActividades()) {
                        ActividadCCController controller = new ActividadCCController(ac,vboxActividades);
                        vboxActividades.getChildren().add(controller);
                    }
                    // Re-assigned after the rebuild so the save handler reads these rows.
                    GlobalApp.vBoxActividades = vboxActividades;
                }
                else{
                    funcionesGenerales.MostrarModalInfo("No se encontraron actividades para el emisor.");
                }    
            }
            else{
                funcionesGenerales.MostrarModalInfo("No se encontraron actividades para el emisor.");
            }
        }  
        catch(Exception ex){
            funcionesGenerales.MostrarModalInfo("Error desconocido al consultar información de actividades en hacienda. "+ex.getLocalizedMessage());
        }
    }
    
    @FXML
    private void onBtnNuevo(){
         // Opens the ActividadesView picker as an undecorated application-modal window;
         // showAndWait blocks until the picker hides itself, and only then are its isSelected flag
         // and selected activity read.
         FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActividadesView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ActividadesEmisorViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ActividadesViewController controller = fxmlLoader.getController();
        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait(); 
        
        if(controller.isSelected){
            //Se filtran manualmente las actividades repetidas
            int repetidos = 0;
            for (Node node : GlobalApp.vBoxActividades.getChildren()) {
                ActividadCCController aec = (ActividadCCController)node;
                // Duplicates are detected by activity code compared ignoring case.
                if(aec.getActividadEmisorDto().getCodigo().equalsIgnoreCase(controller.getActividadSeleccionada().getCodigo())){
                    repetidos++;
                }
            }
            if(repetidos == 0){
                // New rows start as type P, state A and non-principal N, so adding one never
                // changes the principal count checked on save.
                ActividadEmisorDto actividadEmisorDto = new ActividadEmisorDto();
                actividadEmisorDto.setCodigo(controller.getActividadSeleccionada().getCodigo());
                actividadEmisorDto.setDescripcion(controller.getActividadSeleccionada().getActividad());
                actividadEmisorDto.setTipo("P");
                actividadEmisorDto.setEstado("A");
                actividadEmisorDto.setPrincipal("N");
                
                // Added to vboxActividades; after setEmisorDto, GlobalApp.vBoxActividades refers
                // to this same box, so the save handler picks the new row up.
                ActividadCCController con = new ActividadCCController(actividadEmisorDto,vboxActividades);
                vboxActividades.getChildren().add(con);
            }
            else{
               funcionesGenerales.MostrarModalInfo("La actividad económica ya fue agregada anteriormente."); 
            }
        }
    }

    /**
     * Call this after the FXML is loaded, because it fills vboxActividades. The box is published
     * to GlobalApp even when the emitter has no activities yet.
     */
    public void setEmisorDto(EmisorDto emisorDto) {
        this.emisorDto = emisorDto;
        if(emisorDto.getActividadesEconomicas()!=null && !emisorDto.getActividadesEconomicas().isEmpty()){
            for (ActividadEmisorDto ac : emisorDto.getActividadesEconomicas()) {
                ActividadCCController controller = new ActividadCCController(ac,vboxActividades);
                vboxActividades.getChildren().add(controller);
            }
        }
        GlobalApp.vBoxActividades = vboxActividades;
    }
}
