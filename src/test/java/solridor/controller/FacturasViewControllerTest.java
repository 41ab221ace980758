/*
 * Drives the invoices screen end to end against the ServidorStub data. iniciar seeds five issued
 * documents and the shared GlobalApp session, and buscarMarzo opens FacturasView and runs a March
 * search. Each test then selects rows and fires buttons as a user would. Every UI touch runs on
 * the JavaFX thread through Fx.enFx or Fx.luego, and luego is the one used before a new window is
 * awaited with Fx.esperarVentana. Sent mail is read back from the temporary outbox file, and
 * notices from the VBox set on GlobalApp.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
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

class FacturasViewControllerTest {

    private ServidorStub servidor;
    private Path outbox;
    private FXMLLoader loader;
    private TableView<FacturasTv> tabla;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        servidor.datos.empresas.get(0).setEstado("A");
        outbox = Files.createTempFile("outbox", ".txt");
        // The property points mail sending at this per-test file, so each test starts with an
        // empty outbox and can search it for the recipient and the body.
        System.setProperty("stub.outbox", outbox.toString());
        // The session globals are static, so every test rewrites them here;
        // actividadesDelEmisorElegidoAunqueNoTengaPropias changes idEmisor to 200, which would
        // otherwise leak into later tests.
        GlobalApp.idEmpresa = 1;
        GlobalApp.idEmisor = 1;
        GlobalApp.idSucursal = 1;
        GlobalApp.empresa = ServidorStub.copia(servidor.datos.empresas.get(0), EmpresaDto.class);
        GlobalApp.parametrosSistema = servidor.datos.parametros;
        // A fresh notifications box per test keeps ultimoAviso reading this test's notice at index
        // 0.
        GlobalApp.vBoxNotificaciones = new VBox();
        // Four documents, of types 01, 04, 03 and 02, fall inside March and the fifth falls after
        // it. The March search therefore lists four rows in this order, which the index-based
        // selections below assume.
        emitido(1, "01", "2026-03-05", "1000");
        emitido(2, "04", "2026-03-10", "500");
        emitido(3, "03", "2026-03-12", "200");
        emitido(4, "02", "2026-03-15", "50");
        emitido(5, "01", "2026-04-02", "9999");
    }

    /** A document as the invoicing would have stored it. */
    private void emitido(int id, String tipo, String fecha, String total) {
        ComprobanteElectronicoDto c = new ComprobanteElectronicoDto();
        c.setId(id);
        c.setTipoCom(tipo);
        // The consecutive embeds the type code and the id, so it differs per document and the
        // resend test can find document 2's consecutive in the mail. The key wraps the
        // consecutive, and the detail and credit-note tests compare against it.
        c.setConsecutivo("00100001" + tipo + "000000000" + id);
        c.setClave("506050326003101123456" + c.getConsecutivo() + "112345678");
        c.setFechaEmision(LocalDate.parse(fecha).atTime(9, 30));
        c.setEmpresa(new EmpresaDto(1));
        c.setEmisor(new EmisorDto(1));
        c.setSucursal(new SucursalDto(1));
        c.setCodigoActividadEmisor("523101");
        c.setEstado("aceptado");
        ReceptorDto receptor = new ReceptorDto();
        receptor.setNombre("Cliente " + id);
        receptor.setNumeroIdentificacion("11111111" + id);
        c.setReceptor(receptor);
        DetalleComElectronicoDto linea = new DetalleComElectronicoDto();
        linea.setNumeroLinea(1);
        linea.setDetalle("Servicio");
        linea.setCantidad(BigDecimal.ONE);
        // The single line's total equals the document total, so a note built from invoice 1
        // carries 1000.
        linea.setMontoTotalLinea(new BigDecimal(total));
        c.setListaDetalleComprobantes(List.of(linea));
        c.setTotalComprobanteResumen(new BigDecimal(total));
        // Documents are appended in id order, so comprobantes index n holds id n + 1, and a note
        // saved later lands at index 5.
        servidor.datos.comprobantes.add(c);
    }

    /** Opens Facturas as the menu does and searches March. */
    private void buscarMarzo() throws Exception {
        loader = Fx.abrir("FacturasView");
        tabla = (TableView<FacturasTv>) loader.getNamespace().get("tv_facturas");
        // The type is set on the controller before searching, as the menu entry does. The search
        // still lists the 04, 03 and 02 documents too, as the first test's row count and
        // credit-note row show.
        Fx.enFx(() -> {
            ((FacturasViewController) loader.getController()).setTipoComprobante("01");
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(LocalDate.parse("2026-03-01"));
            ((DatePicker) loader.getNamespace().get("dpFechaFin")).setValue(LocalDate.parse("2026-03-31"));
            boton("btnBuscar").fire();
            return null;
        });
    }

    private JFXButton boton(String fxid) {
        // Looks the button up by its fx:id in the loader's namespace; an unknown id gives null,
        // which fails at the caller's fire().
        return (JFXButton) loader.getNamespace().get(fxid);
    }

    private void seleccionar(int fila) throws Exception {
        Fx.enFx(() -> {
            // The action buttons work on the table's selected row, so fila indexes the search
            // result order.
            tabla.getSelectionModel().select(fila);
            return null;
        });
    }

    private static String texto(Stage stage, String selector) throws Exception {
        // Reads the label's text on the JavaFX thread; Fx.nodo finds the node by CSS selector
        // within the stage.
        return Fx.enFx(() -> Fx.<Label>nodo(stage, selector).getText());
    }

    /** Fills the mail dialog, sends and returns its answer. */
    static String enviarCorreo(String destino) throws Exception {
        // The mail dialog is recognised by its destination field; the caller must already have
        // fired the opening button through Fx.luego.
        Stage correo = Fx.esperarVentana("#txtDestino");
        Fx.enFx(() -> {
            Fx.<TextField>nodo(correo, "#txtDestino").setText(destino);
            Fx.<JFXButton>nodo(correo, "#btnEnviar").fire();
            return null;
        });
        // The reply text appears after the click returns, so it is polled every 100 ms up to 100
        // times, about ten seconds. If it stays empty, the empty text is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && Fx.enFx(() -> Fx.<Text>nodo(correo, "#txtRespuesta").getText().isEmpty()); i++) {
            Thread.sleep(100);
        }
        return Fx.enFx(() -> Fx.<Text>nodo(correo, "#txtRespuesta").getText());
    }

    private String ultimoAviso() throws Exception {
        // The newest notice is an HBox whose first child is the message Label; with no notice yet,
        // get(0) throws instead of returning empty text.
        return Fx.enFx(() -> ((Label) ((HBox) GlobalApp.vBoxNotificaciones.getChildren().get(0)).getChildren().get(0)).getText());
    }

    @Test
    void facturasDelRangoConDetalleYResumenContablePorCorreo() throws Exception {
        buscarMarzo();
        // Row 2 is document 3, the type 03 document.
        assertEquals(4, tabla.getItems().size());
        assertEquals("Nota de crédito", tabla.getItems().get(2).tipo.get());

        seleccionar(0);
        // Row 0 is invoice 1, so the detail window must show its key and its client name.
        Fx.luego(() -> boton("btnVerFactura").fire());
        Stage detalle = Fx.esperarVentana("#lblClave");
        assertEquals(servidor.datos.comprobantes.get(0).getClave(), texto(detalle, "#lblClave"));
        assertEquals("Cliente 1", texto(detalle, "#lblCliente"));
        Fx.enFx(() -> {
            Fx.<JFXButton>nodo(detalle, "#btnCerrar").fire();
            return null;
        });

        // Invoices and tickets 1500, debit notes 50, credit notes 200 subtract: 1350.
        Fx.luego(() -> boton("btnGenerarResumen").fire());
        Stage resumen = Fx.esperarVentana("#lblTotalNeto");
        assertEquals("₡ 1,500.00", texto(resumen, "#lblTotalFacturas"));
        assertEquals("₡ 50.00", texto(resumen, "#lblTotalDebito"));
        assertEquals("₡ 200.00", texto(resumen, "#lblTotalCredito"));
        assertEquals("₡ 1,350.00", texto(resumen, "#lblTotalNeto"));
        Fx.luego(() -> Fx.<JFXButton>nodo(resumen, "#btnEnviarCorreo").fire());
        assertEquals("Correo enviado exitosamente.", enviarCorreo("contador@solri.example"));
        String enviado = Files.readString(outbox);
        // The mail carries the net as a plain number, 1350, without the currency sign or grouping
        // shown on the labels.
        assertTrue(enviado.contains("Para: contador@solri.example") && enviado.contains("Total neto: 1350"), enviado);
    }

    @Test
    void notaDeCreditoSeGuardaComo03ConSuReferencia() throws Exception {
        buscarMarzo();
        seleccionar(0);
        Fx.luego(() -> boton("btnNotaCredito").fire());
        // The reason prompt is a JavaFX dialog found by its .dialog-pane style class; its first
        // button type is fired after the reason is typed.
        Stage pregunta = Fx.esperarVentana(".dialog-pane");
        Fx.enFx(() -> {
            DialogPane pane = (DialogPane) pregunta.getScene().getRoot();
            Fx.<TextField>nodo(pregunta, ".text-field").setText("Devolución de mercadería");
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        // The report viewer opening marks the note as saved. It is the sixth stored document,
        // index 5, and references invoice 1's key with its total of 1000.
        Fx.esperarVentana("#visorReporte");
        ComprobanteElectronicoDto nota = servidor.datos.comprobantes.get(5);
        assertEquals("03", nota.getTipoCom());
        assertEquals("01", nota.getTipoDocReferencia());
        assertEquals(servidor.datos.comprobantes.get(0).getClave(), nota.getNumeroDocReferencia());
        assertEquals("01", nota.getCodigoReferencia());
        assertEquals("Devolución de mercadería", nota.getRazonReferencia());
        assertEquals(new BigDecimal("1000"), nota.getTotalComprobanteResumen());
    }

    @Test
    void reenvioPorCorreoEscribeElCorreoEnElOutbox() throws Exception {
        buscarMarzo();
        // Row 1 is the type 04 document with id 2, so the resent mail must carry that document's
        // consecutive.
        seleccionar(1);
        Fx.luego(() -> boton("btnReenviarCorreo").fire());
        assertEquals("Correo enviado exitosamente.", enviarCorreo("cliente2@solri.example"));
        String enviado = Files.readString(outbox);
        assertTrue(enviado.contains("Para: cliente2@solri.example"), enviado);
        assertTrue(enviado.contains("Comprobante electrónico " + servidor.datos.comprobantes.get(1).getConsecutivo()), enviado);
    }

    @Test
    void accionesSinFilaOSobreOtraNotaAvisan() throws Exception {
        buscarMarzo();
        // These buttons only post a notice, so they are fired with Fx.enFx and the notice is read
        // right after, with no window to wait for.
        Fx.enFx(() -> {
            boton("btnVerFactura").fire();
            return null;
        });
        assertEquals("Debe de seleccionar un comprobante.", ultimoAviso());
        // Row 3 is the 02 document and row 2 the 03 document, and each is refused with its own
        // message.
        seleccionar(3);
        Fx.enFx(() -> {
            boton("btnNotaDebito").fire();
            return null;
        });
        assertEquals("No se puede generar una nota de débito a otra nota de débito.", ultimoAviso());
        seleccionar(2);
        Fx.enFx(() -> {
            boton("btnReenviarFactura").fire();
            return null;
        });
        assertEquals("Debe seleccionar una factura o tiquete para reenviar.", ultimoAviso());
    }

    /** Searches March with the activity at that index of the activity combo. */
    private int buscarConActividad(int actividad) throws Exception {
        // The row count is read inside the same JavaFX call as Buscar, so the search must fill the
        // table before fire() returns.
        return Fx.enFx(() -> {
            ((ComboBox<?>) loader.getNamespace().get("cbxActividad")).getSelectionModel().select(actividad);
            boton("btnBuscar").fire();
            return tabla.getItems().size();
        });
    }

    @Test
    void actividadesDelEmisorElegidoAunqueNoTengaPropias() throws Exception {
        // A second emitter (id over 127) with no activities of its own: they come from its branch.
        EmisorDto norte = ServidorStub.copia(servidor.datos.emisor(1), EmisorDto.class);
        // Emitter 200 starts as a copy of emitter 1 with an empty activity list, so its only
        // activity comes through branch link 2 with code 552004.
        norte.setId(200);
        norte.setActividadesEconomicas(new ArrayList<>());
        servidor.datos.emisores.add(norte);
        SucursalEmisorDto sucursal = ServidorStub.copia(servidor.datos.sucursalesEmisor.get(0), SucursalEmisorDto.class);
        sucursal.setId(2);
        sucursal.setCodigoActividad("552004");
        sucursal.setEmisor(new EmisorDto(200));
        sucursal.setSucursal(new SucursalDto(2));
        servidor.datos.sucursalesEmisor.add(sucursal);
        // Document 6 is stored at index 5 and is moved to emitter 200, branch 2 and activity
        // 552004, so it is that emitter's only March document.
        emitido(6, "01", "2026-03-08", "700");
        servidor.datos.comprobantes.get(5).setEmisor(new EmisorDto(200));
        servidor.datos.comprobantes.get(5).setSucursal(new SucursalDto(2));
        servidor.datos.comprobantes.get(5).setCodigoActividadEmisor("552004");
        GlobalApp.idEmisor = 200;

        buscarMarzo();
        // With the session's emitter 200 and the activity at index 1, only document 6 matches.
        assertEquals(1, buscarConActividad(1));
        Fx.enFx(() -> {
            ((ComboBox<EmisorDto>) loader.getNamespace().get("cbxEmisor")).getSelectionModel().select(0);
            return null;
        });
        // After switching the emitter combo to index 0, the same activity index returns four rows,
        // the March documents seeded for emitter 1.
        assertEquals(4, buscarConActividad(1));
    }
}
