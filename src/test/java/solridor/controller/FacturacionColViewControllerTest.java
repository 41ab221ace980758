/*
 * Covers invoicing with collaborators and the internal record, both on a company whose stub data
 * is switched to usaColaboradores "S" after a paid session is set up. Each test opens one view
 * through Fx.abrir and keeps its loader in a field, which the helpers read through nodo. Lines are
 * added by product code, with P001 as a café of 3500 and S001 as a service of 10000, both at 13 %.
 * Collaborators, discounts, exemptions and payment methods are applied through their dialogs.
 * Sending is checked in two ways: sent documents open a report window that must be closed, and
 * refusals appear as notifications collected by avisos. After that, the stub's stored comprobantes
 * are checked field by field.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.CodigoDescuentoDto;
import solridor.model.Colaborador;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.GlobalApp;
import solridor.model.ProductoServicioDto;
import solridor.model.TipoComprobante;
import solridor.service.ComprobanteService;
import solridor.util.ESTADO;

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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Invoicing with collaborators and the internal record (company with usaColaboradores "S"). */
class FacturacionColViewControllerTest {

    private ServidorStub servidor;
    /**
     * Set by each test, directly or through abrirTiquete, before any helper that calls nodo runs.
     * Until then, nodo would fail on a null loader.
     */
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        Fx.sesionPagada();
        // The flag is set on the stub's company after the session is set up and before any view is
        // opened, so the opened screens can show the collaborator column and button.
        servidor.datos.empresas.get(0).setUsaColaboradores("S");
    }

    private <T> T nodo(String fxid) {
        return (T) loader.getNamespace().get(fxid);
    }

    /**
     * Firing an ActionEvent on the code field calls its onAction handler, as pressing Enter would,
     * and that handler adds the product with that code as a new row.
     */
    private void agregar(String codigo) throws Exception {
        Fx.enFx(() -> {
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

    /**
     * Reads the text of the first Label of each HBox in the notifications box and skips any other
     * kind of child. Validation refusals are checked through these notifications.
     */
    private static List<String> avisos() throws Exception {
        return Fx.enFx(() -> GlobalApp.vBoxNotificaciones.getChildren().stream()
                .filter(n -> n instanceof HBox)
                .map(n -> ((Label) ((HBox) n).getChildren().get(0)).getText()).collect(Collectors.toList()));
    }

    /** Presses the "% Colaborador" button of a row and picks a collaborator, keeping or typing its percentage. */
    private void asignarColaborador(int fila, String nombre, String porcentaje) throws Exception {
        Fx.luego(() -> {
            TableView<?> tabla = nodo("tv_detalleComprobante");
            tabla.layout(); // the new row's cells before the next pulse
            // Each row has one "% Colaborador" button, so the fila-th button found is taken as the
            // button of that row.
            List<Node> botones = tabla.lookupAll(".table-row-cell .button").stream().collect(Collectors.toList());
            ((Button) botones.get(fila)).fire();
        });
        Stage dialogo = Fx.esperarVentana(".dialog-pane");
        Fx.enFx(() -> {
            DialogPane pane = (DialogPane) dialogo.getScene().getRoot();
            ComboBox<Colaborador> colaboradores = (ComboBox<Colaborador>) pane.lookup(".combo-box");
            // The collaborator is chosen by matching its name in the dialog's combo box. If
            // porcentaje is null, the dialog's own percentage is kept, which gives 10 for Ana in
            // the first test.
            colaboradores.getItems().stream().filter(c -> c.getNombre().equals(nombre)).forEach(colaboradores::setValue);
            if (porcentaje != null) {
                ((TextField) pane.lookup(".text-field")).setText(porcentaje);
            }
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
    }

    /** Opens Facturar con colaboradores for a tiquete (04), which needs no client. */
    private void abrirTiquete() throws Exception {
        loader = Fx.abrir("FacturacionColView");
        Fx.enFx(() -> {
            ComboBox<TipoComprobante> tipos = nodo("cbxTipoComprobante");
            tipos.getItems().stream().filter(t -> t.getCodigo().equals("04")).forEach(tipos::setValue);
            return null;
        });
    }

    /** Waits for the sent document's report and closes it. */
    private static void cerrarReporte() throws Exception {
        // Sending a document opens the report viewer. Hiding it means a later esperarVentana
        // cannot match it again.
        Stage reporte = Fx.esperarVentana("#visorReporte");
        Fx.enFx(() -> {
            reporte.hide();
            return null;
        });
    }

    private String colaboradorDeFila(int fila) throws Exception {
        // Returns the row's collaborator text in the form "name %percentage", or "-" when the row
        // has none.
        return Fx.enFx(() -> this.<TableView<DetalleComprobanteTv>>nodo("tv_detalleComprobante").getItems().get(fila).getDetalleColaborador());
    }

    @Test
    void facturarConColaboradoresGuardaElColaboradorDeCadaLinea() throws Exception {
        abrirTiquete();
        agregar("P001");
        agregar("S001");
        asignarColaborador(0, "Ana Solano Vargas", null);
        assertEquals("Ana Solano Vargas %10", colaboradorDeFila(0));
        asignarColaborador(1, "Luis Mora Castro", "20");
        assertEquals("Luis Mora Castro %20", colaboradorDeFila(1));
        // Paid by card: the payment dialog's "Tarjeta".
        Fx.luego(() -> this.<Node>nodo("imgEditarMedioPago").getOnMouseClicked().handle(null));
        Stage medios = Fx.esperarVentana(".dialog-pane");
        Fx.enFx(() -> {
            DialogPane pane = (DialogPane) medios.getScene().getRoot();
            pane.lookupAll(".check-box").stream().filter(c -> ((CheckBox) c).getText().equals("Tarjeta"))
                    .forEach(c -> ((CheckBox) c).setSelected(true));
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        enviar();
        cerrarReporte();

        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        assertEquals("04", comprobante.getTipoCom());
        assertEquals("N", comprobante.getBorrador());
        DetalleComElectronicoDto cafe = comprobante.getListaDetalleComprobantes().get(0);
        assertEquals(1, cafe.getIdColaborador());
        assertEquals(0, new BigDecimal("10").compareTo(cafe.getPorcentajeColaborador()));
        DetalleComElectronicoDto servicio = comprobante.getListaDetalleComprobantes().get(1);
        assertEquals(2, servicio.getIdColaborador());
        assertEquals(0, new BigDecimal("20").compareTo(servicio.getPorcentajeColaborador()));
        // The expected total 15255 is the café at 3500 plus 13 % (3955) and the service at 10000
        // plus 13 % (11300).
        assertEquals(0, new BigDecimal("15255").compareTo(comprobante.getTotalComprobanteResumen()));
        JasperPrint impreso = (JasperPrint) new ComprobanteService().getComprobantePDF(comprobante.getId()).getResultado(ESTADO.OK.VALUE());
        // The printed report must carry the chosen payment method, "Medio de pago: Tarjeta ", on
        // its first page.
        assertTrue(impreso.getPages().get(0).getElements().stream()
                .anyMatch(e -> e instanceof JRPrintText && ((JRPrintText) e).getFullText().contains("Medio de pago: Tarjeta ")));
    }

    /** Selects a row and applies a discount of monto with the type code through the discount dialog. */
    private void descontar(int fila, String codigo, String monto) throws Exception {
        Fx.enFx(() -> {
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(fila);
            return null;
        });
        Fx.luego(() -> this.<Button>nodo("btnDescuento").fire());
        Stage modal = Fx.esperarVentana("#txtDescuento");
        // The discount types may still be missing when the window first shows, so the loop polls
        // up to 50 times at 100 ms before choosing the type by its code.
        for (int i = 0; i < 50 && Fx.enFx(() -> Fx.<ComboBox<?>>nodo(modal, "#cbxTipoDescuento").getItems().isEmpty()); i++) {
            Thread.sleep(100);
        }
        Fx.enFx(() -> {
            ComboBox<CodigoDescuentoDto> tipos = Fx.nodo(modal, "#cbxTipoDescuento");
            tipos.getItems().stream().filter(t -> t.getCodigo().equals(codigo)).forEach(tipos::setValue);
            Fx.<TextField>nodo(modal, "#txtDescuento").setText(monto);
            Fx.<Button>nodo(modal, "#btnGuardar").fire();
            return null;
        });
    }

    /** Selects a row and exonerates it with the exemption document numero, looked up in the dialog. */
    private void exonerar(int fila, String numero) throws Exception {
        Fx.enFx(() -> {
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(fila);
            return null;
        });
        Fx.luego(() -> this.<Button>nodo("btnExonerar").fire());
        Stage modal = Fx.esperarVentana("#txtNumeroDoc");
        // The loop waits until the institution combo has a value, up to 5 seconds, before the
        // document number is looked up. The search and the save then run in the same FX step.
        for (int i = 0; i < 50 && Fx.enFx(() -> Fx.<ComboBox<?>>nodo(modal, "#cbxInstituciones").getValue() == null); i++) {
            Thread.sleep(100);
        }
        Fx.enFx(() -> {
            Fx.<TextField>nodo(modal, "#txtNumeroDoc").setText(numero);
            Fx.<Button>nodo(modal, "#btnBuscar").fire();
            Fx.<Button>nodo(modal, "#btnGuardar").fire();
            return null;
        });
    }

    /** Sends with the exchange rate cleared, which sends nothing, then puts a rate back. */
    private void enviarSinTipoDeCambio() throws Exception {
        Fx.enFx(() -> {
            this.<TextField>nodo("txtTipoCambio").setText("");
            return null;
        });
        enviar();
        // An empty exchange rate is refused with a notification and no comprobante reaches the
        // stub. The rate is then set to "1.00", so the next send can go through.
        assertTrue(avisos().contains("Debe de ingresar el tipo de cambio."));
        assertTrue(servidor.datos.comprobantes.isEmpty());
        Fx.enFx(() -> {
            this.<TextField>nodo("txtTipoCambio").setText("1.00");
            return null;
        });
    }

    @Test
    void exonerarDosVecesUnaLineaEnviaElMismoImpuestoNeto() throws Exception {
        abrirTiquete();
        agregar("P001");
        // 4 points off 13 % on 3500: 140 exonerated, 315 of tax left, however often the dialog is confirmed.
        exonerar(0, "DGT-ER-1234-2024");
        exonerar(0, "DGT-ER-1234-2024");
        enviar();
        cerrarReporte();
        DetalleComElectronicoDto linea = servidor.datos.comprobantes.get(0).getListaDetalleComprobantes().get(0);
        assertEquals(0, new BigDecimal("140").compareTo(linea.getMontoImpuestoExoneracion()));
        assertEquals(0, new BigDecimal("315").compareTo(linea.getImpuestoNeto()));
    }

    @Test
    void unaRegaliaNoCobraElImpuestoAsumidoNiAlCambiarLaCantidadYSinTipoDeCambioNoSeEnvia() throws Exception {
        abrirTiquete();
        agregar("S001");
        // A regalía (01) of 1000 on 10000 at 13 %: the emisor assumes the 1300 of tax on the full 10000.
        descontar(0, "01", "1000");
        // The regalía leaves 10000 − 1000 = 9000 as the client's total, since the 1300 of tax on
        // the full 10000 is borne by the emisor and not charged.
        assertEquals("9,000.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));
        Fx.enFx(() -> {
            TableView<DetalleComprobanteTv> tabla = nodo("tv_detalleComprobante");
            // Editing the quantity cell opens a text field in that cell. Firing ActionEvent on it
            // commits "2" as Enter would, and the line is then recalculated.
            tabla.edit(0, this.<TableColumn<DetalleComprobanteTv, Number>>nodo("tbcCantidad"));
            TextField celda = (TextField) tabla.lookup(".table-cell .text-field");
            celda.setText("2");
            celda.fireEvent(new ActionEvent());
            return null;
        });
        DetalleComprobanteTv fila = Fx.enFx(() -> this.<TableView<DetalleComprobanteTv>>nodo("tv_detalleComprobante").getItems().get(0));
        // With quantity 2, the taxable base is 2 × 10000 = 20000 and the assumed tax is 13 % of
        // that, 2600. The regalía stays an amount of 1000, so the total is 20000 − 1000 = 19000.
        assertEquals(0, new BigDecimal("20000").compareTo(fila.getBaseImponible()));
        assertEquals(0, new BigDecimal("2600").compareTo(fila.getImpuestoAsumidoEmisor()));
        assertEquals("19,000.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));

        enviarSinTipoDeCambio();
        enviar();
        cerrarReporte();
        ComprobanteElectronicoDto comprobante = servidor.datos.comprobantes.get(0);
        assertEquals(0, new BigDecimal("19000").compareTo(comprobante.getTotalComprobanteResumen()));
        // The 19000 total is stored both as the summary total and as the cash amount, with no
        // other payment method chosen.
        assertEquals(0, new BigDecimal("19000").compareTo(comprobante.getMontoEfectivo()));
        assertEquals(0, new BigDecimal("2600").compareTo(comprobante.getTotalImpAsumidoEmisor()));
    }

    @Test
    void unaFacturaSinClienteNoSeEnviaYUnaLineaSeElimina() throws Exception {
        // No abrirTiquete here, so the view keeps its default document type, an electronic
        // invoice, which demands a client.
        loader = Fx.abrir("FacturacionColView");
        agregar("P001");
        agregar("S001");
        enviar();
        assertTrue(avisos().contains("El dato del cliente es obligatorio en facturas electrónicas."));
        Fx.enFx(() -> {
            this.<TableView<?>>nodo("tv_detalleComprobante").getSelectionModel().select(0);
            this.<JFXButton>nodo("btnEliminarLinea").fire();
            return null;
        });
        // After the café row is deleted, only the service remains: 10000 plus 13 % gives
        // 11,300.00. Its row shows "-" because no collaborator was ever assigned to it.
        assertEquals("11,300.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));
        assertEquals("-", colaboradorDeFila(0));
        assertTrue(servidor.datos.comprobantes.isEmpty());
    }

    @Test
    void registroInternoConDescuentoEnLaTablaQuedaComoBorradorYLimpiaLaPantalla() throws Exception {
        loader = Fx.abrir("RegistroInternoView");
        agregar("P001");
        asignarColaborador(0, "Ana Solano Vargas", null);
        // The discount is typed in its cell (an amount), unlike the plain screen's discount dialog.
        Fx.enFx(() -> {
            TableView<DetalleComprobanteTv> tabla = nodo("tv_detalleComprobante");
            tabla.edit(0, this.<TableColumn<DetalleComprobanteTv, Number>>nodo("tbcDescuento"));
            TextField celda = (TextField) tabla.lookup(".table-cell .text-field");
            celda.setText("500");
            celda.fireEvent(new ActionEvent());
            return null;
        });
        // The typed cell value is a discount amount: (3500 − 500) × 1.13 = 3390.
        assertEquals("3,390.00", Fx.enFx(() -> this.<Label>nodo("lblTotalcom").getText()));
        enviar();
        // The internal record opens no report window to wait for, so the loop polls the stub's
        // stored comprobantes instead, up to 100 times at 100 ms.
        for (int i = 0; i < 100 && servidor.datos.comprobantes.isEmpty(); i++) {
            Thread.sleep(100);
        }

        ComprobanteElectronicoDto registro = servidor.datos.comprobantes.get(0);
        assertEquals("04", registro.getTipoCom());
        // The internal record is stored as type "04" with borrador "S" and no consecutive number.
        assertEquals("S", registro.getBorrador());
        assertNull(registro.getConsecutivo());
        DetalleComElectronicoDto linea = registro.getListaDetalleComprobantes().get(0);
        assertEquals(0, new BigDecimal("500").compareTo(linea.getMontoDescuento()));
        assertEquals(0, new BigDecimal("3390").compareTo(linea.getMontoTotalLinea()));
        assertEquals(1, linea.getIdColaborador());
        // After the send, the screen is looked up again through the main panel rather than the old
        // loader, and the detail table now showing there must be empty.
        TableView<?> nueva = Fx.enFx(() -> (TableView<?>) GlobalApp.panelPrincipalGlobal.lookup("#tv_detalleComprobante"));
        assertTrue(nueva.getItems().isEmpty());
    }

    @Test
    void registroInternoExoneraConLaTarifaDeLaLineaYSinTipoDeCambioNoSeEnvia() throws Exception {
        // The café at the reduced rate of 4 %: 140 of tax on 3500.
        ProductoServicioDto cafe = servidor.datos.productosServicios.get(0);
        // The café is switched to tariff code "04" at a 4 % rate, whose tax on 3500 is 140, before
        // the view is opened, so the new line carries those values.
        cafe.setCodigoTarifa("04");
        cafe.setTarifaImpuesto(new BigDecimal("4"));
        cafe.setMontoImpuesto(new BigDecimal("140"));
        loader = Fx.abrir("RegistroInternoView");
        agregar("P001");
        // 4 points exonerate all of its 4 %.
        exonerar(0, "DGT-ER-1234-2024");
        enviarSinTipoDeCambio();
        enviar();
        for (int i = 0; i < 100 && servidor.datos.comprobantes.isEmpty(); i++) {
            Thread.sleep(100);
        }
        DetalleComElectronicoDto linea = servidor.datos.comprobantes.get(0).getListaDetalleComprobantes().get(0);
        assertEquals(0, new BigDecimal("140").compareTo(linea.getMontoImpuestoExoneracion()));
        // The 4-point exemption covers the whole 4 % rate: the exempted amount is 140, equal to
        // the line's tax, and the line's tax amount itself stays 140.
        assertEquals(0, new BigDecimal("140").compareTo(linea.getMontoImpuesto()));
    }
}
