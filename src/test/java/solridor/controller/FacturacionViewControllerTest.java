/*
 * Exercises the general invoicing view, which is opened fresh before each test with type 01,
 * against the stub server. Helpers type lines, send, apply discounts and exemptions, edit
 * quantities and drive modal windows. Actions that open a modal go through Fx.luego, and the test
 * then waits for the window with Fx.esperarVentana, while plain UI changes run inside Fx.enFx.
 * Several helpers poll in 100 ms steps for data that windows load in the background, and carry on
 * once the limit passes. Successful sends end with cerrarReporte before servidor.datos is read;
 * refused sends are checked through the notice texts.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.GlobalApp;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class FacturacionViewControllerTest {

    private ServidorStub servidor;
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        Fx.sesionPagada();
        // Every test starts from type 01; a sale without a client still goes out as 04, as the
        // first test shows.
        loader = Fx.abrir("FacturacionView");
        Fx.enFx(() -> {
            ((FacturacionViewController) loader.getController()).setTipoComprobanteGlobal("01");
            return null;
        });
    }

    /**
     * The cast is unchecked, so a wrong type only surfaces as a ClassCastException where the
     * caller uses the node.
     */
    private <T> T nodo(String fxid) {
        return (T) loader.getNamespace().get(fxid);
    }

    /** Types a code and quantity and presses Enter in the code field. */
    private void agregar(String codigo, String cantidad) throws Exception {
        Fx.enFx(() -> {
            this.<TextField>nodo("txtCantidad").setText(cantidad);
            this.<TextField>nodo("txtCodigoPS").setText(codigo);
            this.<TextField>nodo("txtCodigoPS").fireEvent(new ActionEvent());
            return null;
        });
    }

    private void enviar() throws Exception {
        Fx.enFx(() -> {
            this.<JFXButton>nodo("btnEnviarFactura").fire();
            return null;
        });
    }

    /** The texts of the notices in the notifications box. */
    private static List<String> avisos() throws Exception {
        return Fx.enFx(() -> GlobalApp.vBoxNotificaciones.getChildren().stream()
                .filter(n -> n instanceof HBox)
                .map(n -> ((Label) ((HBox) n).getChildren().get(0)).getText()).collect(Collectors.toList()));
    }

    /** Waits for the report window of the document sent and closes it. */
    private static void cerrarReporte() throws Exception {
        Stage reporte = Fx.esperarVentana("#visorReporte");
        Fx.enFx(() -> {
            reporte.hide();
            return null;
        });
    }

    @Test
    void facturarUnTiqueteGuardaElComprobanteConSusLineasYTotales() throws Exception {
        agregar("P001", "2");
        // One P001 costs 3500, so two make 7000, and 13 % tax adds 910, shown as 7,910.00 before
        // sending.
        assertEquals("7,910.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));
        enviar();
        cerrarReporte();

        assertEquals(1, servidor.datos.comprobantes.size());
        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        assertEquals("04", comprobante.getTipoCom());
        // With no client the type is 04, and this is the first consecutive of that type.
        assertEquals("00100001040000000001", comprobante.getConsecutivo());
        // The clave is checked only for its length of 50 characters.
        assertEquals(50, comprobante.getClave().length());
        // With no payment means chosen, the whole total goes to code 01, written with five
        // decimals.
        assertEquals("01:7910.00000", comprobante.getMedioPago1());
        assertEquals(0, new BigDecimal("7910").compareTo(comprobante.getTotalComprobanteResumen()));
        assertEquals(0, new BigDecimal("910").compareTo(comprobante.getMontoImpuestoResumen()));
        DetalleComElectronicoDto linea = comprobante.getListaDetalleComprobantes().get(0);
        assertEquals("P001", linea.getCodigo());
        assertEquals(0, new BigDecimal("2").compareTo(linea.getCantidad()));
        assertEquals(0, new BigDecimal("7000").compareTo(linea.getSubTotal()));
        assertEquals(0, new BigDecimal("7910").compareTo(linea.getMontoTotalLinea()));
        assertTrue(avisos().get(0).startsWith("Se envió el comprobante"));
    }

    /** Runs an action that opens a modal window and returns that window once it shows selector. */
    private static Stage abrirModal(Runnable accion, String selector) throws Exception {
        // Fx.luego rather than Fx.enFx, since the action opens a modal window; the window is
        // awaited afterwards.
        Fx.luego(accion);
        return Fx.esperarVentana(selector);
    }

    /** The exemption window loads its institutions in the background; Guardar needs one selected. */
    private static void esperarInstituciones(Stage exoneracion) throws Exception {
        // Waits up to 50 × 100 ms; the loop ends either way, and the caller fires Guardar next
        // whether or not an institution arrived.
        for (int i = 0; i < 50 && Fx.enFx(() -> Fx.<ComboBox<?>>nodo(exoneracion, "#cbxInstituciones").getValue() == null); i++) {
            Thread.sleep(100);
        }
    }

    private static void enVentana(Stage stage, String selector, java.util.function.Consumer<Node> accion) throws Exception {
        Fx.enFx(() -> {
            accion.accept(Fx.nodo(stage, selector));
            return null;
        });
    }

    /** Selects the detail line and applies a discount of monto with the given type code. */
    private void descontar(int fila, String codigo, String monto) throws Exception {
        Fx.enFx(() -> {
            // The discount applies to the selected row, so the row is selected before the window
            // opens.
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(fila);
            return null;
        });
        Stage modal = abrirModal(() -> this.<Button>nodo("btnDescuento").fire(), "#txtDescuento");
        // The discount types load in the background; waits up to 5 s for the combo to fill.
        for (int i = 0; i < 50 && Fx.enFx(() -> Fx.<ComboBox<?>>nodo(modal, "#cbxTipoDescuento").getItems().isEmpty()); i++) {
            Thread.sleep(100);
        }
        Fx.enFx(() -> {
            ComboBox<solridor.model.CodigoDescuentoDto> tipos = Fx.nodo(modal, "#cbxTipoDescuento");
            // Sets the value for each item with the code; if none matches, the combo keeps
            // whatever the window preselected.
            tipos.getItems().stream().filter(t -> t.getCodigo().equals(codigo)).forEach(t -> tipos.setValue(t));
            Fx.<TextField>nodo(modal, "#txtDescuento").setText(monto);
            Fx.<Button>nodo(modal, "#btnGuardar").fire();
            return null;
        });
    }

    /** Commits a new quantity in the detail line's quantity cell. */
    private void editarCantidad(int fila, double cantidad) throws Exception {
        Fx.enFx(() -> {
            TableView<solridor.model.DetalleComprobanteTv> tabla = nodo("tv_detalleComprobante");
            TableColumn<solridor.model.DetalleComprobanteTv, Number> columna = nodo("tbcCantidad");
            // Calls the column's commit handler directly with a CellEditEvent built for the row,
            // so no table cell enters edit mode.
            columna.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(tabla,
                    new TablePosition<>(tabla, fila, columna), TableColumn.editCommitEvent(), cantidad));
            return null;
        });
    }

    private static BigDecimal bd(String valor) {
        return new BigDecimal(valor);
    }

    @Test
    void descuentosYExoneracionCalculanLaLineaComoElCodigo() throws Exception {
        agregar("P001", "1");
        agregar("S001", "1");
        // P001 at 3500 less 500 with code 06 leaves 3000.
        descontar(0, "06", "500");
        // A regalía (01) on a line with VAT: the emitter assumes the tax of the full amount.
        descontar(1, "01", "1000");
        // A new quantity keeps the full amount as the base of the assumed tax.
        editarCantidad(1, 2);
        // S001 at 10000 carries 13 % tax, 1300 per unit, which the emitter assumes: two units make
        // 2600, and one unit goes back to 1300.
        assertEquals("2,600.00", Fx.enFx(() -> this.<Label>nodo("lblImpuestosAsumidos").getText()));
        editarCantidad(1, 1);
        assertEquals("1,300.00", Fx.enFx(() -> this.<Label>nodo("lblImpuestosAsumidos").getText()));

        Fx.enFx(() -> {
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(0);
            return null;
        });
        // The exemption applies to the selected row 0, the P001 line.
        Stage exoneracion = abrirModal(() -> this.<Button>nodo("btnExonerar").fire(), "#txtNumeroDoc");
        enVentana(exoneracion, "#txtNumeroDoc", n -> ((TextField) n).setText("DGT-ER-1234-2024"));
        enVentana(exoneracion, "#btnBuscar", n -> ((Button) n).fire());
        // Looking up the document fills the percentage from the stub, 4.
        assertEquals("4", Fx.enFx(() -> Fx.<TextField>nodo(exoneracion, "#txtPorcentaje").getText()));
        esperarInstituciones(exoneracion);
        enVentana(exoneracion, "#btnGuardar", n -> ((Button) n).fire());
        // 3500 - 500 = 3000 at 13 % less 4 exempted points: 270 of tax, 120 exempted.
        assertEquals("12,270.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));
        // Confirming the exemption again keeps its institution and tax.
        Stage otraVez = abrirModal(() -> this.<Button>nodo("btnExonerar").fire(), "#txtNumeroDoc");
        // The second Guardar is fired without a new Buscar; the checks below still find
        // institution 05 and 4 %.
        esperarInstituciones(otraVez);
        enVentana(otraVez, "#btnGuardar", n -> ((Button) n).fire());

        enviar();
        cerrarReporte();
        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        DetalleComElectronicoDto cafe = comprobante.getListaDetalleComprobantes().get(0);
        assertEquals("06", cafe.getCodigoDescuento());
        assertEquals(0, bd("3000").compareTo(cafe.getSubTotal()));
        assertEquals("05", cafe.getInstitucionExoneracion());
        assertEquals(4, cafe.getPorcentajeCompraExoneracion());
        assertEquals(0, bd("120").compareTo(cafe.getMontoImpuestoExoneracion()));
        // 390 is 13 % of 3000; taking off the 120 exempted leaves the 270 net.
        assertEquals(0, bd("390").compareTo(cafe.getMontoImpuesto()));
        assertEquals(0, bd("270").compareTo(cafe.getImpuestoNeto()));
        DetalleComElectronicoDto servicio = comprobante.getListaDetalleComprobantes().get(1);
        // The regalía line charges 10000 − 1000 = 9000, and its 1300 of tax is carried as assumed
        // by the emitter.
        assertEquals(0, bd("1300").compareTo(servicio.getImpAsumidoEmisorFabrica()));
        assertEquals(0, bd("9000").compareTo(servicio.getMontoTotalLinea()));
        // 3270 from the first line (3000 + 270) plus 9000 from the second.
        assertEquals(0, bd("12270").compareTo(comprobante.getTotalComprobanteResumen()));
        assertEquals(0, bd("1300").compareTo(comprobante.getTotalImpAsumidoEmisor()));
        // 1076.92308 is 3500 × 4 / 13 rounded to five decimals, a different figure from the line's
        // 120 of exempted tax.
        assertEquals(0, bd("1076.92308").compareTo(comprobante.getTotalExoneradoResumen()));
    }

    @Test
    void creditoMediosDePagoYMonedaVanEnElComprobante() throws Exception {
        agregar("P001", "1");
        Fx.enFx(() -> {
            ComboBox<solridor.model.CondicionVentaDto> condiciones = nodo("cbxCondicionVenta");
            // forEach with setValue selects the item with that code; USD is chosen the same way
            // below.
            condiciones.getItems().stream().filter(c -> c.getCodigo().equals("02")).forEach(condiciones::setValue);
            ComboBox<solridor.model.MonedaDto> monedas = nodo("cbxMoneda");
            monedas.getItems().stream().filter(m -> m.getCodigo().equals("USD")).forEach(monedas::setValue);
            return null;
        });
        // The click handler is called directly with a null event; the dialog's scene root is a
        // DialogPane.
        Stage plazo = abrirModal(() -> this.<ImageView>nodo("imgEditarPlazoCredito").getOnMouseClicked().handle(null), ".dialog-pane");
        Fx.enFx(() -> {
            // The first button type is fired as the one that confirms the dialog.
            DialogPane pane = (DialogPane) plazo.getScene().getRoot();
            ((TextField) pane.lookup(".text-field")).setText("30");
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        Stage medios = abrirModal(() -> this.<ImageView>nodo("imgEditarMedioPago").getOnMouseClicked().handle(null), ".dialog-pane");
        Fx.enFx(() -> {
            DialogPane pane = (DialogPane) medios.getScene().getRoot();
            // Check boxes and amount fields are paired by position: index 0 is Efectivo and index
            // 1 is Tarjeta, matching the label checked below.
            List<Node> checks = List.copyOf(pane.lookupAll(".check-box"));
            List<Node> montos = List.copyOf(pane.lookupAll(".text-field"));
            ((CheckBox) checks.get(0)).setSelected(true);
            ((TextField) montos.get(0)).setText("1000");
            // Tarjeta proposes what Efectivo leaves of the total; a short amount is made up on sending.
            ((CheckBox) checks.get(1)).setSelected(true);
            // 3955 (3500 + 455 tax) minus the 1000 in Efectivo.
            assertEquals("2955.00", ((TextField) montos.get(1)).getText());
            ((TextField) montos.get(1)).setText("2000");
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        assertEquals(" - Efectivo - Tarjeta", Fx.enFx(() -> this.<Label>nodo("txtMedioPago").getText()));
        // The USD exchange rate arrives in the background; waits up to 5 s for 512.34.
        for (int i = 0; i < 50 && !Fx.enFx(() -> this.<TextField>nodo("txtTipoCambio").getText()).equals("512.34"); i++) {
            Thread.sleep(100);
        }

        enviar();
        cerrarReporte();
        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        // The credit condition and its 30-day term go on the document as codes and text.
        assertEquals("02", comprobante.getCondicionVenta());
        assertEquals("30", comprobante.getPlazoCredito());
        assertEquals("USD", comprobante.getCodigoMonedaResumen());
        assertEquals(0, bd("512.34").compareTo(comprobante.getTipoCambioResumen()));
        assertEquals("01:1000.00000", comprobante.getMedioPago1());
        // Tarjeta was typed as 2000 but goes out as 2955, so the two means add up to the 3955
        // total.
        assertEquals("02:2955.00000", comprobante.getMedioPago2());
        assertEquals(0, bd("1000").compareTo(comprobante.getMontoEfectivo()));
        assertEquals(0, bd("2955").compareTo(comprobante.getMontoTarjeta()));
    }

    @Test
    void descuentoYExoneracionSinLineaOSinTipoAvisanEnVezDeFallar() throws Exception {
        Fx.luego(() -> this.<Button>nodo("btnDescuento").fire());
        // Fx.cerrarDialogo closes the alert and returns its text; with no line selected, Descuento
        // answers with this alert.
        assertEquals("Debe de seleccionar una línea del detalle.", Fx.cerrarDialogo());
        // No 06 to preselect, nor the type 01 of the exemption looked up.
        servidor.datos.tiposDescuento.removeIf(t -> t.getCodigo().equals("06"));
        servidor.datos.tiposExoneracion.removeIf(t -> t.getCodigo().equals("01"));
        agregar("P001", "1");
        Fx.enFx(() -> {
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(0);
            return null;
        });
        Stage descuento = abrirModal(() -> this.<Button>nodo("btnDescuento").fire(), "#txtDescuento");
        Fx.luego(() -> Fx.<Button>nodo(descuento, "#btnGuardar").fire());
        // With 06 removed nothing is preselected, so Guardar refuses with an alert.
        assertEquals("Debe de seleccionar el tipo de descuento.", Fx.cerrarDialogo());
        Fx.enFx(() -> {
            // The discount window is hidden so that the exemption window is the one found by its
            // selector next.
            descuento.hide();
            return null;
        });
        Stage exoneracion = abrirModal(() -> this.<Button>nodo("btnExonerar").fire(), "#txtNumeroDoc");
        enVentana(exoneracion, "#txtNumeroDoc", n -> ((TextField) n).setText("DGT-ER-1234-2024"));
        enVentana(exoneracion, "#btnBuscar", n -> ((Button) n).fire());
        Fx.luego(() -> Fx.<Button>nodo(exoneracion, "#btnGuardar").fire());
        // The looked-up document has type 01, which no longer exists in the stub, so a field stays
        // empty and Guardar refuses.
        assertEquals("Es necesario llenar todos los campos.", Fx.cerrarDialogo());
    }

    @Test
    void conClienteBuscadoSaleUnaFactura01() throws Exception {
        Stage busqueda = abrirModal(() -> this.<ImageView>nodo("btnBuscarCliente").getOnMouseClicked().handle(null), "#tv_clientes");
        enVentana(busqueda, "#tv_clientes", n -> {
            TableView<solridor.model.ClienteTv> clientes = (TableView<solridor.model.ClienteTv>) n;
            // Selects the row whose receptor has id 1.
            clientes.getItems().stream().filter(c -> c.getReceptor().getId() == 1).forEach(clientes.getSelectionModel()::select);
        });
        enVentana(busqueda, "#btnGuardar", n -> ((Button) n).fire());
        // Accepting the search opens the client window.
        Stage cliente = Fx.esperarVentana("#btnValidar");
        // Waits up to 10 s for btnValidar to hide before saving the client.
        for (int i = 0; i < 100 && Fx.enFx(() -> Fx.<Node>nodo(cliente, "#btnValidar").isVisible()); i++) {
            Thread.sleep(100);
        }
        enVentana(cliente, "#btnGuardar", n -> ((Button) n).fire());
        assertEquals("María Rodríguez Mora", Fx.enFx(() -> this.<Label>nodo("txtReceptor").getText()));
        agregar("P001", "1");
        enviar();
        cerrarReporte();
        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        assertEquals("01", comprobante.getTipoCom());
        assertEquals(1, comprobante.getReceptor().getId());
        // With a client the document is an 01 invoice, the first consecutive of that type.
        assertEquals("00100001010000000001", comprobante.getConsecutivo());
    }

    @Test
    void sinLineasCodigoDesconocidoSinActividadOCajaCerradaNoSeEnvia() throws Exception {
        // With no lines the send stops at this notice.
        enviar();
        assertTrue(avisos().contains("Debe de ingresar como mínimo un producto o servicio."));
        // An unknown code adds no line and shows its own notice.
        agregar("X999", "1");
        assertTrue(avisos().contains("No se encontró ningún producto o servicio con el código digitado."));
        agregar("P001", "1");
        // Requiring a cash register ("S") on the stub's company blocks the send while no register
        // is open.
        servidor.datos.empresas.get(0).setReqCaja("S");
        enviar();
        assertTrue(avisos().contains("No existe ninguna caja abierta para las facturas."));
        Fx.enFx(() -> {
            // Clearing the activity code of the selected branch triggers its own notice, which is
            // checked at index 0.
            this.<ComboBox<solridor.model.SucursalEmisorDto>>nodo("cbxSucursal").getValue().setCodigoActividad(null);
            return null;
        });
        enviar();
        assertTrue(avisos().get(0).startsWith("La sucursal seleccionada no posee un código de actividad"));
        // None of the refused sends stored a document.
        assertTrue(servidor.datos.comprobantes.isEmpty());
    }

    @Test
    void siElServidorRechazaSeMuestraSuMensaje() throws Exception {
        // Company state "P" makes the stub refuse, and the notice carries the server's message.
        servidor.datos.empresas.get(0).setEstado("P");
        agregar("P001", "1");
        enviar();
        // Waits up to 30 s (300 × 100 ms) for any notice to appear.
        for (int i = 0; i < 300 && avisos().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("La empresa no está al día con el pago del servicio; no se pueden emitir comprobantes.", avisos().get(0));
        // The refusal shows as the only notice, with no success message beside it.
        assertEquals(1, Fx.enFx(() -> GlobalApp.vBoxNotificaciones.getChildren().size()));
        assertTrue(servidor.datos.comprobantes.isEmpty());
    }
}
