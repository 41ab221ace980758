/*
 * Checks the main window reached through a real login. ingresar fills LoginView and waits for
 * #panelPrincipal. The tests click menu panes, fire buttons by their text and read labels to check
 * the dashboard, the menus per user and module, certificate notices, the session's emitter,
 * background loading, logout and the billing view. iniciar sets the company state to "A", which
 * lets the login reach the main window.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.CicloFacturacionDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalDto;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class PrincipalControllerTest {

    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        servidor.datos.empresas.get(0).setEstado("A");
    }

    /** Logs in through the login window as the program does and returns the main window. */
    private Stage ingresar(String usuario, String contrasena) throws Exception {
        FXMLLoader loader = Fx.abrir("LoginView");
        // Fired through Fx.luego because the login opens the main window, which esperarVentana
        // then returns.
        Fx.luego(() -> {
            ((TextField) loader.getNamespace().get("txtUsuario")).setText(usuario);
            ((TextField) loader.getNamespace().get("txtContrasena")).setText(contrasena);
            ((JFXCheckBox) loader.getNamespace().get("checkRecordar")).setSelected(false);
            ((JFXButton) loader.getNamespace().get("btnIniciar")).fire();
        });
        return Fx.esperarVentana("#panelPrincipal");
    }

    private static String texto(Stage stage, String selector) throws Exception {
        return Fx.enFx(() -> Fx.<Label>nodo(stage, selector).getText());
    }

    private static boolean habilitado(Stage stage, String selector) throws Exception {
        // isDisabled also turns true when a parent is disabled, so a switched-off menu pane
        // disables its buttons here too.
        return Fx.enFx(() -> !Fx.<Node>nodo(stage, selector).isDisabled());
    }

    private static void clic(Stage stage, String selector) throws Exception {
        Fx.enFx(() -> {
            // The handler is invoked with a null event instead of a real click, so handlers
            // reached this way must not read the event.
            Fx.<Node>nodo(stage, selector).getOnMouseClicked().handle(null);
            return null;
        });
    }

    /** Fires the window's button with that text. */
    private static void pulsar(Stage stage, String texto) throws Exception {
        // Every node with the button style class is cast to JFXButton, and the first whose text
        // matches is fired. A text with no match does nothing, leaving the next assertion to fail.
        Fx.enFx(() -> {
            stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> texto.equals(((JFXButton) b).getText()))
                    .findFirst().ifPresent(b -> ((JFXButton) b).fire());
            return null;
        });
    }

    private static void cerrar(Stage stage) throws Exception {
        Fx.enFx(() -> {
            stage.hide();
            return null;
        });
    }

    /** Clicks Dashboard; true when its view took the main panel (the view's own emitter button is there). */
    private static boolean abrirDashboard(Stage stage) throws Exception {
        clic(stage, "#paneBtnDashboard");
        return Fx.enFx(() -> Fx.nodo(stage, "#panelPrincipal").lookup("#btnEmisor") != null);
    }

    /**
     * The extra hour keeps the time left above the whole number of days while the login runs, so
     * the label reports exactly dias days.
     */
    private void certificadoVenceEn(int dias) {
        servidor.datos.emisores.get(0).setFechaExpiracionCert(LocalDateTime.now().plusDays(dias).plusHours(1)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Test
    void ventanaPrincipalMuestraDashboardFacturacionYMenus() throws Exception {
        // A single sale of 11300, dated now on emitter 1 and branch 1, is the only one the
        // dashboard counts.
        ComprobanteElectronicoDto venta = new ComprobanteElectronicoDto();
        venta.setEmisor(new EmisorDto(1));
        venta.setSucursal(new SucursalDto(1));
        venta.setFechaEmision(LocalDateTime.now());
        venta.setTotalComprobanteResumen(new BigDecimal("11300"));
        servidor.datos.comprobantes.add(venta);
        Stage principal = ingresar("admin", "admin123");
        assertEquals("1", texto(principal, "#lblTotalComprobantes"));
        assertEquals("₡11,300.00", texto(principal, "#lblTotalVentas"));
        assertEquals(" +100%", texto(principal, "#lblDiferenciaVentas"));
        assertTrue(Fx.enFx(() -> Fx.nodo(principal, "#lblCuentaPendiente").isVisible()));
        assertEquals("₡15,000.00 / mes", texto(principal, "#lblMensualidad"));
        assertEquals("", texto(principal, "#lblCertificado"));
        // The inventory module is not bought ("N"): its quick access is off.
        assertFalse(habilitado(principal, "#btnReporteInventarioDash"));

        clic(principal, "#paneBtnFacturacion");
        assertTrue(habilitado(principal, "#btnFacturar") && habilitado(principal, "#btnPOS"));
        // appFull "N": the cajas pane is off and créditos is hidden.
        assertFalse(habilitado(principal, "#paneBtnCajas"));
        clic(principal, "#paneBtnClientes");
        assertFalse(Fx.enFx(() -> Fx.nodo(principal, "#btnCreditos").isVisible()));

        // The quick access "Ver facturas" puts the invoices screen in the main pane.
        pulsar(principal, "Ver facturas");
        // The invoices view is recognised by its activity combo inside the main window.
        assertTrue(Fx.enFx(() -> Fx.nodo(principal, "#cbxActividad") != null));
    }

    @Test
    void usuarioNoAdministradorSoloTieneSusMenus() throws Exception {
        // With appFull and inventory both "S", only the user's own menus decide. The seller gets
        // invoicing and the invoice list but not POS, and clients but not créditos, which is now
        // shown though disabled.
        servidor.datos.empresas.get(0).setAppFull("S");
        servidor.datos.emisores.get(0).setInventarioActivo("S");
        Stage principal = ingresar("vendedor", "vendedor123");
        clic(principal, "#paneBtnFacturacion");
        assertTrue(habilitado(principal, "#btnFacturar"));
        assertTrue(habilitado(principal, "#btnVerFacturas"));
        assertFalse(habilitado(principal, "#btnPOS"));
        clic(principal, "#paneBtnClientes");
        assertTrue(habilitado(principal, "#btnClientes"));
        assertFalse(habilitado(principal, "#btnCreditos"));
        assertTrue(Fx.enFx(() -> Fx.nodo(principal, "#btnCreditos").isVisible()));
        // With the inventory module the quick access follows the REPORTESINV menu.
        assertFalse(habilitado(principal, "#btnReporteInventarioDash"));
        cerrar(principal);
        // The admin of the same company gets the inventory quick access enabled.
        assertTrue(habilitado(ingresar("admin", "admin123"), "#btnReporteInventarioDash"));
    }

    @Test
    void avisosDelCertificadoSegunSuVencimiento() throws Exception {
        certificadoVenceEn(10);
        // Ten days ahead gives the label text and one notice. Twenty days gives the text but
        // leaves the notices box hidden, and three days past reports the certificate as expired.
        Stage principal = ingresar("admin", "admin123");
        assertTrue(texto(principal, "#lblCertificado").contains("vencerá en 10 día(s)"));
        VBox avisos = Fx.nodo(principal, "#vbxNotificaciones");
        assertTrue(Fx.enFx(() -> avisos.isVisible() && avisos.getChildren().size() == 1));

        cerrar(principal);
        certificadoVenceEn(20);
        principal = ingresar("admin", "admin123");
        assertTrue(texto(principal, "#lblCertificado").contains("vencerá en 20 día(s)"));
        VBox sinAvisos = Fx.nodo(principal, "#vbxNotificaciones");
        assertFalse(Fx.enFx(sinAvisos::isVisible));

        cerrar(principal);
        certificadoVenceEn(-3);
        principal = ingresar("admin", "admin123");
        assertTrue(texto(principal, "#lblCertificado").contains("ha vencido"));
    }

    @Test
    void emisorDeLaSesionEnLaListaDeLaEmpresa() throws Exception {
        // An emitter id over 127 is found by value in the dashboard too.
        servidor.datos.emisores.get(0).setId(300);
        servidor.datos.usuarios.get(0).setEmisor(new EmisorDto(300));
        Stage principal = ingresar("admin", "admin123");
        assertTrue(abrirDashboard(principal));
        assertEquals("Comercial Solri S.A.", texto(principal, "#lblNombreEmisor"));

        // The session's emitter is not among the company's: both open, without its name.
        cerrar(principal);
        // Moving the emitter to company 2 takes it out of the company's list, so the name label
        // stays empty, yet the dashboard still opens.
        servidor.datos.emisores.get(0).setEmpresa(new EmpresaDto(2));
        principal = ingresar("admin", "admin123");
        assertEquals("", texto(principal, "#lblNombreEmisor"));
        assertTrue(abrirDashboard(principal));
    }

    @Test
    void comprobantesDeHaciendaSeCarganEnSegundoPlano() throws Exception {
        Stage principal = ingresar("admin", "admin123");
        clic(principal, "#paneBtnComprobantes");
        pulsar(principal, "Facturas electrónicas");
        // The received documents load in the background, so the table is polled for about ten
        // seconds; once it appears, the loading pane must be hidden and the path label updated.
        for (int i = 0; i < 100 && Fx.enFx(() -> Fx.nodo(principal, "#tvComprobantes") == null); i++) {
            Thread.sleep(100);
        }
        assertFalse(Fx.enFx(() -> Fx.nodo(principal, "#paneLoading").isVisible()));
        assertEquals("Inicio > Comprobantes Ministerio Hacienda", texto(principal, "#lblRuta"));
    }

    @Test
    void cerrarSesionVuelveAlIngreso() throws Exception {
        Stage principal = ingresar("admin", "admin123");
        // Logout hides the main window and shows the login again, recognised by its Iniciar
        // button.
        pulsar(principal, "Cerrar sesión");
        Fx.esperarOculta(principal);
        assertFalse(Fx.enFx(principal::isShowing));
        Fx.esperarVentana("#btnIniciar");
    }

    @Test
    void miFacturacionMuestraElCicloActualYLosAnteriores() throws Exception {
        Stage principal = ingresar("admin", "admin123");
        pulsar(principal, "Mi facturación");
        assertEquals("Plan Pyme", texto(principal, "#lblTipoCuenta"));
        assertEquals("Solri", texto(principal, "#lblEmpresa"));
        // One earlier cycle is expected per month from a fixed start month up to the current
        // month, so the expected count changes as months pass.
        long meses = java.time.temporal.ChronoUnit.MONTHS.between(java.time.YearMonth.of(2026, 9), java.time.YearMonth.now());
        assertEquals(meses, Fx.enFx(() -> (long) Fx.<VBox>nodo(principal, "#vboxCiclosAntiguos").getChildren().size()));
    }

    @Test
    void miFacturacionCargaElEmisorElegido() throws Exception {
        // The session's emitter (id over 127) has its own plan.
        EmisorDto norte = ServidorStub.copia(servidor.datos.emisor(1), EmisorDto.class);
        norte.setId(200);
        norte.setNombreComercial("Solri Norte");
        servidor.datos.emisores.add(norte);
        // A copy of the first plan, renamed and moved to emitter 200, gives the added emitter its
        // own cycle.
        CicloFacturacionDto plan = ServidorStub.copia(servidor.datos.planes.get(0), CicloFacturacionDto.class);
        plan.setDescripcionPlan("Plan Básico");
        plan.setEmisor(new EmisorDto(200));
        servidor.datos.planes.add(plan);
        // The view is opened on its own, so sesionPagada prepares the session, and idEmisor 200
        // picks the emitter the view starts on.
        Fx.sesionPagada();
        GlobalApp.idEmisor = 200;
        FXMLLoader vista = Fx.abrir("MiFacturacionView");
        // The window comes from the view root's scene, since no main window is involved.
        Stage ventana = (Stage) Fx.enFx(() -> ((Node) vista.getRoot()).getScene().getWindow());
        ComboBox<EmisorDto> emisores = (ComboBox<EmisorDto>) vista.getNamespace().get("cbxEmisor");
        assertEquals("Plan Básico", texto(ventana, "#lblTipoCuenta"));
        assertEquals("Solri Norte", texto(ventana, "#lblEmpresa"));

        // Index 0 is emitter 1, whose plan and name replace those of emitter 200.
        Fx.enFx(() -> {
            emisores.getSelectionModel().select(0);
            return null;
        });
        assertEquals("Plan Pyme", texto(ventana, "#lblTipoCuenta"));
        assertEquals("Solri", texto(ventana, "#lblEmpresa"));

        // Without a plan nothing of the other emitter's cycle stays shown.
        servidor.datos.planes.remove(plan);
        // Fired through Fx.luego because choosing emitter 200 without a plan opens a dialog;
        // afterwards the labels and the old-cycles list must be cleared rather than keep emitter
        // 1's data.
        Fx.luego(() -> emisores.getSelectionModel().select(1));
        assertEquals("El emisor seleccionado no tiene ningún ciclo de facturación activo.", Fx.cerrarDialogo());
        assertEquals("", texto(ventana, "#lblTipoCuenta"));
        assertEquals("", texto(ventana, "#lblEmpresa"));
        assertEquals(0, Fx.enFx(() -> Fx.<VBox>nodo(ventana, "#vboxCiclosAntiguos").getChildren().size()));
    }
}
