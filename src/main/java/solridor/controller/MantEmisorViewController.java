/*
 * Drives a JavaFX form that creates or edits an emisor. On load it fills the identification-type
 * and location combo boxes from services looked up by name in AppContext, cascading province,
 * canton, district and barrio so each list is loaded for the item selected in the box above it.
 * Callers set nuevoEmisor and, for an edit, call setEmisorSeleccionado, which copies the record
 * into the fields and runs the same cascade to select its stored codes. Saving checks the fields,
 * builds an EmisorDto, sends it through EmisorService and then posts any chosen .p12 file over
 * HTTP under the id the save returned, with certificadoSeleccionado, cambioFile, nuevoEmisor and
 * emisorSeleccionado carrying state between these steps.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CantonDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.ProvinciaDto;
import solridor.model.VBarrioDto;
import solridor.model.VDistritoDto;
import solridor.service.BarrioService;
import solridor.service.CantonService;
import solridor.service.DistritoService;
import solridor.service.EmisorService;
import solridor.service.ParametroService;
import solridor.service.ProvinciaService;
import solridor.service.TipoIdentificacionService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class MantEmisorViewController implements Initializable {

    
    /**
     * Besides their handlers, both buttons are used to reach the window's Stage, so save and
     * cancel can hide the dialog and the file chooser gets an owner.
     */
    @FXML JFXButton btnGuardar, btnCancelar;

    @FXML Label lblRespuesta;
    
    @FXML
    private TextField txtIdentificacion;

    @FXML
    private TextField txtNombre;

    @FXML
    private TextField txtTelefono;

    @FXML
    private TextField txtFax;

    @FXML
    private TextField txtUsuarioHacienda;

    @FXML
    private TextField txtTerminalDefecto;

    @FXML
    private TextField txtPaisDefecto;
    
    /**
     * Shows only a certificate name, either the picked file's name or the stored one; it is a
     * required field, so a certificate must be picked or loaded before saving.
     */
    @FXML
    private TextField txtCertificado;
    
    @FXML
    private TextField txtPaisFax;
 
    @FXML
    private TextField txtPaisTelefono;

    @FXML
    private TextField txtNombreComercial;

    @FXML
    private TextField txtOtrasSenas;

    @FXML
    private TextField txtCorreo;
    
    @FXML
    private TextField txtRegistroFiscal8707;

    @FXML
    private PasswordField txtContrasenaHacienda;
    
    @FXML
    private PasswordField txtPinCertificado;
    
    /**
     * Each item has two codes: getCodigo drives the length rules in validaCedula, while
     * getCodigoHac is what gets saved and what is matched when a record is loaded.
     */
    @FXML ComboBox<IdentificacionDto> cbxTipoIdentificacion;
    
    /**
     * Toggles whether a barrio is saved at all; see activarBarrio.
     */
    @FXML JFXCheckBox actBarrio;
    
    @FXML ComboBox<ProvinciaDto> cbxProvincias;

    @FXML ComboBox<VDistritoDto> cbxDistritos;

    /**
     * Its selection may be null, in which case the save stores a null barrio code.
     */
    @FXML ComboBox<VBarrioDto> cbxBarrios;

    @FXML ComboBox<CantonDto> cbxCantones;
    
    @FXML private JFXCheckBox checkActivo;
    
    /**
     * The record being edited; its id is sent on update, and after a successful save it is
     * replaced by the copy the service returned.
     */
    public EmisorDto emisorSeleccionado = new EmisorDto();

    /**
     * Each list holds the current items of one combo box and is replaced whole whenever that level
     * is reloaded.
     */
    ObservableList<IdentificacionDto> tipoIdentificacionesLista;
    ObservableList<ProvinciaDto> provinciasLista;
    ObservableList<CantonDto> cantonesLista;
    ObservableList<VDistritoDto> distritosLista;
    ObservableList<VBarrioDto> barrioLista;


    
    /**
     * The .p12 file picked in the chooser; it stays null until a file is picked, and no upload is
     * attempted while it is null.
     */
    File certificadoSeleccionado = null;
    /**
     * When true the save sends a null id and uploads any picked file; a successful save sets it
     * back to false.
     */
    public boolean nuevoEmisor = false;
    /**
     * Set when a file is picked; for an existing emisor the certificate is uploaded only when this
     * is true.
     */
    public boolean cambioFile = false;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Fields that must be non-empty; txtTerminalDefecto, txtOtrasSenas and txtUsuarioHacienda
     * appear twice, which does not change the result because the check only asks whether any
     * listed field is empty.
     */
    List<TextField> camposVacios;
    List<PasswordField> contraseñasVacios;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Builds the required-field lists; it can only run here, after injection, because the
        // lists hold the injected controls.
        llenarList();
        
        getTipoIdentificaciones();
        
        // Order matters: getProvincias selects the first province and each following call reads
        // the selections just made above it. If a service call fails its box gets no items,
        // getSelectedItem() returns null, and the next call throws a NullPointerException.
        getProvincias();
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(), false);
        // The province is passed as its numeric id turned into a string, while canton and district
        // are passed by their codigo.
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), false);
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());

  
        // Each Formato formatter is given the maximum length of its field; 12 for the
        // identification covers the longest DIMEX length that validaCedula accepts.
        txtIdentificacion.setTextFormatter(Formato.getInstance().integerFormat(12));
        txtNombre.setTextFormatter(Formato.getInstance().letrasFormat(80));
        txtNombreComercial.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        txtOtrasSenas.setTextFormatter(Formato.getInstance().maxLengthFormat(160));
        txtPaisTelefono.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtFax.setTextFormatter(Formato.getInstance().integerFormat(20));
        txtPaisFax.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtTelefono.setTextFormatter(Formato.getInstance().integerFormat(20));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        txtUsuarioHacienda.setTextFormatter(Formato.getInstance().maxLengthFormat(120));
        txtContrasenaHacienda.setTextFormatter(Formato.getInstance().maxLengthFormat(120));
        txtPinCertificado.setTextFormatter(Formato.getInstance().maxLengthFormat(120));
        // Unlike the Formato ones, this formatter only caps the length: a change is kept when the
        // resulting text has at most 12 characters and rejected by returning null otherwise, so
        // any characters are allowed.
        txtRegistroFiscal8707.setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().length() <=12 ? change : null));

    }


    /**
     * Rebuilds both lists from scratch, so calling it again does not add to earlier entries.
     */
    public void llenarList() {
        camposVacios = new ArrayList<>();
        contraseñasVacios = new ArrayList<>();
       
        camposVacios.add(txtIdentificacion);
        camposVacios.add(txtNombre);
        camposVacios.add(txtTelefono);
        camposVacios.add(txtTerminalDefecto);
        camposVacios.add(txtOtrasSenas);
        camposVacios.add(txtUsuarioHacienda);
        camposVacios.add(txtCertificado);
        camposVacios.add(txtPaisTelefono);
        camposVacios.add(txtCorreo);
        camposVacios.add(txtTerminalDefecto);
        camposVacios.add(txtOtrasSenas);
        camposVacios.add(txtUsuarioHacienda);

        // Both credential fields are required as well.
        contraseñasVacios.add(txtContrasenaHacienda);
        contraseñasVacios.add(txtPinCertificado);
    }

    @FXML
    private void OnBtnGuardar(ActionEvent event) {
        
        guardarEmisor();
        
    }
    
    @FXML
    private void activarBarrio(ActionEvent event) {
        
        // Unchecking disables the box and clears it, so the save stores a null barrio; checking
        // enables it and selects the first barrio, and get(0) throws IndexOutOfBoundsException
        // when the current district has no barrios.
        if(!actBarrio.isSelected()){
            cbxBarrios.setDisable(true);
            cbxBarrios.setValue(null);
        }else{
            cbxBarrios.setDisable(false);
            cbxBarrios.setValue(cbxBarrios.getItems().get(0));
        }
        
    }
    
    @FXML
    private void OnBtnCorreoPrueba(ActionEvent event) {
        
        ParametroService parametroService = (ParametroService)AppContext.getInstance().get("ParametroService");
        
    }

    
    
    @FXML
    private void OnBtnCancelar(ActionEvent event) {
        Stage stage;

            // Closes the dialog without validating or saving anything.
            stage = (Stage) btnCancelar.getScene().getWindow();
            stage.hide();
        
    }
    
    @FXML
    private void OnbtnCargarCertificado(ActionEvent event) {
        
        Stage stage;
        // The form's window is passed as the chooser's owner, which keeps the form blocked while
        // the dialog is open.
        stage = (Stage) btnGuardar.getScene().getWindow();
        FileChooser fileChooser = new FileChooser();
        // Only files ending in .p12 are listed.
        fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("P12","*.p12")        
        );
        fileChooser.setTitle("Seleccione el certificado");
        File file = fileChooser.showOpenDialog(stage);
        // A cancelled dialog returns null, which leaves the earlier choice and cambioFile
        // unchanged.
        if (file != null) {
            file.getAbsolutePath();
            certificadoSeleccionado = file;
            cambioFile = true;
            // Only the name is shown; the full File is kept in certificadoSeleccionado for the
            // upload, and filling this field satisfies the required-field check.
            txtCertificado.setText(file.getName());
        }
        
    }
    
    
    /**
     * Shows a modal and returns false at the first rule that fails. tipo is the identification
     * type's codigo: 01 needs 9 characters, 02 and 04 need 10, and 03 needs 11 or 12, while any
     * other code skips the length rule. For example tipo 02 with 3101123456, ten characters,
     * passes. The phone country code, the email and the default terminal are then checked as well.
     */
    private boolean validaCedula(String tipo){
        
        
        if(!txtIdentificacion.getText().isEmpty() || txtIdentificacion.getText() != null){
            if (tipo.equalsIgnoreCase("01")){
                if(txtIdentificacion.getText().length()!= 9){
                    funcionesGenerales.MostrarModalInfo("La cédula física debe de contener 9 digitos.");
                    return false;
                }                
            }else if(tipo.equalsIgnoreCase("02")){
                if(txtIdentificacion.getText().length()!= 10){
                    funcionesGenerales.MostrarModalInfo("La cédula jurídica debe de contener 10 digitos.");
                    return false;
                }                
            }else if(tipo.equalsIgnoreCase("03")){
                if(txtIdentificacion.getText().length() < 11 || txtIdentificacion.getText().length() > 12){
                    funcionesGenerales.MostrarModalInfo("El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio.");
                    return false;
                }                
            }else if(tipo.equalsIgnoreCase("04")){
                if(txtIdentificacion.getText().length() != 10){
                    funcionesGenerales.MostrarModalInfo("El NITE debe de contener 10 digitos.");
                    return false;
                }
            }
        }

        // The country code must have exactly 3 characters; integerFormat(3) already stops longer
        // input, so this rejects shorter codes, for example 12 fails and 123 passes.
        if(txtPaisTelefono.getText().length() == 3 && txtPaisTelefono.getText() !=null){
            
            if(!txtCorreo.getText().matches("\\s*\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\\s*"))
            {
                funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
                return false;
            }     
            
            // The default terminal must have exactly 5 characters for validation to pass.
            if(txtTerminalDefecto.getText().length() == 5 && txtPaisTelefono.getText() !=null){
                return true;                
            }else{
                funcionesGenerales.MostrarModalInfo("El codigo del país del telefono debe de contener 3 digitos.");                
                return false;
            }
            
        }else{
            funcionesGenerales.MostrarModalInfo("El codigo del país del telefono debe de contener 3 digitos.");
            return false;
        }
    }
    
    /**
     * Returns false if any required text or password field is empty; text made only of spaces
     * counts as filled because only isEmpty is checked. It shows no message itself, guardarEmisor
     * does.
     */
    private boolean validarCampos() {
        Boolean verificar = true;
        for (TextField x : camposVacios) {

        }
        for (PasswordField t : contraseñasVacios) {

        }
        for (TextField j : camposVacios) {
            if (j.getText().isEmpty()) {
                verificar = false;
            }
        }
        for (PasswordField j : contraseñasVacios) {
            if (j.getText().isEmpty()) {
                verificar = false;
            }
        }
        return verificar;
    }
    
    /**
     * Order is required fields, then validaCedula, then the save, then the certificate upload. The
     * upload needs the id returned by the save. The window closes only when both steps succeed. If
     * the upload fails, the emisor stays saved and the form stays open; saving again updates it.
     */
    private void guardarEmisor(){          
        
        // A failed required-field check shows the generic red-fields message; validaCedula shows
        // its own messages, so its false branch here needs none.
        if(validarCampos()){
            if(validaCedula(cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigo())){
                Integer id = null;                
                Integer idCreado = null;
                // A new emisor is sent with a null id; an edit sends the id of emisorSeleccionado.
                if(nuevoEmisor){id = null;}else{id = emisorSeleccionado.getId();}
                Stage stage = (Stage) btnGuardar.getScene().getWindow();    
                EmisorDto emisorDto = new EmisorDto();
                String activo;
                // Estado is stored as A or I, and cargarEmisorSeleccionado checks the box again
                // only for A.
                if(checkActivo.isSelected()){activo = "A";}else{activo = "I";}
                
                emisorDto.setId(id);
                emisorDto.setNombre(txtNombre.getText());
                emisorDto.setNombreComercial(txtNombreComercial.getText());
                emisorDto.setNumeroIdentificacion(txtIdentificacion.getText());
                // The province is stored by its codigo even though the location lookups use its
                // id.
                emisorDto.setCodigoProvincia(cbxProvincias.getSelectionModel().getSelectedItem().getCodigo());
                emisorDto.setCodigoCanton(cbxCantones.getSelectionModel().getSelectedItem().getCodigo());
                emisorDto.setCodigoDistrito(cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());  
                // With no barrio selected, because the box is unchecked or the list is empty,
                // getSelectedItem() returns null and the resulting exception is caught so a null
                // barrio code is stored.
                try {
                    emisorDto.setCodigoBarrio(cbxBarrios.getSelectionModel().getSelectedItem().getCodigo());
                } catch (Exception ex) {
                    emisorDto.setCodigoBarrio(null);
                }
                
                emisorDto.setOtrasSenas(txtOtrasSenas.getText());
                // integerOf turns empty, non-numeric or out-of-range text into null; a phone such
                // as 88887777 fits in an int, but a 20-digit fax exceeds 2147483647 and is saved
                // as null.
                emisorDto.setPaisTelefono(integerOf(txtPaisTelefono.getText())); 
                emisorDto.setTelefono(integerOf(txtTelefono.getText()));
                emisorDto.setPaisFax(integerOf(txtPaisFax.getText()));
                emisorDto.setFax(integerOf(txtFax.getText()));
                emisorDto.setCorreo(txtCorreo.getText());
                // No field on this form edits the mail password, so it is always sent empty.
                emisorDto.setPassCorreo("");
                emisorDto.setUsuarioHacienda(txtUsuarioHacienda.getText());
                emisorDto.setPassHacienda(txtContrasenaHacienda.getText());
                // The certificate name comes from the identification, not from the picked file:
                // 3101123456 gives 3101123456.p12.
                emisorDto.setNombreCertificado(txtIdentificacion.getText() + ".p12");
                emisorDto.setPassCertificado(txtPinCertificado.getText());
                emisorDto.setTerminalDefecto(txtTerminalDefecto.getText());
                emisorDto.setPaisDefecto(txtPaisDefecto.getText());
                emisorDto.setEstado(activo);
                emisorDto.setRegistroFiscal8707(txtRegistroFiscal8707.getText());
                // The saved type is the codigoHac, the same value that cargarEmisorSeleccionado
                // matches on.
                emisorDto.setTipoIdentificacion(cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigoHac());
                // Ties the record to the empresa whose id is held in GlobalApp.idEmpresa.
                emisorDto.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                
                EmisorService service = (EmisorService)AppContext.getInstance().get("EmisorService");
                Respuesta respuesta = service.saveEmisor(emisorDto);
                if(respuesta.getEstado()){
                    // The saved record comes back under the key Emisor; its id is what the upload
                    // uses, which matters for a new emisor whose id exists only after this save.
                    EmisorDto resp = (EmisorDto) respuesta.getResultado("Emisor");
                    Boolean respCrtificado = true;             
                    id = resp.getId();
                    // respCrtificado stays true when no upload is needed. A new emisor uploads
                    // whenever a file was picked; an existing one uploads only if a file was
                    // picked and cambioFile is set.
                    if(nuevoEmisor){
                        if(certificadoSeleccionado != null){
                            respCrtificado = subirCertificado(id);
                        }
                    }else{
                        if(certificadoSeleccionado != null){
                            if(cambioFile){
                                respCrtificado = subirCertificado(id);
                            }                        
                        }
                    }

                    // From here on the form edits the saved emisor, so saving again updates it.
                    emisorSeleccionado = resp;
                    nuevoEmisor = false;

                    if(respCrtificado){
                        funcionesGenerales.MostrarModalInfo("Emisor guardado correctamente.");
                        stage.hide(); 
                    }else{
                        funcionesGenerales.MostrarModalInfo("Error al guardar el certificado de seguridad.");
                    }
                    
                
                }else{
                    funcionesGenerales.MostrarModalInfo("Error al guardar emisor");
                }
            }

        }else{
           funcionesGenerales.MostrarModalInfo("Es obligatorio llenar los campos en rojo."); 
        }
        
    }




    /**
     * Returns null instead of throwing for empty, non-numeric or out-of-range text; a null
     * argument also ends as null, since Integer.valueOf throws NumberFormatException for it.
     */
    private Integer integerOf(String var){
        
        Integer integer = null;
        
        try {
            integer = Integer.valueOf(var);
        } catch (NumberFormatException ex) {
            integer = null;
        }
        
        return integer;
    }
    
    /**
     * A null number makes toString throw, and the catch turns that into an empty string, so
     * missing numbers show as empty fields; 88887777 becomes the text 88887777.
     */
    private String stringOf(Integer var){
        
        String string = null;
        
        try {
            string = var.toString();
        } catch (Exception ex) {
            string = "";
        }
        
        return string;
    }
    
    @FXML
    private void onCbxProvincias(ActionEvent event) {
        // Reloads the canton list for the newly selected province and selects its first canton.
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(), false);
    }
    
    @FXML
    private void onCbxCantones(ActionEvent event) {
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), false);
    }
    
    @FXML
    private void onCbxDistritos(ActionEvent event) {
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
    }
    
    /**
     * Each level is reloaded for its selected parent before the stored code is matched, because a
     * child list depends on its parent's selection. A stored code with no match selects null, and
     * the next lookup then fails on getSelectedItem().
     */
    private void cargarEmisorSeleccionado(EmisorDto emi){
        txtNombre.setText(emi.getNombre());
        txtNombreComercial.setText(emi.getNombreComercial());
        txtIdentificacion.setText(emi.getNumeroIdentificacion());
        
        // Codes are compared without regard to case, and the first match found is selected.
        ProvinciaDto pro = cbxProvincias.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoProvincia())).findAny().orElse(null);
        cbxProvincias.getSelectionModel().select(pro);
        

        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(), false);
        
        CantonDto can = cbxCantones.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoCanton())).findAny().orElse(null);
        cbxCantones.getSelectionModel().select(can);

        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), false);
        
        VDistritoDto dis = cbxDistritos.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoDistrito())).findAny().orElse(null);
        cbxDistritos.getSelectionModel().select(dis);

        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
        
        VBarrioDto bar = cbxBarrios.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoBarrio())).findAny().orElse(null);
        cbxBarrios.getSelectionModel().select(bar);
        
        txtOtrasSenas.setText(emi.getOtrasSenas());
        
        // stringOf is used so that null numbers show as empty text instead of failing.
        txtPaisTelefono.setText(stringOf(emi.getPaisTelefono()));
        txtTelefono.setText(stringOf(emi.getTelefono()));
        txtPaisFax.setText(stringOf(emi.getPaisFax()));
        txtFax.setText(stringOf(emi.getFax()));

        txtCorreo.setText(emi.getCorreo());

        txtUsuarioHacienda.setText(emi.getUsuarioHacienda());
        // Putting the stored passwords back lets the record pass the required-field check when it
        // is saved unchanged.
        txtContrasenaHacienda.setText(emi.getPassHacienda());
        // The stored name fills the required field without a new file being picked;
        // certificadoSeleccionado then stays null, so saving does not upload again.
        txtCertificado.setText(emi.getNombreCertificado());
        txtPinCertificado.setText(emi.getPassCertificado());
        txtTerminalDefecto.setText(emi.getTerminalDefecto());
        txtPaisDefecto.setText(emi.getPaisDefecto());
        txtRegistroFiscal8707.setText(emi.getRegistroFiscal8707());
        
        // Only A, in any case, checks the Activo box; every other value clears it.
        if(emi.getEstado().equalsIgnoreCase("A")){ checkActivo.setSelected(true); }else{ checkActivo.setSelected(false); }
        
    
        // Matches on codigoHac, the value written to the record on save.
        IdentificacionDto ide = cbxTipoIdentificacion.getItems().stream().filter(c -> c.getCodigoHac().equalsIgnoreCase(emi.getTipoIdentificacion())).findAny().orElse(null);
        cbxTipoIdentificacion.getSelectionModel().select(ide);
    }
    

    // CONSUMOS DE SERVICIOS REST:
    
    
     private void getTipoIdentificaciones() {

        
        // Each service is looked up by name in AppContext and returns a Respuesta; the list sits
        // under a named key and is cast without a check.
        TipoIdentificacionService identificacionService = (TipoIdentificacionService)AppContext.getInstance().get("TipoIdentificacionService");
        Respuesta respuesta = identificacionService.getTipoIdentificaciones();
        
        // On failure the combo keeps its earlier items and selection, with no message to the user.
        if(respuesta.getEstado()){
            
            tipoIdentificacionesLista = FXCollections.observableArrayList((List<IdentificacionDto>) respuesta.getResultado("Identificaciones"));
            cbxTipoIdentificacion.setItems(tipoIdentificacionesLista);
            cbxTipoIdentificacion.getSelectionModel().selectFirst();
        }
    }
     
    private void getProvincias(){
      
        ProvinciaService provinciaService = (ProvinciaService)AppContext.getInstance().get("ProvinciaService");
        Respuesta respuesta = provinciaService.getProvincias();
        
        if (respuesta.getEstado()) {
            provinciasLista = FXCollections.observableArrayList((List<ProvinciaDto>) respuesta.getResultado("Provincias"));
            cbxProvincias.setItems(provinciasLista);
            cbxProvincias.getSelectionModel().selectFirst();
        }
    }    
    
    private void getCantones(Integer idProvincia, boolean defecto){
        
        CantonService cantonService = (CantonService)AppContext.getInstance().get("CantonService");
        // Cantons are requested by the province's numeric id.
        Respuesta respuesta = cantonService.getCantonIdProvincia(idProvincia);
        
        if (respuesta.getEstado()) {
            cantonesLista = FXCollections.observableArrayList((List<CantonDto>) respuesta.getResultado("Cantones"));
            cbxCantones.setItems(cantonesLista);
            // Selecting the first canton gives the district lookup a canton to read.
            cbxCantones.getSelectionModel().selectFirst();

        }
        
    } 
    
    private void getDistrito(String codigoProvincia, String codigoCanton, boolean defecto){

        DistritoService distritoService = (DistritoService)AppContext.getInstance().get("DistritoService");
        Respuesta respuesta = distritoService.getDistritos(codigoProvincia, codigoCanton);

        if (respuesta.getEstado()) {
            distritosLista = FXCollections.observableArrayList((List<VDistritoDto>) respuesta.getResultado("Distritos"));
            cbxDistritos.setItems(distritosLista);
            // Selecting the first district gives the barrio lookup a district to read.
            cbxDistritos.getSelectionModel().selectFirst();
        }
    }
    
    private void getBarrio(String codigoProvincia, String codigoCanton, String codigoDistrito) {

        BarrioService barrioService = (BarrioService)AppContext.getInstance().get("BarrioService");
        Respuesta respuesta = barrioService.getBarrios(codigoProvincia, codigoCanton, codigoDistrito);
        
        if (respuesta.getEstado()) {
            barrioLista = FXCollections.observableArrayList((List<VBarrioDto>) respuesta.getResultado("Barrios"));
            cbxBarrios.setItems(barrioLista);
            // Selecting the first barrio also selects one even when actBarrio is unchecked.
            cbxBarrios.getSelectionModel().selectFirst();
        }
    }
    

    /**
     * Posts the raw bytes of the picked file as an octet stream to urlBase plus
     * Parametro/subircertificado/ plus the id, so id 7 goes to .../Parametro/subircertificado/7.
     * It returns true once the response body has been read, printing the status code without
     * checking it, and false on a protocol or I/O error.
     */
    private boolean subirCertificado(Integer idEmisor)
    {
        Request re = new Request();
        
        FileInputStream fis = null;        
        
        try {
            
            // Opening the stream first makes a missing or unreadable file fail as an IOException
            // before any request is sent.
            fis = new FileInputStream(certificadoSeleccionado);
            
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost httppost = new HttpPost(re.urlBase + "Parametro/subircertificado/"+ idEmisor.toString());
 
            FileEntity fe = new FileEntity(certificadoSeleccionado, ContentType.APPLICATION_OCTET_STREAM);   
            httppost.setEntity(fe);
            
            HttpResponse response = client.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            // The response body is read whole as UTF-8 text only so that it can be printed with
            // the status code.
            String responseString = EntityUtils.toString(responseEntity, "UTF-8");
            System.out.println("[" + statusCode + "] " + responseString);
            
            return true;
            
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this catch has to come before the
            // IOException one; both paths return false.
            System.err.println("Unable to make connection");
            return false;
        } catch (IOException e) {
            System.err.println("Unable to read file");
            return false;
        } finally {
            try {
                // The stream is closed on every path, and a failing close is ignored because the
                // result has already been decided.
                if (fis != null) fis.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns the record currently held, which after a successful save is the copy the service
     * returned.
     */
    public EmisorDto getEmisorSeleccionado() {
        return emisorSeleccionado;
    }

    /**
     * Also copies the record into every field and selects its stored codes, so it must be called
     * after initialize has loaded the combo lists.
     */
    public void setEmisorSeleccionado(EmisorDto emisorSeleccionado) {
        this.emisorSeleccionado = emisorSeleccionado;
        cargarEmisorSeleccionado(emisorSeleccionado);
    }

 

}
