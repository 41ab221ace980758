/*
 * Covers the credit screen for one client. abrir seeds two invoices and opens MovCreditoView,
 * whose table and balance label come from the credit movements. The tests then drive payments,
 * returns and an emitter switch through its buttons. Results are awaited with esperar, which polls
 * a condition on the JavaFX thread, and notices are read from the VBox placed on GlobalApp in
 * iniciar.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.MovimientoCreditoTv;
import solridor.model.ProductoServicioDto;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Créditos: a client's sales on credit, payments (AbonoCreditoView) and returns. */
class MovCreditoViewControllerTest {

    private ServidorStub servidor;
    private FXMLLoader vista;
    private TableView<MovimientoCreditoTv> tabla;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        servidor.datos.empresas.get(0).setEstado("A");
        // appFull is set to "S" here; the main window test shows créditos hidden when it is "N".
        servidor.datos.empresas.get(0).setAppFull("S");
        GlobalApp.idEmpresa = 1;
        GlobalApp.idSucursal = 1;
        GlobalApp.vBoxNotificaciones = new VBox();
    }

    /** An invoice to the first client in the list (Distribuidora La Central) with the given sale condition. */
    private void facturar(int id, String condicionVenta, DetalleComElectronicoDto... lineas) {
        ComprobanteElectronicoDto c = new ComprobanteElectronicoDto();
        c.setId(id);
        c.setTipoCom("01");
        c.setCondicionVenta(condicionVenta);
        // Dated a day back, so the sale falls before the screen is opened.
        c.setFechaEmision(LocalDateTime.now().minusDays(1));
        c.setEmisor(servidor.datos.emisor(1));
        c.setSucursal(servidor.datos.sucursal(1));
        c.setReceptor(servidor.datos.receptores.get(1));
        c.setListaDetalleComprobantes(List.of(lineas));
        servidor.datos.comprobantes.add(c);
    }

    private static DetalleComElectronicoDto linea(int cantidad, int total, String producto) {
        DetalleComElectronicoDto d = new DetalleComElectronicoDto();
        d.setCantidad(BigDecimal.valueOf(cantidad));
        d.setMontoTotalLinea(BigDecimal.valueOf(total));
        d.setProductoServicio(new ProductoServicioDto());
        d.getProductoServicio().setDescripcion(producto);
        return d;
    }

    private void abrir() throws Exception {
        // Invoice 1, under condition "02", holds two lines, 11300 and 5650, while invoice 2, under
        // "01", adds nothing. The screen therefore starts with two rows and a balance of 16950.
        facturar(1, "02", linea(2, 11300, "Martillo"), linea(1, 5650, "Serrucho"));
        facturar(2, "01", linea(1, 1000, "Clavos"));
        vista = Fx.abrir("MovCreditoView");
        tabla = (TableView<MovimientoCreditoTv>) vista.getNamespace().get("tv_movimientos");
    }

    private static void esperar(Callable<Boolean> condicion) throws Exception {
        // Polls every 100 ms up to 100 times, about ten seconds, then asserts once more, so a
        // condition never met fails the test.
        for (int i = 0; i < 100 && !Fx.enFx(condicion); i++) {
            Thread.sleep(100);
        }
        assertTrue(Fx.enFx(condicion));
    }

    private String saldo() throws Exception {
        return Fx.enFx(() -> ((Label) vista.getNamespace().get("lblSaldo")).getText());
    }

    private void pulsar(String boton) {
        // Fired through Fx.luego because the button may open the payment window or a dialog, which
        // the caller then waits for.
        Fx.luego(() -> ((JFXButton) vista.getNamespace().get(boton)).fire());
    }

    /** The newest notification's text; read on the JavaFX thread. */
    private static String notificacion() {
        return GlobalApp.vBoxNotificaciones.getChildren().isEmpty() ? ""
                : ((Label) ((HBox) GlobalApp.vBoxNotificaciones.getChildren().get(0)).getChildren().get(0)).getText();
    }

    private void seleccionar(int fila) throws Exception {
        Fx.enFx(() -> {
            tabla.getSelectionModel().select(fila);
            return null;
        });
    }

    @Test
    void ventaACreditoYAbono() throws Exception {
        abrir();
        assertEquals(2, Fx.enFx(() -> tabla.getItems().size()));
        // The expected text uses the same DecimalFormat pattern, so it follows the default
        // locale's separators just like the label.
        assertEquals(new DecimalFormat("#,##0.00").format(16950), saldo());

        pulsar("btnAbono");
        Stage abono = Fx.esperarVentana("#txtMonto");
        assertEquals(new DecimalFormat("#,##0.00").format(16950), Fx.enFx(() -> ((Label) Fx.nodo(abono, "#lblSaldo")).getText()));
        Fx.enFx(() -> {
            ((TextField) Fx.nodo(abono, "#txtMonto")).setText("20000");
            ((JFXButton) Fx.nodo(abono, "#btnGuardar")).fire();
            return null;
        });
        // 20000 exceeds the 16950 balance, so the window stays open and shows a notice.
        esperar(() -> notificacion().equals("El abono no puede ser mayor al saldo del cliente."));
        Fx.enFx(() -> {
            ((TextField) Fx.nodo(abono, "#txtMonto")).setText("6950");
            ((JFXButton) Fx.nodo(abono, "#btnGuardar")).fire();
            return null;
        });
        // 6950 is accepted: the window closes, a third row appears, and the balance drops to 16950
        // - 6950 = 10000. The payment is stored as movement index 2, of type "A".
        Fx.esperarOculta(abono);
        esperar(() -> tabla.getItems().size() == 3);
        assertEquals(new DecimalFormat("#,##0.00").format(10000), saldo());
        MovimientoCreditoDto pago = servidor.datos.movimientosCredito.get(2);
        assertEquals("A", pago.getTipo());
        // compareTo ignores scale, so 6950 and 6950.00 count as equal.
        assertEquals(0, pago.getAbono().compareTo(BigDecimal.valueOf(6950)));
    }

    @Test
    void devolucionDeUnaVentaYDeLoQueNoEsVenta() throws Exception {
        abrir();
        seleccionar(1);
        pulsar("btnDevolucion");
        // Row 1 is the Martillo line. Its return removes 11300, leaving 16950 - 11300 = 5650,
        // marks movement 0 as returned, and adds a type "D" movement at index 2.
        assertTrue(Fx.cerrarDialogo().contains("[Martillo] por un monto de 11300"));
        esperar(() -> tabla.getItems().size() == 3);
        assertEquals(new DecimalFormat("#,##0.00").format(5650), saldo());
        assertEquals("S", servidor.datos.movimientosCredito.get(0).getDevuelto());
        assertEquals("D", servidor.datos.movimientosCredito.get(2).getTipo());

        // After the reload, rows are picked again by index: row 2 is reported as already returned,
        // and row 0 as not a sale.
        seleccionar(2);
        pulsar("btnDevolucion");
        esperar(() -> notificacion().equals("La venta seleccionada ya fue devuelta anteriormente."));
        seleccionar(0);
        pulsar("btnDevolucion");
        esperar(() -> notificacion().equals("Debe de seleccionar una venta para generar la devolución."));
    }

    @Test
    void abonoSinMovimientos() throws Exception {
        vista = Fx.abrir("MovCreditoView");
        // With no invoices the balance reads zero, and a payment is refused with a notice instead
        // of opening the window.
        assertEquals(new DecimalFormat("#,##0.00").format(0), saldo());
        pulsar("btnAbono");
        esperar(() -> notificacion().equals("No existe un saldo al cual abonar para el cliente seleccionado."));
    }

    @Test
    void otroEmisorSinClientesNoMuestraLosDelAnterior() throws Exception {
        // Emitter 2 is a copy of emitter 1 under another id.
        EmisorDto otro = ServidorStub.copia(servidor.datos.emisor(1), EmisorDto.class);
        otro.setId(2);
        servidor.datos.emisores.add(otro);
        abrir();
        assertEquals(2, Fx.enFx(() -> tabla.getItems().size()));
        Fx.enFx(() -> {
            ((ComboBox<EmisorDto>) vista.getNamespace().get("cbxEmisor")).getSelectionModel().select(1);
            return null;
        });
        // Choosing emitter 2 clears the table and the balance instead of keeping emitter 1's two
        // rows.
        assertEquals(0, Fx.enFx(() -> tabla.getItems().size()));
        assertEquals(new DecimalFormat("#,##0.00").format(0), saldo());
    }
}
