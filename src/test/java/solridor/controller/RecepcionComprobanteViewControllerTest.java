/*
 * Tests the screen that loads a supplier's electronic invoice XML and records the emitter's answer
 * to it, driving the view through the Fx helpers against the in-memory ServidorStub. Each test
 * writes XML into a temporary folder, loads it with the controller's cargarXml, picks an answer
 * radio button and fires btnGuardar, then checks the message shown and what the stub stored in
 * datos.recepciones. The first test follows the saved document into the received-documents list
 * and the gastos query of ComprobanteRecepcionService. The second covers a refused file, missing
 * inputs and the code stored for each answer.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import solridor.Fx;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.GlobalApp;
import solridor.service.ComprobanteRecepcionService;
import solridor.util.ESTADO;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ServidorStub;

class RecepcionComprobanteViewControllerTest {

    /**
     * JUnit gives each test a new temporary folder, so one test's XML files never reach another.
     */
    @TempDir
    Path carpeta;

    private ServidorStub servidor;
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // Set before the view opens; the gastos query at the end of the first test asks for this
        // same emitter 1.
        GlobalApp.idEmisor = 1;
        loader = Fx.abrir("RecepcionComprobanteView");
    }

    /** A supplier's factura as Hacienda's XML, numbered n. */
    private File factura(int n) throws Exception {
        // n goes into both Clave and NumeroConsecutivo, so facturas built with different n differ
        // in both. The emission date is today, which places the document inside the today-to-today
        // gastos query.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FacturaElectronica xmlns=\"https://cdn.comprobanteselectronicos.go.cr/xml-schemas/v4.3/facturaElectronica\">"
                + "<Clave>5060101250031012345670010000101000000000" + n + "100000001</Clave>"
                + "<NumeroConsecutivo>001000010100000000" + n + "0</NumeroConsecutivo>"
                + "<FechaEmision>" + LocalDate.now() + "T10:15:00-06:00</FechaEmision>"
                + "<Emisor><Nombre>Proveedora del Valle</Nombre><Identificacion><Tipo>02</Tipo><Numero>3101234567</Numero></Identificacion></Emisor>"
                + "<ResumenFactura><TotalImpuesto>1300.00</TotalImpuesto><TotalComprobante>11300.00</TotalComprobante></ResumenFactura>"
                + "</FacturaElectronica>";
        return Files.writeString(carpeta.resolve("factura" + n + ".xml"), xml).toFile();
    }

    private void cargar(File archivo) throws Exception {
        // The load goes through Fx.enFx and the test waits for it. A file that ends in an error
        // dialog is loaded with Fx.luego instead, and its message is read with Fx.cerrarDialogo.
        Fx.enFx(() -> {
            ((RecepcionComprobanteViewController) loader.getController()).cargarXml(archivo);
            return null;
        });
    }

    /** Picks the answer (its radio button, or none) and saves; returns the message shown. */
    private String guardar(String respuesta) throws Exception {
        Fx.luego(() -> {
            // null presses Guardar with no answer picked, which reaches the message asking for
            // one.
            if (respuesta != null) {
                ((RadioButton) loader.getNamespace().get(respuesta)).setSelected(true);
            }
            ((Button) loader.getNamespace().get("btnGuardar")).fire();
        });
        return Fx.cerrarDialogo();
    }

    @Test
    void aceptaUnComprobanteQueLuegoSeListaYCuentaEnGastos() throws Exception {
        cargar(factura(1));
        assertEquals("Proveedora del Valle", Fx.enFx(() -> ((Label) loader.getNamespace().get("lblEmisor")).getText()));
        // TotalImpuesto 1300.00 is expected back with a thousands separator and two decimals:
        // 1,300.00.
        assertEquals("1,300.00", Fx.enFx(() -> ((Label) loader.getNamespace().get("lblImpuesto")).getText()));
        assertEquals("Comprobante recibido correctamente.", guardar("rbAceptar"));
        ComprobanteRecepcionDto guardado = servidor.datos.recepciones.get(0);
        // rbAceptar is stored as mensaje "1"; the second test expects "3" for rbRechazar and "2"
        // for rbAceptarParcial.
        assertEquals("1", guardado.getMensaje());
        assertEquals("3101234567", guardado.getNumeroCedulaEmisor());
        // The XML carries no type element, so "01" must come from the FacturaElectronica document
        // itself.
        assertEquals("01", guardado.getTipoCom());
        assertEquals(0, new BigDecimal("11300").compareTo(guardado.getTotalComprobante()));

        FXMLLoader recibidos = Fx.abrir("ComprobanteHaciendaView");
        ComprobanteHaciendaViewController controller = recibidos.getController();
        // With setInterno(false), the list is expected to hold the received document. Its
        // nombreReceptor holds the supplier's name, and the answer shows as Aceptado.
        controller.setInterno(false);
        Fx.enFx(() -> {
            controller.cargarComprobantes();
            return null;
        });
        ComprobanteResumenDto fila = Fx.enFx(() -> ((TableView<ComprobanteResumenDto>) recibidos.getNamespace().get("tvComprobantes")).getItems().get(0));
        assertEquals("Proveedora del Valle", fila.getNombreReceptor());
        assertEquals("Aceptado", fila.getEstado());

        ComprobanteRecepcionService service = new ComprobanteRecepcionService();
        List<ComprobanteRecepcionResumenDto> gastos = (List<ComprobanteRecepcionResumenDto>) service
                .getGastosEmisor(1, LocalDate.now().toString(), LocalDate.now().toString()).getResultado(ESTADO.OK.VALUE());
        // The gastos are read through the service rather than a view, and their first row must
        // have the saved document's consecutivo.
        assertEquals(guardado.getConsecutivo(), gastos.get(0).getConsecutivo());
    }

    @Test
    void reglasDeLaRespuestaYDelArchivo() throws Exception {
        // A MensajeHacienda is well-formed XML but not an invoice, so the load is refused. No file
        // is kept, so the following save asks for one.
        File otro = Files.writeString(carpeta.resolve("otro.xml"), "<MensajeHacienda><Clave>1</Clave></MensajeHacienda>").toFile();
        Fx.luego(() -> ((RecepcionComprobanteViewController) loader.getController()).cargarXml(otro));
        assertEquals("El archivo seleccionado no es un comprobante electrónico válido.", Fx.cerrarDialogo());
        assertEquals("Seleccione el archivo XML del comprobante.", guardar(null));

        cargar(factura(2));
        assertEquals("Indique si acepta, acepta parcialmente o rechaza el comprobante.", guardar(null));
        guardar("rbRechazar");
        cargar(factura(3));
        guardar("rbAceptarParcial");
        // Saves are stored in order: index 0 is factura 2, rejected ("3"), and index 1 is factura
        // 3, partly accepted ("2").
        assertEquals("3", servidor.datos.recepciones.get(0).getMensaje());
        assertEquals("2", servidor.datos.recepciones.get(1).getMensaje());
    }
}
