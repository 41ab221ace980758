/*
 * Drives the invoicing screen's variant views against the stub server and checks what each one
 * stores and shows. The variants are purchase, proforma, POS and simplified POS. Each test opens a
 * view through abrir, which sets the document type and an optional client, adds one line of P001
 * x2 and presses send, all in a single Fx.enFx call. When a send succeeds, the test waits for the
 * report window and closes it before reading servidor.datos. Notices are read from
 * GlobalApp.vBoxNotificaciones and the current screen from GlobalApp.panelPrincipalGlobal, both of
 * them static state shared by the views.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.GlobalApp;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;
import stubs.ServidorStub.ErrorStub;

/** Factura de compra, proforma, POS and simplified POS: the invoicing screen's variants. */
class FacturacionVariantesTest {

    private ServidorStub servidor;
    /**
     * Every abrir call reassigns this, so it refers to the most recently opened view; the purchase
     * test reads the first view's detail table through it before opening the second.
     */
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        Fx.sesionPagada();
    }

    /** Opens the view as its opener does, with a client (receptor id, or null) and one line of P001 x2. */
    private FacturacionViewController abrir(String vista, String tipo, Integer receptor) throws Exception {
        // The type is set first, and the quantity is filled in before the ActionEvent on the code
        // field, which is what adds the line.
        loader = Fx.abrir(vista);
        return Fx.enFx(() -> {
            FacturacionViewController controller = loader.getController();
            controller.setTipoComprobanteGlobal(tipo);
            if (receptor != null) {
                // The receptor id is taken as a 1-based position in the stub's list: id 2 reads
                // index 1, and the tests then expect that same id on the stored document.
                controller.receptorFactura = servidor.datos.receptores.get(receptor - 1);
            }
            TextField codigo = (TextField) loader.getNamespace().get("txtCodigoPS");
            ((TextField) loader.getNamespace().get("txtCantidad")).setText("2");
            codigo.setText("P001");
            codigo.fireEvent(new ActionEvent());
            ((JFXButton) loader.getNamespace().get("btnEnviarFactura")).fire();
            return controller;
        });
    }

    /** Waits for the document's report window and closes it. */
    private static void cerrarReporte() throws Exception {
        // Blocks until a window holding #visorReporte appears; it is called only after sends that
        // are expected to succeed.
        javafx.stage.Stage reporte = Fx.esperarVentana("#visorReporte");
        Fx.enFx(() -> {
            reporte.hide();
            return null;
        });
    }

    private static List<String> avisos() throws Exception {
        // Each notice is an HBox whose first child is the Label with its text; children that are
        // not HBoxes are dropped by the filter.
        return Fx.enFx(() -> GlobalApp.vBoxNotificaciones.getChildren().stream().filter(n -> n instanceof HBox)
                .map(n -> ((Label) ((HBox) n).getChildren().get(0)).getText()).collect(Collectors.toList()));
    }

    private static boolean muestra(Parent vista, String texto) {
        // Exact text match against every node with the label style class, each read as a Label.
        return vista.lookupAll(".label").stream().anyMatch(n -> texto.equals(((Label) n).getText()));
    }

    @Test
    void facturaDeCompraGuardaUn08ConElProveedorYVuelveAAbrirseVacia() throws Exception {
        abrir("FacturacionCompraView", "08", null);
        // Without a provider the purchase is not saved, and its single P001 line stays in the
        // table.
        assertEquals(List.of("Debe de seleccionar el proveedor de la compra."), avisos());
        assertTrue(servidor.datos.comprobantes.isEmpty());
        assertEquals(1, Fx.enFx(() -> ((TableView<?>) loader.getNamespace().get("tv_detalleComprobante")).getItems().size()));

        abrir("FacturacionCompraView", "08", 2);
        cerrarReporte();
        ComprobanteElectronicoDto compra = servidor.datos.comprobantes.get(0);
        assertEquals("08", compra.getTipoCom());
        assertEquals(2, compra.getReceptor().getId());
        // Same consecutive shape as the sales documents in the other test class, with 08 in the
        // type digits.
        assertEquals("00100001080000000001", compra.getConsecutivo());
        // After a successful save the main pane holds a purchase screen again, recognised by its
        // title label.
        assertTrue(Fx.enFx(() -> muestra((Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0), "Factura electrónica de compra")));
    }

    @Test
    void laProformaSeGuardaSeListaYSeFactura() throws Exception {
        abrir("FacturacionProformaView", "01", 1);
        // Saving a proforma gives a numbered notice and stores it in proformas, not in
        // comprobantes.
        assertEquals(List.of("Se guardó la proforma número 1."), avisos());
        assertTrue(servidor.datos.comprobantes.isEmpty());
        ComprobanteProformaDto proforma = servidor.datos.proformas.get(0);
        assertEquals(1, proforma.getReceptor().getId());
        // 2 × 3500 plus 13 % tax (910) gives 7910, the same total the sale test gets.
        assertEquals(0, new BigDecimal("7910").compareTo(proforma.getTotalComprobanteResumen()));
        assertEquals(0, new BigDecimal("2").compareTo(proforma.getListaDetalleComprobantes().get(0).getCantidad()));
        assertTrue(Fx.enFx(() -> muestra((Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0), "Crear proforma")));

        FXMLLoader lista = Fx.abrir("ProformasView");
        Fx.enFx(() -> {
            ((JFXButton) lista.getNamespace().get("btnBuscar")).fire();
            // Buscar has to be fired before the table has rows; at this point one proforma is
            // stored.
            TableView<?> proformas = (TableView<?>) lista.getNamespace().get("tv_facturas");
            assertEquals(1, proformas.getItems().size());
            proformas.getSelectionModel().selectFirst();
            ((JFXButton) lista.getNamespace().get("btnFacturar")).fire();
            Parent factura = (Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0);
            assertEquals("María Rodríguez Mora", ((Label) factura.lookup("#txtReceptor")).getText());
            // Facturar carries the proforma's client and total into the invoicing screen, shown
            // with a thousands separator and two decimals.
            assertEquals("7,910.00", ((Label) factura.lookup("#lblTotalcom")).getText());
            return null;
        });

        // Without a client: it opens in Facturar with its line and no client, and goes out as a tiquete.
        abrir("FacturacionProformaView", "01", null);
        FXMLLoader otra = Fx.abrir("ProformasView");
        TableView<?> proformas = (TableView<?>) otra.getNamespace().get("tv_facturas");
        Fx.enFx(() -> {
            ((JFXButton) otra.getNamespace().get("btnBuscar")).fire();
            // The client proforma from the first part is still stored, so the one without a client
            // is picked at index 1.
            proformas.getSelectionModel().select(1);
            ((JFXButton) otra.getNamespace().get("btnFacturar")).fire();
            Parent factura = (Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0);
            assertEquals("Sin cliente", ((Label) factura.lookup("#txtReceptor")).getText());
            assertEquals(1, ((TableView<?>) factura.lookup("#tv_detalleComprobante")).getItems().size());
            ((JFXButton) factura.lookup("#btnEnviarFactura")).fire();
            return null;
        });
        cerrarReporte();
        // It was opened with type 01, but with no client the document goes out as 04.
        assertEquals("04", servidor.datos.comprobantes.get(0).getTipoCom());
        // Fx.luego is used here, not enFx, because the button opens a window, which is then
        // awaited.
        Fx.luego(() -> ((JFXButton) otra.getNamespace().get("btnVerFactura")).fire());
        javafx.stage.Stage detalle = Fx.esperarVentana("#lblNumero");
        // With no receptor, the detail window shows the client as Cliente contado.
        assertEquals("Cliente contado", Fx.enFx(() -> Fx.<Label>nodo(detalle, "#lblCliente").getText()));
    }

    @Test
    void elPosEmiteTiqueteAunConClienteEnSuPropiaVentana() throws Exception {
        // Type 04 with receptor 1: unlike the general view, the POS keeps the client on a tiquete.
        abrir("FacturacionPosView", "04", 1);
        cerrarReporte();
        ComprobanteElectronicoDto tiquete = servidor.datos.comprobantes.get(0);
        assertEquals("04", tiquete.getTipoCom());
        assertEquals(1, tiquete.getReceptor().getId());
        // A fresh POS took the sent one's place in its window; the main pane was left alone.
        assertTrue(Fx.enFx(() -> ((Parent) loader.getRoot()).getScene() == null));
        assertTrue(Fx.enFx(() -> GlobalApp.panelPrincipalGlobal.getChildren().isEmpty()));
    }

    @Test
    void elPosSimplificadoEnviaPorLaRutaSimplificada() throws Exception {
        // The regular comprobante route now fails with 400, so a stored 04 and a success notice
        // show that the simplified POS sent through another route.
        servidor.ruta("POST", "Comprobante/comprobanteElectronico", p -> {
            throw new ErrorStub(400, "Ruta de comprobantes electrónicos");
        });
        abrir("FacturacionPosSimpliView", "04", null);
        cerrarReporte();
        assertEquals("04", servidor.datos.comprobantes.get(0).getTipoCom());
        assertTrue(avisos().get(0).startsWith("Se envió el comprobante: Tiquete electrónico"));
    }
}
