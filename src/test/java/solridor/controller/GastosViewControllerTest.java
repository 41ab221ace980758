/*
 * Checks the expenses screen, which lists documents received from suppliers. iniciar seeds four
 * receptions on emitter 1. The first test searches March, opens the summary and mails it, and the
 * others cover an empty range and a session emitter or company the data lacks. Buttons that open a
 * window or dialog are fired through Fx.luego, and the result is read afterwards with
 * Fx.esperarVentana or Fx.cerrarDialogo.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.EmisorDto;
import solridor.model.GastosTv;
import solridor.model.GlobalApp;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class GastosViewControllerTest {

    private ServidorStub servidor;
    private Path outbox;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        outbox = Files.createTempFile("outbox", ".txt");
        // Points mail sending at a per-test temporary file, so the summary mail's body can be read
        // back.
        System.setProperty("stub.outbox", outbox.toString());
        GlobalApp.idEmpresa = 1;
        GlobalApp.idEmisor = 1;
        // Only receptions 1 and 2 count in March: reception 3 carries answer 3 and reception 4
        // falls after March.
        recibido(1, "2026-03-02", "11300", "1300", "1");
        recibido(2, "2026-03-20", "5650", "650", "2");
        recibido(3, "2026-03-25", "7000", "0", "3");
        recibido(4, "2026-04-01", "99999", "0", "1");
    }

    /** A supplier's document as the reception stored it, with its answer (3 = rejected). */
    private void recibido(int id, String fecha, String total, String impuesto, String mensaje) {
        ComprobanteRecepcionDto c = new ComprobanteRecepcionDto();
        c.setId(id);
        // Adding 100 to the id keeps the consecutive at twenty digits for ids up to 899; reception
        // 1 gives 00100001010000000101, the value the first row must show.
        c.setConsecutivo("00100001010000000" + (100 + id));
        c.setMensaje(mensaje);
        c.setTipoCom("01");
        c.setNombreEmisor("Proveedor " + id);
        c.setFechaEmision(LocalDate.parse(fecha).atTime(10, 0));
        c.setTotalComprobante(new BigDecimal(total));
        c.setTotalImpuesto(new BigDecimal(impuesto));
        c.setEmisor(new EmisorDto(1));
        servidor.datos.recepciones.add(c);
    }

    @Test
    void gastosDelRangoConSusTotalesYResumenPorCorreo() throws Exception {
        FXMLLoader loader = Fx.abrir("GastosView");
        TableView<GastosTv> tabla = (TableView<GastosTv>) loader.getNamespace().get("tv_facturas");
        Fx.enFx(() -> {
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(LocalDate.parse("2026-03-01"));
            ((DatePicker) loader.getNamespace().get("dpFechaFin")).setValue(LocalDate.parse("2026-03-31"));
            ((JFXButton) loader.getNamespace().get("btnBuscar")).fire();
            return null;
        });
        // Row 0 is reception 1; row 1's tax is read back as a double, 650.0.
        assertEquals(2, tabla.getItems().size());
        assertEquals("00100001010000000101", tabla.getItems().get(0).consecutivo.get());
        assertEquals(650.0, tabla.getItems().get(1).montoImpuestos.get());

        Fx.luego(() -> ((JFXButton) loader.getNamespace().get("btnGenerarResumen")).fire());
        Stage resumen = Fx.esperarVentana("#lblTotalGastos");
        // The total is 11300 + 5650 = 16950, and the subtotal takes away the taxes 1300 + 650 =
        // 1950, leaving 15000.
        assertEquals("₡ 16,950.00", Fx.enFx(() -> Fx.<Label>nodo(resumen, "#lblTotalGastos").getText()));
        assertEquals("₡ 15,000.00", Fx.enFx(() -> Fx.<Label>nodo(resumen, "#lblSubtotal").getText()));

        Fx.luego(() -> Fx.<JFXButton>nodo(resumen, "#btnEnviarCorreo").fire());
        Stage correo = Fx.esperarVentana("#txtDestino");
        Fx.enFx(() -> {
            Fx.<TextField>nodo(correo, "#txtDestino").setText("contador@solri.example");
            Fx.<JFXButton>nodo(correo, "#btnEnviar").fire();
            return null;
        });
        // The reply appears after the click returns, so it is polled every 100 ms for about ten
        // seconds.
        for (int i = 0; i < 100 && Fx.enFx(() -> Fx.<Text>nodo(correo, "#txtRespuesta").getText().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Correo enviado exitosamente.", Fx.enFx(() -> Fx.<Text>nodo(correo, "#txtRespuesta").getText()));
        String enviado = Files.readString(outbox);
        assertTrue(enviado.contains("Para: contador@solri.example"), enviado);
        // The mail carries plain numbers, without currency sign or grouping.
        assertTrue(enviado.contains("Total de gastos: 16950") && enviado.contains("Impuestos: 1950"), enviado);
    }

    @Test
    void rangoSinComprobantesNoGeneraResumen() throws Exception {
        FXMLLoader loader = Fx.abrir("GastosView");
        // Both buttons fire in one Fx.luego with the date pickers left as the view set them; the
        // search finds nothing, so the summary button shows a dialog instead of a window.
        Fx.luego(() -> {
            ((JFXButton) loader.getNamespace().get("btnBuscar")).fire();
            ((JFXButton) loader.getNamespace().get("btnGenerarResumen")).fire();
        });
        assertEquals("No existen comprobantes en para el rango de fechas indicado.", Fx.cerrarDialogo());
    }

    @Test
    void emisorDeLaSesionAusenteOEmpresaSinEmisores() throws Exception {
        // No emitter has id 99, yet the search still lists the same two March documents.
        GlobalApp.idEmisor = 99;
        FXMLLoader loader = Fx.abrir("GastosView");
        assertEquals(2, Fx.enFx(() -> {
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(LocalDate.parse("2026-03-01"));
            ((DatePicker) loader.getNamespace().get("dpFechaFin")).setValue(LocalDate.parse("2026-03-31"));
            ((JFXButton) loader.getNamespace().get("btnBuscar")).fire();
            return ((TableView<?>) loader.getNamespace().get("tv_facturas")).getItems().size();
        }));

        // Company 99 has no emitters in the data, so Buscar reports that none is selected.
        GlobalApp.idEmpresa = 99;
        FXMLLoader vacia = Fx.abrir("GastosView");
        Fx.luego(() -> ((JFXButton) vacia.getNamespace().get("btnBuscar")).fire());
        assertEquals("Debe de seleccionar un emisor.", Fx.cerrarDialogo());
    }
}
