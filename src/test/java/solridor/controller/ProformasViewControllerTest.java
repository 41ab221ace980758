/*
 * Tests the proforma list screen: seeding, search by date range and client, opening the detail,
 * resending by mail, deleting, and turning a proforma into an invoice. The setup writes three
 * proformas into the stub, two in March and one in April. It points the stub's outbox at a
 * temporary file. It then opens the list and searches March, so every test starts with two rows.
 * The invoicing test checks that the screen swaps into the main panel and takes the proforma's
 * client and lines with it.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteProformaDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class ProformasViewControllerTest {

    private ServidorStub servidor;
    /**
     * Temporary file that the resend check reads back to find the sent message.
     */
    private Path outbox;
    private FXMLLoader loader;
    private TableView<FacturasTv> tabla;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        Fx.sesionPagada();
        outbox = Files.createTempFile("outbox", ".txt");
        // The outbox path is published as the "stub.outbox" system property before any mail is
        // sent.
        System.setProperty("stub.outbox", outbox.toString());
        proforma(1, "2026-03-03", "Cliente Uno");
        proforma(2, "2026-03-10", "Otra Empresa");
        proforma(3, "2026-04-05", "Cliente Tres");
        // Starts every test with proformas 1 and 2 listed; the April one falls outside the range.
        buscarMarzo();
    }

    /** Opens the list as the menu does and searches March. */
    private void buscarMarzo() throws Exception {
        loader = Fx.abrir("ProformasView");
        tabla = (TableView<FacturasTv>) loader.getNamespace().get("tv_facturas");
        Fx.enFx(() -> {
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(LocalDate.parse("2026-03-01"));
            ((DatePicker) loader.getNamespace().get("dpFechaFin")).setValue(LocalDate.parse("2026-03-31"));
            boton("btnBuscar").fire();
            return null;
        });
    }

    /** A proforma as the proforma screen would have stored it: 2 × the seeded service plus 13 % tax. */
    private void proforma(int id, String fecha, String cliente) {
        // Index 1 picks the second seeded product or service; the amounts below follow from 2 ×
        // 10000 = 20000, plus 13% tax of 2600, giving 22600.
        ProductoServicioDto servicio = servidor.datos.productosServicios.get(1);
        DetalleComProformaDto linea = new DetalleComProformaDto();
        linea.setProductoServicio(servicio);
        linea.setDetalle(servicio.getDescripcion());
        linea.setCantidad(new BigDecimal("2"));
        linea.setPrecioUnitario(new BigDecimal("10000"));
        linea.setMontoTotal(new BigDecimal("20000"));
        linea.setMontoDescuento(BigDecimal.ZERO);
        linea.setSubTotal(new BigDecimal("20000"));
        linea.setMontoImpuesto(new BigDecimal("2600"));
        linea.setMontoTotalLinea(new BigDecimal("22600"));
        ReceptorDto receptor = new ReceptorDto();
        receptor.setId(id);
        receptor.setNombre(cliente);
        ComprobanteProformaDto p = new ComprobanteProformaDto();
        p.setId(id);
        // Issued at 08:00 on the given day, so March dates fall inside the searched range.
        p.setFechaEmision(LocalDate.parse(fecha).atTime(8, 0));
        p.setEmisor(new EmisorDto(1));
        p.setSucursal(new SucursalDto(1));
        p.setReceptor(receptor);
        p.setListaDetalleComprobantes(List.of(linea));
        p.setTotalComprobanteResumen(new BigDecimal("22600"));
        servidor.datos.proformas.add(p);
    }

    private JFXButton boton(String fxid) {
        // Looks the button up by fx:id in the namespace of the current loader, which buscarMarzo
        // and the last test replace.
        return (JFXButton) loader.getNamespace().get(fxid);
    }

    private void seleccionar(int fila) throws Exception {
        Fx.enFx(() -> {
            tabla.getSelectionModel().select(fila);
            return null;
        });
    }

    @Test
    void proformasDelRangoDetalleReenvioYEliminacion() throws Exception {
        assertEquals(2, tabla.getItems().size());
        // Rows keep issue order: 3 March first, then 10 March.
        assertEquals("Otra Empresa", tabla.getItems().get(1).cliente.get());

        seleccionar(0);
        Fx.luego(() -> boton("btnVerFactura").fire());
        Stage detalle = Fx.esperarVentana("#lblNumero");
        assertEquals("Cliente Uno", Fx.enFx(() -> Fx.<Label>nodo(detalle, "#lblCliente").getText()));
        assertEquals(1, Fx.enFx(() -> Fx.<TableView<?>>nodo(detalle, "#tvDetalle").getItems().size()));
        Fx.enFx(() -> {
            Fx.<JFXButton>nodo(detalle, "#btnCerrar").fire();
            return null;
        });

        Fx.luego(() -> boton("btnReenviarCorreo").fire());
        // The address goes through the invoices test's helper, which returns the message of the
        // final dialog.
        assertEquals("Correo enviado exitosamente.", FacturasViewControllerTest.enviarCorreo("cliente1@solri.example"));
        String enviado = Files.readString(outbox);
        // The whole outbox text is passed as the failure message so a mismatch shows what was
        // written.
        assertTrue(enviado.contains("Para: cliente1@solri.example") && enviado.contains("Asunto: Proforma 1"), enviado);

        Fx.luego(() -> boton("btnEliminarProforma").fire());
        assertEquals("¿Esta seguro de eliminar la proforma?", Fx.cerrarDialogo());
        // The confirmation is answered first, then the success notice; three proformas drop to two
        // and the table to one row.
        assertEquals("Proforma eliminada correctamente.", Fx.cerrarDialogo());
        assertEquals(2, servidor.datos.proformas.size());
        assertEquals(1, Fx.enFx(() -> tabla.getItems().size()));
    }

    @Test
    void filtroPorClienteYFacturarLaProforma() throws Exception {
        // A proforma removed meanwhile: only the error is shown, the main panel stays.
        seleccionar(0);
        servidor.datos.proformas.remove(0);
        // The fire runs on a separate task so this thread can close the error dialog while the
        // fire may still be waiting; assertDoesNotThrow makes any exception fail facturar.get().
        CompletableFuture<Void> facturar = CompletableFuture.runAsync(() -> assertDoesNotThrow(() -> Fx.enFx(() -> {
            boton("btnFacturar").fire();
            return null;
        })));
        assertEquals("Error: no se pudo obtener los datos del comprobante.", Fx.cerrarDialogo());
        facturar.get();
        // The failed load leaves the main panel without the invoicing view.
        assertTrue(GlobalApp.panelPrincipalGlobal.getChildren().isEmpty());

        Fx.enFx(() -> {
            ((TextField) loader.getNamespace().get("txtCliente")).setText("empresa");
            boton("btnBuscar").fire();
            return null;
        });
        assertEquals(1, tabla.getItems().size());
        seleccionar(0);
        Fx.enFx(() -> {
            boton("btnFacturar").fire();
            return null;
        });
        // The invoicing view is placed as the main panel's first child, carrying the proforma's
        // client and its single line.
        AnchorPane facturacion = (AnchorPane) GlobalApp.panelPrincipalGlobal.getChildren().get(0);
        assertEquals("Otra Empresa", Fx.enFx(() -> ((Labeled) facturacion.lookup("#txtReceptor")).getText()));
        TableView<DetalleComprobanteTv> lineas = (TableView<DetalleComprobanteTv>) facturacion.lookup("#tv_detalleComprobante");
        assertEquals(1, Fx.enFx(() -> lineas.getItems().size()));
    }

    @Test
    void emisorYSucursalDeLaSesionAusentesOEmpresaSinEmisores() throws Exception {
        // Emitter and branch ids with no match still list both March proformas.
        GlobalApp.idEmisor = 99;
        GlobalApp.idSucursal = 99;
        buscarMarzo();
        assertEquals(2, tabla.getItems().size());

        // An unknown company leaves no emitters, so searching stops at the branch message.
        GlobalApp.idEmpresa = 99;
        loader = Fx.abrir("ProformasView");
        Fx.luego(() -> boton("btnBuscar").fire());
        assertEquals("Debe de seleccionar una sucursal.", Fx.cerrarDialogo());
    }
}
