/*
 * Drives the company administration screens against the stub server: emitters and their
 * certificate, emitter preferences, economic activities, company data, branches, users and the
 * account password. Before each test, iniciar restarts the stub, closes any window left open, and
 * fills GlobalApp with a session for company 1, emitter 1, branch 1 and an admin user. Each test
 * opens a view through Fx.abrir and changes its controls on the FX thread with Fx.enFx. It presses
 * the save button through dialogo, which returns the message of the dialog that opens, and then
 * checks the stub's stored data. Steps that open a new window use Fx.luego, followed by
 * Fx.esperarVentana with a CSS selector found only in that window.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.customcontrol.ActividadCCController;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.service.SecurityService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Company, emitters, activities, branches, users and account, logged in as a paid company. */
class EmpresaTest {

    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // Closes every window left by an earlier test, so that esperarVentana cannot match a stale
        // form. The list is copied first because hiding a window removes it from
        // Window.getWindows() while the loop is still running.
        Fx.enFx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
        // The stub's first company gets state "A" before the session company is taken from it, so
        // the screens see that state.
        servidor.datos.empresas.get(0).setEstado("A");
        GlobalApp.idEmpresa = 1;
        GlobalApp.idEmisor = 1;
        GlobalApp.idSucursal = 1;
        GlobalApp.idUsuario = 1;
        GlobalApp.usuarioAdmin = true;
        // The session company and user are taken from stub records: company 1 and the stub's first
        // user, who logs in as "admin" with the password "admin123" in the tests below.
        GlobalApp.empresa = ServidorStub.copia(servidor.datos.empresa(1), EmpresaDto.class);
        GlobalApp.usuarioLogueado = ServidorStub.copia(servidor.datos.usuarios.get(0), UsuarioDto.class);
    }

    /**
     * Looks up a control by its fx:id in the loader's namespace. The caller's target type decides
     * the cast, so a wrong type only fails at first use, and an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T nodo(FXMLLoader loader, String id) {
        return (T) loader.getNamespace().get(id);
    }

    /** Runs the action on the FX thread and returns the text of the dialog it opens. */
    private static String dialogo(Runnable accion) throws Exception {
        Fx.luego(accion);
        return Fx.cerrarDialogo();
    }

    /**
     * Finds the text control in the stage by a CSS selector such as "#txtNombre" and sets its text
     * on the FX thread, which is the only thread allowed to change a shown control.
     */
    private static void texto(Stage stage, String id, String valor) throws Exception {
        Fx.enFx(() -> { Fx.<TextInputControl>nodo(stage, id).setText(valor); return null; });
    }

    /**
     * Returns a copy of the stub's emitter, built through ServidorStub.copia, for passing to a
     * controller's setEmisorDto.
     */
    private EmisorDto emisor(int id) {
        return ServidorStub.copia(servidor.datos.emisor(id), EmisorDto.class);
    }

    /** A PKCS#12 file with a self-signed certificate valid for dias days, made with the JDK's keytool. */
    private static File certificado(String pin, int dias) throws Exception {
        Path dir = Files.createTempDirectory("cert");
        File p12 = dir.resolve("cert.p12").toFile();
        // Runs the keytool of the JDK running the tests, found under java.home, so nothing depends
        // on PATH. The same pin is used as both store and key password, and the file is always
        // named cert.p12 inside a fresh temp directory.
        Process proceso = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", pin, "-keypass", pin,
                "-alias", "emisor", "-dname", "CN=Prueba", "-keyalg", "RSA", "-keysize", "2048", "-validity", String.valueOf(dias))
                .redirectErrorStream(true).start();
        // A keytool exit code other than 0 fails the test here, instead of leaving it to fail
        // later with a missing or broken certificate.
        assertEquals(0, proceso.waitFor());
        return p12;
    }

    @Test
    void emisorSeEditaDesdeLaListaYConservaSuInventario() throws Exception {
        FXMLLoader loader = Fx.abrir("EmisorView");
        TableView<?> tabla = nodo(loader, "tv_emisores");
        // Row 0 of the emitters table is emitter 1. The edit button is fired through luego because
        // it opens the maintenance form, which is then found by its PIN field.
        Fx.enFx(() -> { tabla.getSelectionModel().select(0); return null; });
        Fx.luego(() -> ((JFXButton) nodo(loader, "btnVerEditar")).fire());
        Stage mant = Fx.esperarVentana("#txtPinCertificado");
        texto(mant, "#txtNombre", "Solri Comercial S.A.");
        texto(mant, "#txtUsuarioHacienda", "cpj-3-101-123456@prod.comprobanteselectronicos.go.cr");
        texto(mant, "#txtContrasenaHacienda", "clave");
        texto(mant, "#txtCertificado", "3101123456.p12");
        texto(mant, "#txtPinCertificado", "1234");
        // Saving shows a confirmation dialog. Only after it is closed does the form hide, which
        // esperarOculta waits for before the stored emitter is read.
        assertEquals("Emisor guardado correctamente.", dialogo(() -> Fx.<JFXButton>nodo(mant, "#btnGuardar").fire()));
        Fx.esperarOculta(mant);
        EmisorDto guardado = servidor.datos.emisor(1);
        assertEquals("Solri Comercial S.A.", guardado.getNombre());
        // Editing the general data must keep the emitter's inventory flag at "N" and its single
        // stored activity untouched.
        assertEquals("N", guardado.getInventarioActivo());
        assertEquals(1, guardado.getActividadesEconomicas().size());
        // The list row shows the new name, so the table is refreshed from the saved data and not
        // left with the old row.
        assertEquals("Solri Comercial S.A.", Fx.enFx(() -> ((solridor.model.EmisorTv) tabla.getItems().get(0)).nombre.get()));
    }

    /** Fills a new emitter's form with the certificate and PIN given and saves it. */
    private String crearEmisor(File p12, String pin) throws Exception {
        // The form is opened directly in creation mode. certificadoSeleccionado and cambioFile are
        // set by hand in place of the file chooser, so saving uploads the given p12 file whatever
        // name the certificate field shows. The identification type is chosen by index 1 in its
        // combo.
        FXMLLoader loader = Fx.abrir("MantEmisorView");
        MantEmisorViewController controller = loader.getController();
        Stage stage = Fx.enFx(() -> (Stage) ((TextField) nodo(loader, "txtNombre")).getScene().getWindow());
        controller.nuevoEmisor = true;
        texto(stage, "#txtIdentificacion", "3102778899");
        texto(stage, "#txtNombre", "Servicios del Valle Ltda");
        texto(stage, "#txtOtrasSenas", "Frente al parque");
        texto(stage, "#txtPaisTelefono", "506");
        texto(stage, "#txtTelefono", "24405050");
        texto(stage, "#txtCorreo", "facturas@valle.example");
        texto(stage, "#txtTerminalDefecto", "00001");
        texto(stage, "#txtUsuarioHacienda", "cpj-3-102-778899@prod.comprobanteselectronicos.go.cr");
        texto(stage, "#txtContrasenaHacienda", "clave");
        texto(stage, "#txtPinCertificado", pin);
        texto(stage, "#txtCertificado", p12.getName());
        controller.certificadoSeleccionado = p12;
        controller.cambioFile = true;
        Fx.enFx(() -> { Fx.<javafx.scene.control.ComboBox<?>>nodo(stage, "#cbxTipoIdentificacion").getSelectionModel().select(1); return null; });
        return dialogo(() -> Fx.<JFXButton>nodo(stage, "#btnGuardar").fire());
    }

    @Test
    void certificadoSubidoDaLaFechaDeExpiracionDelEmisor() throws Exception {
        assertEquals("Emisor guardado correctamente.", crearEmisor(certificado("123456", 30), "123456"));
        EmisorDto nuevo = servidor.datos.emisores.get(servidor.datos.emisores.size() - 1);
        assertEquals("3102778899", nuevo.getNumeroIdentificacion());
        // The stored certificate name is the identification number plus ".p12", not the uploaded
        // file's name cert.p12.
        assertEquals("3102778899.p12", nuevo.getNombreCertificado());
        // With a 30-day certificate, the stored expiration must begin with the ISO date 30 days
        // from today, for example the form yyyy-MM-dd. That date can come only from reading the
        // uploaded file with the right PIN.
        assertTrue(nuevo.getFechaExpiracionCert().startsWith(LocalDate.now().plusDays(30).toString()), nuevo.getFechaExpiracionCert());
        assertEquals("N", nuevo.getInventarioActivo());
    }

    @Test
    void certificadoQueNoSeSubeSeReintentaSobreElMismoEmisor() throws Exception {
        File p12 = certificado("123456", 30);
        // Moving the file aside makes the upload fail at save time while every form field is still
        // valid.
        File apartado = new File(p12.getPath() + ".bak");
        assertTrue(p12.renameTo(apartado));
        assertEquals("Error al guardar el certificado de seguridad.", crearEmisor(p12, "123456"));
        // The file is back in place and the user saves again: the same emitter gets the certificate.
        assertTrue(apartado.renameTo(p12));
        // The failed save leaves the form open, so the same window is found again and saved a
        // second time.
        Stage stage = Fx.esperarVentana("#txtPinCertificado");
        assertEquals("Emisor guardado correctamente.", dialogo(() -> Fx.<JFXButton>nodo(stage, "#btnGuardar").fire()));
        // Exactly one emitter has this identification number: the retry updates the emitter
        // created by the first attempt instead of adding another one.
        assertEquals(1, servidor.datos.emisores.stream().filter(e -> "3102778899".equals(e.getNumeroIdentificacion())).count());
        assertTrue(servidor.datos.emisores.get(servidor.datos.emisores.size() - 1).getFechaExpiracionCert() != null);
    }

    @Test
    void certificadoConPinErroneoNoDaFechaDeExpiracion() throws Exception {
        // The upload's answer is printed, not checked: the emitter is saved all the same.
        assertEquals("Emisor guardado correctamente.", crearEmisor(certificado("123456", 30), "999999"));
        // A wrong PIN means the certificate cannot be read, so no expiration date is stored even
        // though the save reports success.
        assertEquals(null, servidor.datos.emisores.get(servidor.datos.emisores.size() - 1).getFechaExpiracionCert());
    }

    @Test
    void preferenciasDelEmisorSeGuardanSinTocarElModuloComprado() throws Exception {
        FXMLLoader loader = Fx.abrir("PreferenciasEmisorView");
        // setEmisorDto must run before the fields are changed and saved, because it gives the
        // controller the emitter whose preferences are written.
        Fx.enFx(() -> { ((PreferenciasEmisorViewController) loader.getController()).setEmisorDto(emisor(1)); return null; });
        Fx.enFx(() -> {
            ((TextField) nodo(loader, "txtCorreo")).setText("ventas@solri.example");
            ((JFXCheckBox) nodo(loader, "checkInventarioCompartido")).setSelected(true);
            return null;
        });
        assertEquals("Preferencias del emisor guardadas correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));
        assertEquals("ventas@solri.example", servidor.datos.emisor(1).getCorreo());
        assertEquals("S", servidor.datos.emisor(1).getInventarioCompartido());
        // The shared-inventory preference is stored as "S", while the inventory-active flag stays
        // "N", since that flag is not changed by this screen.
        assertEquals("N", servidor.datos.emisor(1).getInventarioActivo());
    }

    /** Picks the catalogue activity with that code in the picker that "Agregar actividad" opens. */
    private static void agregarActividad(FXMLLoader loader, String codigo) throws Exception {
        // "Agregar actividad" is fired through luego because it opens the picker window, which is
        // then found by its activities table.
        Fx.luego(() -> ((JFXButton) nodo(loader, "btnNuevo")).fire());
        Stage picker = Fx.esperarVentana("#tv_actividades");
        texto(picker, "#txtCodigo", codigo);
        // The search and the row selection happen in one FX step, so the first result row is
        // selected straight after the search fills the table.
        Fx.enFx(() -> {
            Fx.<JFXButton>nodo(picker, "#btnBuscar").fire();
            Fx.<TableView<?>>nodo(picker, "#tv_actividades").getSelectionModel().select(0);
            return null;
        });
        // Seleccionar is fired through luego because it can end in a dialog: the duplicate case in
        // the test below reads that dialog with cerrarDialogo.
        Fx.luego(() -> Fx.<JFXButton>nodo(picker, "#btnSeleccionar").fire());
    }

    @Test
    void actividadesSeSincronizanAgreganYGuardanConUnaPrincipal() throws Exception {
        FXMLLoader loader = Fx.abrir("ActividadesEmisorView");
        VBox filas = nodo(loader, "vboxActividades");
        Fx.enFx(() -> { ((ActividadesEmisorViewController) loader.getController()).setEmisorDto(emisor(1)); return null; });
        // Synchronising with Hacienda through the stub gives 2 activity rows, and none of them is
        // marked as principal.
        Fx.enFx(() -> { ((JFXButton) nodo(loader, "btnSincronizar")).fire(); return null; });
        assertEquals(2, Fx.enFx(() -> filas.getChildren().size()));
        // Hacienda marks no principal: saving now is refused.
        assertEquals("Debe de existir una sola actividad económica marcada como principal.",
                dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));

        // Seleccionar with no row chosen asks for one and the picker stays open.
        Fx.luego(() -> ((JFXButton) nodo(loader, "btnNuevo")).fire());
        Stage picker = Fx.esperarVentana("#tv_actividades");
        // Pressing Seleccionar with no row chosen gives a warning and keeps the picker open, so it
        // is closed with Cerrar before the next pick.
        assertEquals("Debe de seleccionar una actividad económica.", dialogo(() -> Fx.<JFXButton>nodo(picker, "#btnSeleccionar").fire()));
        Fx.luego(() -> Fx.<JFXButton>nodo(picker, "#btnCerrar").fire());
        Fx.esperarOculta(picker);

        agregarActividad(loader, "721001");
        // The added activity row may appear after the picker closes, so the loop polls up to 50
        // times at 100 ms, at most 5 seconds, until there are 3 rows.
        for (int i = 0; i < 50 && Fx.enFx(() -> filas.getChildren().size()) < 3; i++) {
            Thread.sleep(100);
        }
        // 523101 is already among the synchronised rows, so adding it again is refused with a
        // dialog and the row count stays at 3.
        agregarActividad(loader, "523101");
        assertEquals("La actividad económica ya fue agregada anteriormente.", Fx.cerrarDialogo());

        // Marking a second principal unmarks the first.
        Fx.enFx(() -> {
            ((ActividadCCController) filas.getChildren().get(0)).setCheckPrincipal(true);
            ((ActividadCCController) filas.getChildren().get(2)).setCheckPrincipal(true);
            return null;
        });
        assertEquals("Actividades guardadas correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));
        // Row 0 was marked first and then unmarked when row 2 was marked. The expected saved list
        // is therefore 523101 and 452001 not principal ("N") and 721001 principal ("S"): exactly
        // one principal, which is what the save requires.
        assertEquals("523101:N 452001:N 721001:S", servidor.datos.emisor(1).getActividadesEconomicas().stream()
                .map(a -> a.getCodigo() + ":" + a.getPrincipal()).collect(Collectors.joining(" ")));
    }

    @Test
    void datosDeLaEmpresaSeGuardanYElPlanSigueIgual() throws Exception {
        FXMLLoader loader = Fx.abrir("ParametrosGeneView");
        Fx.enFx(() -> {
            ((TextField) nodo(loader, "txtTelefono")).setText("22224444");
            ((JFXCheckBox) nodo(loader, "checkUsaColaboradores")).setSelected(true);
            ((JFXCheckBox) nodo(loader, "checkReqCaja")).setSelected(true);
            return null;
        });
        // The session is marked with plan "S" right before saving. The assertions below require
        // that the stored plan stays "N" and that the session's plan is "N" again after the save,
        // while the session's usaColaboradores picks up the saved "S".
        GlobalApp.empresa.setAppFull("S");
        assertEquals("Datos de la empresa guardados correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));
        EmpresaDto empresa = servidor.datos.empresa(1);
        assertEquals("22224444", empresa.getTelefono());
        assertEquals("S", empresa.getUsaColaboradores());
        assertEquals("S", empresa.getReqCaja());
        assertEquals("N", empresa.getAppFull());
        assertEquals("N", GlobalApp.empresa.getAppFull());
        assertEquals("S", GlobalApp.empresa.getUsaColaboradores());
    }

    @Test
    void sucursalSeAgregaYSusPreferenciasSeGuardan() throws Exception {
        FXMLLoader loader = Fx.abrir("SucursalView");
        Fx.enFx(() -> { ((TextField) nodo(loader, "txtNombre")).setText("Sucursal Heredia"); return null; });
        // Only a name is typed for the new branch, and it is stored at index 1 of
        // sucursalesEmisor, after the stub's single existing entry.
        assertEquals("Sucursal guardada correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));
        SucursalEmisorDto nueva = servidor.datos.sucursalesEmisor.get(1);
        assertEquals("Sucursal Heredia", nueva.getNombre());
        // The branch gets activity code 523101, although no activity is chosen on the form.
        assertEquals("523101", nueva.getCodigoActividad());
        // The branch-emitter entry and the new branch at index 1 of sucursales must share the same
        // id.
        assertEquals(nueva.getId(), servidor.datos.sucursales.get(1).getId());

        TableView<?> tabla = nodo(loader, "tv_sucursales");
        Fx.enFx(() -> { tabla.getSelectionModel().select(1); return null; });
        Fx.luego(() -> ((JFXButton) nodo(loader, "btnPreferencias")).fire());
        Stage preferencias = Fx.esperarVentana("#txtTerminal");
        texto(preferencias, "#txtTerminal", "2");
        // A terminal of "2" is refused because it must have exactly 5 digits, while "00002" is
        // accepted and stored exactly as typed, with its leading zeros.
        assertEquals("La terminal debe de contener 5 digitos.", dialogo(() -> Fx.<JFXButton>nodo(preferencias, "#btnGuardar").fire()));
        texto(preferencias, "#txtTerminal", "00002");
        assertEquals("Preferencias de la sucursal guardadas correctamente.",
                dialogo(() -> Fx.<JFXButton>nodo(preferencias, "#btnGuardar").fire()));
        assertEquals("00002", servidor.datos.sucursalesEmisor.get(1).getTerminal());
    }

    @Test
    void usuarioAgregadoConSusMenusPuedeIngresar() throws Exception {
        FXMLLoader loader = Fx.abrir("UsuarioView");
        Fx.enFx(() -> {
            ((TextField) nodo(loader, "txtNombre")).setText("Cajero");
            ((TextField) nodo(loader, "txtUsuario")).setText("admin");
            ((TextField) nodo(loader, "txtCorreo")).setText("cajero@solri.example");
            ((TextField) nodo(loader, "txtContrasena")).setText("cajero123");
            ((CheckBox) ((VBox) nodo(loader, "vboxMenus")).getChildren().get(0)).setSelected(true);
            return null;
        });
        // "admin" is the login of the stub's existing user, so the first save is refused with a
        // message that contains "ya existe".
        assertTrue(dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()).contains("ya existe"));
        Fx.enFx(() -> { ((TextField) nodo(loader, "txtUsuario")).setText("cajero"); return null; });
        assertEquals("Usuario guardado correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnGuardar")).fire()));
        UsuarioDto nuevo = servidor.datos.usuarios.get(servidor.datos.usuarios.size() - 1);
        assertEquals("cajero", nuevo.getUsuario());
        // The new user gets the role "U" and the session's branch, id 1.
        assertEquals("U", nuevo.getRolDescripcion());
        assertEquals(1, nuevo.getSucursal().getId());
        assertEquals("ABRIR_CAJA", servidor.datos.menusUsuario.stream().filter(m -> m.getIdUsuario().equals(nuevo.getId()))
                .map(m -> m.getMenu().name()).collect(Collectors.joining(",")));
        // The login with the new username and password must succeed against the stub, which proves
        // the user was stored with the password typed on the form.
        assertTrue(new SecurityService().ingresar("cajero", "cajero123").getEstado());
    }

    @Test
    void cuentaCambiaLaContrasenaSoloConLaActualCorrecta() throws Exception {
        FXMLLoader loader = Fx.abrir("CuentaView");
        Fx.enFx(() -> {
            ((TextField) nodo(loader, "txtContrasenaActual")).setText("otra");
            ((TextField) nodo(loader, "txtContrasenaNueva")).setText("nueva456");
            ((TextField) nodo(loader, "txtConfirmacion")).setText("nueva456");
            return null;
        });
        // With the wrong current password, nothing is changed. With "admin123", the stub's first
        // user's stored password becomes exactly the new text.
        assertEquals("La contraseña actual es incorrecta.", dialogo(() -> ((JFXButton) nodo(loader, "btnCambiar")).fire()));
        Fx.enFx(() -> { ((TextField) nodo(loader, "txtContrasenaActual")).setText("admin123"); return null; });
        assertEquals("Contraseña actualizada correctamente.", dialogo(() -> ((JFXButton) nodo(loader, "btnCambiar")).fire()));
        assertEquals("nueva456", servidor.datos.usuarios.get(0).getContrasena());
    }
}
