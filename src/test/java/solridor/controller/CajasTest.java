/*
 * JUnit tests that drive the caja screens through their FXML views against ServidorStub, then
 * check both the labels shown and the records the stub holds. Each test starts from a fresh stub
 * with its seed data and a logged-in user in branch 1 of company 1, with the company set active
 * and appFull. Helpers add an open caja and its movements to the stub before a view is opened.
 * Actions that return at once run through Fx.enFx. Actions that open a modal run through Fx.luego,
 * and Fx.cerrarDialogo then closes the modal and reads its text.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.CajaDto;
import solridor.model.CierreMesDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCajaDto;
import solridor.model.UsuarioDto;
import solridor.service.CajaService;
import solridor.util.FuncionesGenerales;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Cajas: opening, movements, closing with its totals, month closings and the lists. */
class CajasTest {

    private ServidorStub servidor;
    /**
     * Loader of the view under test. nodo and texto look up fx:ids in its namespace, so it must be
     * set before either is used.
     */
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // GlobalApp.empresa is this same stub record, so the flags set here are the ones the
        // screens see.
        servidor.datos.empresas.get(0).setEstado("A");
        servidor.datos.empresas.get(0).setAppFull("S");
        GlobalApp.empresa = servidor.datos.empresas.get(0);
        GlobalApp.idEmpresa = 1;
        GlobalApp.idSucursal = 1;
        GlobalApp.idUsuario = 1;
        GlobalApp.usuarioLogueado = servidor.datos.usuarios.get(0);
    }

    /** An open caja (id 3) of the branch, opened with 10000. */
    private CajaDto abierta() {
        // Id 3 follows the two seed cajas, which is why other tests expect three cajas after this
        // add.
        CajaDto caja = new CajaDto();
        caja.setId(3);
        caja.setEstado("A");
        caja.setIdSucursal(1);
        caja.setNombreUsuario("Administrador");
        caja.setFechaApertura(java.time.LocalDateTime.now());
        caja.setMontoApertura(new BigDecimal(10000));
        servidor.datos.cajas.add(caja);
        return caja;
    }

    private void movimiento(String tipo, int monto) {
        MovimientoCajaDto movimiento = new MovimientoCajaDto();
        // Ids run 1, 2, 3 in insertion order, and every movement belongs to caja 3 from abierta.
        movimiento.setId(servidor.datos.movimientosCaja.size() + 1);
        movimiento.setIdCaja(3);
        movimiento.setTipo(tipo);
        movimiento.setMonto(new BigDecimal(monto));
        servidor.datos.movimientosCaja.add(movimiento);
    }

    @SuppressWarnings("unchecked")
    private <T> T nodo(String fxId) {
        // Looks up by fx:id rather than by css selector. A wrong target type only fails where the
        // returned value is used.
        return (T) loader.getNamespace().get(fxId);
    }

    private String texto(String fxId) throws Exception {
        return Fx.enFx(() -> ((Label) nodo(fxId)).getText());
    }

    private static String formato(double monto) {
        // Uses the default locale's separators, the same way the labels are formatted, so the
        // expected text matches what the view shows.
        return new DecimalFormat("#,##0.00").format(monto);
    }

    @Test
    void abrirCajaMuestraElUltimoCierreYLaDejaAbierta() throws Exception {
        loader = Fx.abrir("CrearCajaView");
        CrearCajaViewController controller = loader.getController();
        // Feeds the view the last caja fetched from the stub. The 31500 expected next comes from
        // the stub's seed data.
        Fx.enFx(() -> { controller.setUltimaCaja(new FuncionesGenerales().getUltimaCaja()); return null; });
        assertEquals(formato(31500), texto("lblMontoCierre"));
        // Uses luego rather than enFx, because pressing btnAbrir shows a modal that would block
        // until cerrarDialogo closes it.
        Fx.luego(() -> {
            ((TextField) nodo("txtMontoApertura")).setText("30000.50");
            ((JFXButton) nodo("btnAbrir")).fire();
        });
        assertEquals("Caja abierta correctamente.", Fx.cerrarDialogo());
        assertTrue(new FuncionesGenerales().isCajaAbierta());
        // Index 2, because the new caja is appended after the two seed ones.
        CajaDto caja = servidor.datos.cajas.get(2);
        assertEquals(1, caja.getIdUsuario());
        // compareTo ignores scale, so the typed 30000.50 and the stored 30000.5 compare equal,
        // where equals would not.
        assertEquals(0, new BigDecimal("30000.5").compareTo(caja.getMontoApertura()));
    }

    @Test
    void noSeAbreUnaSegundaCaja() throws Exception {
        abierta();
        loader = Fx.abrir("CrearCajaView");
        Fx.luego(() -> {
            ((TextField) nodo("txtMontoApertura")).setText("5000");
            ((JFXButton) nodo("btnAbrir")).fire();
        });
        assertEquals("Ya existe una caja abierta, debe cerrar la caja actual para continuar.", Fx.cerrarDialogo());
        // Still three: the two seed cajas plus the open one, with nothing added.
        assertEquals(3, servidor.datos.cajas.size());
    }

    @Test
    void retiroSeAgregaALaCajaAbierta() throws Exception {
        abierta();
        loader = Fx.abrir("MovimientosCajaView");
        MovimientosCajaViewController controller = loader.getController();
        // enFx waits for the whole action, so the stub already holds the movement when the asserts
        // read it.
        Fx.enFx(() -> {
            controller.setTipoMovimiento("R");
            ((TextField) nodo("txtDescripcion")).setText("Depósito al banco");
            ((TextField) nodo("txtMonto")).setText("2000");
            ((JFXButton) nodo("btnAgregar")).fire();
            return null;
        });
        MovimientoCajaDto movimiento = servidor.datos.movimientosCaja.get(0);
        assertEquals("R", movimiento.getTipo());
        assertEquals(3, movimiento.getIdCaja());
        assertEquals(0, new BigDecimal(2000).compareTo(movimiento.getMonto()));
        assertEquals(1, (int) Fx.enFx(() -> ((TableView<?>) nodo("tvMovimientos")).getItems().size()));
        // The total reflects the single withdrawal of 2000.
        assertEquals(formato(2000), texto("lblTotal"));
    }

    @Test
    void cierreSumaLosComprobantesYMovimientosYGuardaLaDiferencia() throws Exception {
        // Caja 3 receives one document with 5000 cash, 3000 card and 2000 transfer, so the card
        // and transfer labels show exactly those amounts.
        CajaDto caja = abierta();
        ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
        comprobante.setIdCaja(3);
        comprobante.setMontoEfectivo(new BigDecimal(5000));
        comprobante.setMontoTarjeta(new BigDecimal(3000));
        comprobante.setMontoTransferencia(new BigDecimal(2000));
        servidor.datos.comprobantes.add(comprobante);
        // Has no idCaja, so its 999 must not reach any total.
        ComprobanteElectronicoDto sinCaja = new ComprobanteElectronicoDto();
        sinCaja.setMontoEfectivo(new BigDecimal(999));
        servidor.datos.comprobantes.add(sinCaja);
        ComprobanteElectronicoDto nota = new ComprobanteElectronicoDto();
        // Type 03 is subtracted from cash, so lblEfectivo expects 5000 - 1000 = 4000.
        nota.setTipoCom("03");
        nota.setIdCaja(3);
        nota.setMontoEfectivo(new BigDecimal(1000));
        servidor.datos.comprobantes.add(nota);
        movimiento("I", 1000);
        movimiento("E", 500);
        movimiento("R", 2000);
        loader = Fx.abrir("CerrarCajaView");
        CerrarCajaViewController controller = loader.getController();
        Fx.enFx(() -> {
            // Both arguments are null, and the expected totals are those of the stub's open caja
            // 3.
            controller.setCierreCajaDto(null, null);
            ((TextField) nodo("txtMontoContado")).setText("12000");
            return null;
        });
        assertEquals(formato(4000), texto("lblEfectivo"));
        assertEquals(formato(3000), texto("lblTarjeta"));
        assertEquals(formato(2000), texto("lblTransferencia"));
        // 10000 de apertura + 5000 en efectivo - 1000 de la nota de crédito + 1000 de ingresos - 500 de egresos - 2000 de retiros
        assertEquals(formato(12500), texto("lblEfectivoEsperado"));
        // The 12000 counted minus the 12500 expected gives -500.
        assertEquals(formato(-500), texto("lblDiferencia"));
        Fx.luego(() -> ((JFXButton) nodo("btnCerrar")).fire());
        assertEquals("Caja cerrada correctamente. Diferencia: " + formato(-500), Fx.cerrarDialogo());
        assertEquals("C", caja.getEstado());
        // Index 2, because the stub held two seed closings before this one.
        assertEquals(0, new BigDecimal(-500).compareTo(servidor.datos.cierresCaja.get(2).getDiferencia()));
        assertFalse(new FuncionesGenerales().isCajaAbierta());
    }

    @Test
    void cerrarSinCajaAbiertaAvisa() throws Exception {
        loader = Fx.abrir("CerrarCajaView");
        CerrarCajaViewController controller = loader.getController();
        // Uses luego because the warning modal appears during setCierreCajaDto itself.
        Fx.luego(() -> controller.setCierreCajaDto(null, null));
        assertEquals("Debe existir una caja abierta para continuar.", Fx.cerrarDialogo());
        // With no open caja, the close button must stay disabled.
        assertTrue(Fx.enFx(() -> ((JFXButton) nodo("btnCerrar")).isDisable()));
    }

    @Test
    void cierreDeMesSumaLasCajasCerradasEnElMesUnaVez() throws Exception {
        loader = Fx.abrir("CerrarCajaMesView");
        // Month index 10 in a zero-based list is the eleventh month, which the success text names
        // Noviembre.
        Fx.enFx(() -> {
            ((ComboBox<Integer>) nodo("cbxAnio")).setValue(2026);
            ((ComboBox<String>) nodo("cbxMes")).getSelectionModel().select(10);
            return null;
        });
        // Two seed cajas fall in that month. Their cash adds up to 55000 and their differences to
        // -500.
        assertEquals("2", texto("lblCajas"));
        assertEquals(formato(55000), texto("lblEfectivo"));
        assertEquals(formato(-500), texto("lblDiferencia"));
        Fx.luego(() -> ((JFXButton) nodo("btnCerrar")).fire());
        assertEquals("Cierre del mes de Noviembre 2026 realizado correctamente.", Fx.cerrarDialogo());
        CierreMesDto cierre = servidor.datos.cierresMes.get(0);
        assertEquals(2, cierre.getCantidadCajas());
        // The 40000 in withdrawals across those cajas comes from the seed data.
        assertEquals(0, new BigDecimal(40000).compareTo(cierre.getTotalRetiros()));

        // Reopens the view to close the same month again; the stub must refuse it and keep a
        // single month closing.
        loader = Fx.abrir("CerrarCajaMesView");
        Fx.luego(() -> {
            ((ComboBox<Integer>) nodo("cbxAnio")).setValue(2026);
            ((ComboBox<String>) nodo("cbxMes")).getSelectionModel().select(10);
            ((JFXButton) nodo("btnCerrar")).fire();
        });
        assertEquals("El mes ya fue cerrado.", Fx.cerrarDialogo());
        assertEquals(1, servidor.datos.cierresMes.size());
    }

    @Test
    void listasDeCajasYDeCierresDeMes() throws Exception {
        loader = Fx.abrir("CajasView");
        // Two seed cajas are listed, and row 1 belongs to the user named Vendedor.
        assertEquals(2, (int) Fx.enFx(() -> ((TableView<?>) nodo("tvCajas")).getItems().size()));
        assertEquals("Vendedor", Fx.enFx(() -> ((TableColumn<?, String>) nodo("tbcUsuario")).getCellData(1)));
        CierreMesDto mes = new CierreMesDto();
        mes.setIdSucursal(1);
        mes.setAnio(2026);
        mes.setMes(11);
        // Closes the month through the service directly, with no dialog, so the month list has a
        // row to show.
        new CajaService().cerrarMes(mes);
        loader = Fx.abrir("CierresMesView");
        assertEquals("11/2026", Fx.enFx(() -> ((TableColumn<?, String>) nodo("tbcMes")).getCellData(0)));
        // The 15000 in card payments comes from the seed cajas of that month.
        assertEquals(formato(15000), Fx.enFx(() -> ((TableColumn<?, String>) nodo("tbcTarjeta")).getCellData(0)));
    }
}
