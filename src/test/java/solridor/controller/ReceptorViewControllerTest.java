/*
 * Drives the client list and client form against ServidorStub, checking both what the windows show
 * and what lands in datos.receptores. Windows opened from a button are found with
 * Fx.esperarVentana, and their fields and buttons with Fx.nodo. Results that arrive later, such as
 * Hacienda's lookup, list refreshes and notifications, are awaited by polling with esperar. The
 * tests cover a new client filled from the lookup, saves that update an existing client instead of
 * adding one, the form not opening without emitters, and duplicate or unknown identifications.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ClienteTv;
import solridor.model.CustomerActivity;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;
import solridor.model.ReceptorTv;

import com.jfoenix.controls.JFXButton;

import java.util.concurrent.Callable;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Clientes: the list (ReceptorView) and the client form (MantReceptorView) with Hacienda's lookup. */
class ReceptorViewControllerTest {

    private ServidorStub servidor;
    private TableView<ReceptorTv> tabla;
    private FXMLLoader lista;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // Set before Fx.abrir, so the list view and the forms it opens see company 1 with these
        // values.
        servidor.datos.empresas.get(0).setEstado("A");
        servidor.datos.empresas.get(0).setAppFull("S");
        GlobalApp.idEmpresa = 1;
        // A new box for each test, so notificacion reads only the messages raised during that
        // test.
        GlobalApp.vBoxNotificaciones = new VBox();
        lista = Fx.abrir("ReceptorView");
        tabla = (TableView<ReceptorTv>) lista.getNamespace().get("tv_receptores");
    }

    /** Presses a button of the list, which opens the client form; returns the form's window. */
    private Stage abrirFormulario(String boton) throws Exception {
        Fx.luego(() -> ((JFXButton) lista.getNamespace().get(boton)).fire());
        // Fx.luego does not wait for the button's handler. The form is found instead by waiting
        // for a window that holds the #txtIdentificacion field.
        return Fx.esperarVentana("#txtIdentificacion");
    }

    private static void esperar(Callable<Boolean> condicion) throws Exception {
        // Polls on the JavaFX thread every 100 ms, up to 250 times (about 25 seconds). The final
        // assertTrue turns a timeout into a test failure instead of letting the test go on.
        for (int i = 0; i < 250 && !Fx.enFx(condicion); i++) {
            Thread.sleep(100);
        }
        assertTrue(Fx.enFx(condicion));
    }

    /** The newest notification's text; read on the JavaFX thread. */
    private static String notificacion() {
        // Returns an empty string when no notification is shown, so esperar's conditions can
        // compare against it without failing on an empty box. The text is in the first child, a
        // Label, of the first HBox.
        return GlobalApp.vBoxNotificaciones.getChildren().isEmpty() ? ""
                : ((Label) ((HBox) GlobalApp.vBoxNotificaciones.getChildren().get(0)).getChildren().get(0)).getText();
    }

    private static void escribir(Stage stage, String campo, String texto) throws Exception {
        Fx.enFx(() -> {
            ((TextField) Fx.nodo(stage, campo)).setText(texto);
            return null;
        });
    }

    private static void pulsar(Stage stage, String boton) throws Exception {
        Fx.enFx(() -> {
            ((JFXButton) Fx.nodo(stage, boton)).fire();
            return null;
        });
    }

    @Test
    void nuevoClienteConDatosDeHaciendaQuedaEnLaLista() throws Exception {
        // The stub starts with two clients, so a save must bring the count to exactly three.
        assertEquals(2, Fx.enFx(() -> tabla.getItems().size()));
        Stage form = abrirFormulario("btnNuevo");
        escribir(form, "#txtIdentificacion", "3102778899");
        pulsar(form, "#btnValidar");
        // The test treats an enabled Guardar as the sign that the lookup has answered, and only
        // then reads the filled name and the two activities.
        esperar(() -> !((JFXButton) Fx.nodo(form, "#btnGuardar")).isDisabled());
        ComboBox<CustomerActivity> actividades = Fx.nodo(form, "#cbxActividades");
        assertEquals("SERVICIOS DEL VALLE LIMITADA", Fx.enFx(() -> ((TextField) Fx.nodo(form, "#txtNombre")).getText()));
        assertEquals(2, Fx.enFx(() -> actividades.getItems().size()));

        escribir(form, "#txtCorreo", "valle.correo.example");
        pulsar(form, "#btnGuardar");
        // An address without @ is refused with this message, and nothing is stored: there are
        // still two clients.
        assertEquals("El formato de correo electrónico no es válido.", Fx.enFx(() -> ((Text) Fx.nodo(form, "#txtCorreoRequerido")).getText()));
        assertEquals(2, servidor.datos.receptores.size());

        escribir(form, "#txtCorreo", "valle@correo.example");
        pulsar(form, "#btnGuardar");
        Fx.esperarOculta(form);
        // Index 2 is the new client, after the two seeded ones. Type 02 and activity 702001 were
        // never typed, so they must come from the lookup.
        ReceptorDto nuevo = servidor.datos.receptores.get(2);
        assertEquals("SERVICIOS DEL VALLE LIMITADA", nuevo.getNombre());
        assertEquals("02", nuevo.getTipoIdentificacion());
        assertEquals("702001", nuevo.getCodigoActividad());
        assertEquals(1, nuevo.getEmisor().getId());
        // The list gains the new row after the form closes, so the test waits for a third row
        // instead of checking at once.
        esperar(() -> tabla.getItems().size() == 3);
    }

    @Test
    void editarClienteConservaLoQueElFormularioNoMuestra() throws Exception {
        Fx.enFx(() -> {
            // Row 1 of the table is María, while in datos.receptores she is at index 0, so table
            // order and stored order differ.
            tabla.getSelectionModel().select(1);
            return null;
        });
        Stage form = abrirFormulario("btnVerEditar");
        assertEquals("María Rodríguez Mora", Fx.enFx(() -> ((TextField) Fx.nodo(form, "#txtNombre")).getText()));
        escribir(form, "#txtCorreo", "maria.rodriguez@correo.example");
        pulsar(form, "#btnGuardar");
        Fx.esperarOculta(form);
        ReceptorDto maria = servidor.datos.receptores.get(0);
        assertEquals("maria.rodriguez@correo.example", maria.getCorreo());
        // Phone, type and activity were not edited; saving must keep the stored values instead of
        // clearing them.
        assertEquals(88776655, maria.getTelefono());
        assertEquals("01", maria.getTipoIdentificacion());
        assertEquals("620100", maria.getCodigoActividad());
        assertEquals("maria.rodriguez@correo.example", Fx.enFx(() -> tabla.getItems().get(1).correo.get()));

        // Nuevo cliente with her identification: the lookup loads her, and the save keeps her phone and state.
        Stage nuevo = abrirFormulario("btnNuevo");
        escribir(nuevo, "#txtIdentificacion", "104560789");
        pulsar(nuevo, "#btnValidar");
        esperar(() -> !((JFXButton) Fx.nodo(nuevo, "#btnGuardar")).isDisabled());
        escribir(nuevo, "#txtCorreo", "maria@otro.example");
        pulsar(nuevo, "#btnGuardar");
        Fx.esperarOculta(nuevo);
        // The count is still two: a new form with an existing identification updates entry 0
        // instead of adding a client.
        assertEquals(2, servidor.datos.receptores.size());
        maria = servidor.datos.receptores.get(0);
        assertEquals("maria@otro.example", maria.getCorreo());
        assertEquals(88776655, maria.getTelefono());
        assertEquals("A", maria.getEstado());

        // Another number validated first, then María picked among the registered clients: her
        // number, type and activity are saved, none of the first one's.
        GlobalApp.idEmisor = 1;
        Stage otro = abrirFormulario("btnNuevo");
        escribir(otro, "#txtIdentificacion", "3102778899");
        pulsar(otro, "#btnValidar");
        esperar(() -> !((JFXButton) Fx.nodo(otro, "#btnGuardar")).isDisabled());
        // Started with Fx.luego; the search window is then found by its #tv_clientes table.
        Fx.luego(() -> ((JFXButton) Fx.nodo(otro, "#btnBuscarCliente")).fire());
        Stage busqueda = Fx.esperarVentana("#tv_clientes");
        Fx.enFx(() -> {
            TableView<ClienteTv> clientes = Fx.nodo(busqueda, "#tv_clientes");
            // findFirst().get() throws if no client has 104560789, which fails the test at this
            // step.
            clientes.getSelectionModel().select(clientes.getItems().stream()
                    .filter(c -> c.identificacion.get().equals("104560789")).findFirst().get());
            return null;
        });
        Fx.luego(() -> ((JFXButton) Fx.nodo(busqueda, "#btnGuardar")).fire());
        // Choosing her fills the form with her name in capitals. The wait makes sure the choice
        // has reached the form before Guardar is pressed.
        esperar(() -> ((TextField) Fx.nodo(otro, "#txtNombre")).getText().equals("MARIA RODRIGUEZ MORA"));
        pulsar(otro, "#btnGuardar");
        Fx.esperarOculta(otro);
        assertEquals(2, servidor.datos.receptores.size());
        maria = servidor.datos.receptores.get(0);
        assertEquals("104560789", maria.getNumeroIdentificacion());
        assertEquals("01", maria.getTipoIdentificacion());
        assertEquals("620100", maria.getCodigoActividad());
    }

    @Test
    void sinEmisoresNuevoClienteNoAbreElFormulario() throws Exception {
        // A new list is opened after the emitters are removed, so it loads with none.
        servidor.datos.emisores.clear();
        FXMLLoader vacia = Fx.abrir("ReceptorView");
        Fx.enFx(() -> {
            ((JFXButton) vacia.getNamespace().get("btnNuevo")).fire();
            return null;
        });
        // Checks every open window, including the list from iniciar, for the form's
        // #txtIdentificacion field.
        assertTrue(Fx.enFx(() -> javafx.stage.Window.getWindows().stream()
                .noneMatch(w -> w.getScene().getRoot().lookup("#txtIdentificacion") != null)));
    }

    @Test
    void identificacionRepetidaYNoEncontradaEnHacienda() throws Exception {
        Fx.enFx(() -> {
            tabla.getSelectionModel().select(1);
            return null;
        });
        Stage form = abrirFormulario("btnVerEditar");
        // 3101654321 belongs to the other stored client. Saving María with it is refused with a
        // notification, and her stored number stays 104560789.
        escribir(form, "#txtIdentificacion", "3101654321");
        pulsar(form, "#btnGuardar");
        assertEquals("Ya existe un cliente con la identificación 3101654321.", Fx.enFx(() -> notificacion()));
        assertEquals("104560789", servidor.datos.receptores.get(0).getNumeroIdentificacion());
        // Cancelled before the next form opens, since both forms would hold a #txtIdentificacion
        // field.
        pulsar(form, "#btnCancelar");

        // Not registered nor known to Hacienda: after the retries the data are typed in by hand.
        Stage nuevo = abrirFormulario("btnNuevo");
        escribir(nuevo, "#txtIdentificacion", "109990888");
        pulsar(nuevo, "#btnValidar");
        esperar(() -> notificacion().equals("No existe un cliente registrado con el número de identificación ingresado."));
        // The retry button shows once the lookup has given up, and only then are the fields typed
        // by hand.
        esperar(() -> ((JFXButton) Fx.nodo(nuevo, "#btnReintentarValidacion")).isVisible());
        escribir(nuevo, "#txtNombre", "Ana Vargas Solano");
        escribir(nuevo, "#txtActividad", "620100");
        // An empty address is refused on save: the required-field text shows and the form stays
        // open.
        escribir(nuevo, "#txtCorreo", "");
        pulsar(nuevo, "#btnGuardar");
        assertTrue(Fx.enFx(() -> Fx.nodo(nuevo, "#txtCorreoRequerido").isVisible()));
        escribir(nuevo, "#txtCorreo", "ana@correo.example");
        pulsar(nuevo, "#btnGuardar");
        Fx.esperarOculta(nuevo);
        // Saved as the third client, with the identification, name and activity typed by hand.
        ReceptorDto ana = servidor.datos.receptores.get(2);
        assertEquals("109990888", ana.getNumeroIdentificacion());
        assertEquals("Ana Vargas Solano", ana.getNombre());
        assertEquals("620100", ana.getCodigoActividad());
    }
}
