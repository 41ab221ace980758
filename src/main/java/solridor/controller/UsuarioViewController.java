/*
 * Manages the users of the current company. initialize builds the table columns, one checkbox per
 * UsuarioMenuDto.MENU constant, the role listener and the row listener, then loads emitters, users
 * and a blank form. Selecting a row runs cargarUsuario, which fills the form, the emitter and
 * branch combos and the menu checks. onBtnGuardar saves the user through UsuarioService and, with
 * the id the save returns, saves its ticked menus. The emitter combo drives the branch combo
 * through seleccionarSucursal, and whether a table row is selected decides if a save updates or
 * inserts.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.model.UsuarioMenuDto;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * The company's users: each one's data, role, emitter and branch, and the menus a non-administrator
 * may open. With no row selected the form adds a user.
 */
public class UsuarioViewController implements Initializable {

    /**
     * Role labels shown in the combo and the table; they are stored as "A" and "U".
     */
    private static final String ADMINISTRADOR = "Administrador";
    private static final String USUARIO = "Usuario";

    @FXML
    private TableView<UsuarioDto> tv_usuarios;
    @FXML
    private TableColumn<UsuarioDto, String> tbcUsuario;
    @FXML
    private TableColumn<UsuarioDto, String> tbcNombre;
    @FXML
    private TableColumn<UsuarioDto, String> tbcCorreo;
    @FXML
    private TableColumn<UsuarioDto, String> tbcRol;
    @FXML
    private TableColumn<UsuarioDto, String> tbcEstado;
    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtUsuario;
    @FXML
    private TextField txtCorreo;
    @FXML
    private PasswordField txtContrasena;
    @FXML
    private ComboBox<String> cbxRol;
    @FXML
    private JFXCheckBox checkActivo;
    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private VBox vboxMenus;
    @FXML
    private JFXButton btnGuardar;

    /**
     * Used only for the info modals shown on errors and confirmations.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcUsuario.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getUsuario()));
        tbcNombre.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getNombreUsuario()));
        tbcCorreo.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().getCorreo()));
        // Role code "A" in any case shows as Administrador; every other value, null included,
        // shows as Usuario.
        tbcRol.setCellValueFactory(cd -> new ReadOnlyStringWrapper("A".equalsIgnoreCase(cd.getValue().getRolDescripcion()) ? ADMINISTRADOR : USUARIO));
        // State "A" in any case shows as Activo; anything else, null included, as Inactivo.
        tbcEstado.setCellValueFactory(cd -> new ReadOnlyStringWrapper("A".equalsIgnoreCase(cd.getValue().getEstado()) ? "Activo" : "Inactivo"));
        txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        // Input to each field goes through a formatter from Formato with that field's limit: 80,
        // 40 and 60.
        txtUsuario.setTextFormatter(Formato.getInstance().maxLengthFormat(40));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        cbxRol.setItems(FXCollections.observableArrayList(ADMINISTRADOR, USUARIO));
        for (UsuarioMenuDto.MENU menu : UsuarioMenuDto.MENU.values()) {
            // The label keeps the name's first character and lowercases the rest with underscores
            // turned into spaces, so a constant named REPORTE_VENTAS would read "Reporte ventas";
            // the constant is kept as user data so every check maps back to its menu.
            CheckBox check = new CheckBox(menu.name().charAt(0) + menu.name().substring(1).toLowerCase().replace('_', ' '));
            check.setUserData(menu);
            vboxMenus.getChildren().add(check);
        }
        // The Administrador role disables the menu box; the checks keep their state and
        // onBtnGuardar still saves the ticked ones.
        cbxRol.valueProperty().addListener((obs, antes, ahora) -> vboxMenus.setDisable(ADMINISTRADOR.equals(ahora)));
        // Only a non-null selection loads a user, so clearing the selection in limpiar does not
        // refill the form.
        tv_usuarios.getSelectionModel().selectedItemProperty().addListener((obs, antes, ahora) -> {
            if (ahora != null) {
                cargarUsuario(ahora);
            }
        });

        // Emitters must load before limpiar, which selects from the combo's items; if the load
        // fails the combo stays empty and no branch can be chosen.
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            cbxEmisor.setItems(FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores")));
        }
        getUsuarios();
        limpiar();
    }

    /**
     * Replaces the table with the company's users, read under ESTADO.OK.VALUE(); on failure the
     * old rows stay and the server's message is shown.
     */
    private void getUsuarios() {
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        Respuesta respuesta = service.getUsuariosEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            tv_usuarios.setItems(FXCollections.observableArrayList((List<UsuarioDto>) respuesta.getResultado(ESTADO.OK.VALUE())));
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los usuarios: " + respuesta.getMensaje());
        }
    }

    /**
     * Loads the branches of the chosen emitter and selects idSucursal, or the first one.
     */
    @FXML
    private void onCbxEmisor(ActionEvent event) {
        // With null no branch is preferred, so seleccionarSucursal falls back to the first branch
        // of the new emitter.
        seleccionarSucursal(null);
    }

    /**
     * Clears the branch combo first, so with no emitter or a failed answer it stays empty and
     * onBtnGuardar refuses to save.
     */
    private void seleccionarSucursal(Integer idSucursal) {
        cbxSucursal.getItems().clear();
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        if (emisor == null) {
            return;
        }
        SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = service.getSucursalesEmi(emisor.getId());
        if (respuesta.getEstado()) {
            cbxSucursal.setItems(FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor")));
            // Selects the branch with that id, else the first, else null; with branches 4 and 5 it
            // picks 5 for id 5 and 4 for null.
            cbxSucursal.getSelectionModel().select(cbxSucursal.getItems().stream()
                    .filter(s -> Objects.equals(s.getId(), idSucursal)).findFirst()
                    .orElse(cbxSucursal.getItems().isEmpty() ? null : cbxSucursal.getItems().get(0)));
        }
    }

    /**
     * Fills the form from a table row and reads the user's menus from the service.
     */
    private void cargarUsuario(UsuarioDto usuario) {
        txtNombre.setText(usuario.getNombreUsuario());
        txtUsuario.setText(usuario.getUsuario());
        txtCorreo.setText(usuario.getCorreo());
        // The password is never shown; leaving it empty keeps the current one when saving.
        txtContrasena.clear();
        txtContrasena.setPromptText("Sin cambios");
        cbxRol.setValue("A".equalsIgnoreCase(usuario.getRolDescripcion()) ? ADMINISTRADOR : USUARIO);
        checkActivo.setSelected("A".equalsIgnoreCase(usuario.getEstado()));
        // Matches the emitter by id; a user with no emitter, or one missing from the list, leaves
        // the combo without a selection and the branch combo empty.
        cbxEmisor.getSelectionModel().select(cbxEmisor.getItems().stream()
                .filter(e -> usuario.getEmisor() != null && Objects.equals(e.getId(), usuario.getEmisor().getId()))
                .findFirst().orElse(null));
        // Must follow the emitter selection because it reads it; selecting an emitter can fire the
        // combo's action and reload branches with none preferred, and this later call then picks
        // the user's branch.
        seleccionarSucursal(usuario.getSucursal() == null ? null : usuario.getSucursal().getId());

        // If the menus fail to load the list stays empty and every check ends up clear.
        List<UsuarioMenuDto.MENU> menus = new ArrayList<>();
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        Respuesta respuesta = service.getMenusUsuario(usuario.getId());
        if (respuesta.getEstado()) {
            for (UsuarioMenuDto menu : (List<UsuarioMenuDto>) respuesta.getResultado(ESTADO.OK.VALUE())) {
                menus.add(menu.getMenu());
            }
        }
        // Each check is ticked only when its constant is among the user's saved menus.
        for (Node node : vboxMenus.getChildren()) {
            ((CheckBox) node).setSelected(menus.contains((UsuarioMenuDto.MENU) node.getUserData()));
        }
    }

    /**
     * Puts the form in new-user state: session emitter and branch, Usuario role, active, no menus.
     */
    private void limpiar() {
        // Clearing the selection first marks the next save as an insert.
        tv_usuarios.getSelectionModel().clearSelection();
        txtNombre.clear();
        txtUsuario.clear();
        txtCorreo.clear();
        txtContrasena.clear();
        txtContrasena.setPromptText("Contraseña");
        // Setting Usuario fires the role listener, which enables the menu box.
        cbxRol.setValue(USUARIO);
        checkActivo.setSelected(true);
        // Chooses the session's emitter, else the first one, else none when the list is empty.
        cbxEmisor.getSelectionModel().select(cbxEmisor.getItems().stream()
                .filter(e -> Objects.equals(e.getId(), GlobalApp.idEmisor)).findFirst()
                .orElse(cbxEmisor.getItems().isEmpty() ? null : cbxEmisor.getItems().get(0)));
        // Chooses the session's branch within that emitter, else its first branch.
        seleccionarSucursal(GlobalApp.idSucursal);
        for (Node node : vboxMenus.getChildren()) {
            ((CheckBox) node).setSelected(false);
        }
    }

    @FXML
    private void onBtnNuevo(ActionEvent event) {
        limpiar();
        txtNombre.requestFocus();
    }

    /**
     * Saves the user, then its menus. An empty password keeps the current one of an existing
     * user; a new user needs one.
     */
    @FXML
    private void onBtnGuardar(ActionEvent event) {
        // A null selection means the save inserts a new user.
        UsuarioDto seleccionado = tv_usuarios.getSelectionModel().getSelectedItem();
        if (txtNombre.getText().isBlank() || txtUsuario.getText().isBlank() || txtCorreo.getText().isBlank()
                || cbxEmisor.getSelectionModel().getSelectedItem() == null || cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Es obligatorio llenar el nombre, el usuario, el correo, el emisor y la sucursal.");
            return;
        }
        // Only a new user must type a password; for an existing user an empty field keeps the
        // current one.
        if (seleccionado == null && txtContrasena.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de indicar la contraseña del usuario nuevo.");
            return;
        }
        // The address is checked on the untrimmed text, after the required fields are known to be
        // filled.
        if (!FuncionesGenerales.validateEmail(txtCorreo.getText())) {
            funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
            return;
        }
        UsuarioDto usuario = new UsuarioDto();
        usuario.setId(seleccionado == null ? null : seleccionado.getId());
        usuario.setNombreUsuario(txtNombre.getText().trim());
        usuario.setUsuario(txtUsuario.getText().trim());
        usuario.setCorreo(txtCorreo.getText().trim());
        // An empty field is sent as null; a password made only of spaces is not empty and is sent
        // as typed.
        usuario.setContrasena(txtContrasena.getText().isEmpty() ? null : txtContrasena.getText());
        // Maps the combo label back to the stored code: Administrador becomes "A", anything else
        // "U".
        usuario.setRolDescripcion(ADMINISTRADOR.equals(cbxRol.getValue()) ? "A" : "U");
        usuario.setEstado(checkActivo.isSelected() ? "A" : "I");
        // The company comes from the session, and emitter and branch are sent as references
        // holding only their ids.
        usuario.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
        usuario.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
        // A branch of an emitter and the company's branch share their id.
        usuario.setSucursal(new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId()));

        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        Respuesta respuesta = service.saveUsuario(usuario);
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Error al guardar el usuario: " + respuesta.getMensaje());
            return;
        }
        // The saved user comes back under "Usuario", so a new user's menus get the id the save
        // assigned.
        Integer idUsuario = ((UsuarioDto) respuesta.getResultado("Usuario")).getId();
        // Only ticked checks become rows, and the whole list is passed to saveMenusUsuario, empty
        // when nothing is ticked.
        List<UsuarioMenuDto> menus = new ArrayList<>();
        for (Node node : vboxMenus.getChildren()) {
            if (((CheckBox) node).isSelected()) {
                UsuarioMenuDto menu = new UsuarioMenuDto();
                menu.setIdUsuario(idUsuario);
                menu.setMenu((UsuarioMenuDto.MENU) node.getUserData());
                menus.add(menu);
            }
        }
        // If the menus fail to save, the user itself is already saved and the form keeps its
        // values.
        respuesta = service.saveMenusUsuario(idUsuario, menus);
        if (respuesta.getEstado()) {
            // Reloads the table before clearing the form so the saved user appears in the list.
            getUsuarios();
            limpiar();
            funcionesGenerales.MostrarModalInfo("Usuario guardado correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo("Error al guardar los menús del usuario: " + respuesta.getMensaje());
        }
    }
}
