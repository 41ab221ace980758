/*
 * Tests the product and service screens, the CABYS code lookup, inventory entries, exits,
 * adjustments and the stock report, run against a stub server whose in-memory lists each test
 * seeds and then inspects. The setup gives every test a fresh stub, turns inventory on for the
 * first emitter and points the session at emitter, company and branch 1. Each test fills text
 * fields, fires buttons and waits for windows to open or close through the helpers below. It then
 * checks two things: what the stub stored, and the rows the tables show afterwards.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioDto;
import solridor.model.MovimientoInventarioTv;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.SucursalEmisorDto;
import solridor.service.ProductoServicioService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** Products, services, CABYS lookup and inventory, with inventory on. */
class ProductosInventarioTest {

    /**
     * Stub built fresh for each test; its datos lists are the server's state, edited directly to
     * seed or remove records and read back to check what the screens saved.
     */
    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // The company state "A" and the inventory flag "S" on the first seeded emitter make every
        // screen here run with inventory on.
        servidor.datos.empresas.get(0).setEstado("A");
        servidor.datos.emisores.get(0).setInventarioActivo("S");
        // Session ids of 1 match the seeded company, emitter and branch; several tests overwrite
        // them, which is safe only because this method resets them before each test.
        GlobalApp.idEmpresa = 1;
        GlobalApp.idEmisor = 1;
        GlobalApp.idSucursal = 1;
        Fx.enFx(() -> {
            // Windows a failed test left open would answer the lookups of the next one.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            // The box is assigned inside the block and also returned as its value, so each test
            // starts with its own notification container.
            return GlobalApp.vBoxNotificaciones = new VBox();
        });
    }

    /**
     * The text is set directly rather than typed, so listeners on the text property run but no key
     * events are produced.
     */
    private static void escribir(Stage stage, String id, String texto) throws Exception {
        Fx.enFx(() -> {
            ((TextField) Fx.nodo(stage, id)).setText(texto);
            return null;
        });
    }

    /**
     * fire() runs the button's action handler without any mouse event; the node must be a
     * ButtonBase or the cast throws.
     */
    private static void pulsar(Stage stage, String id) {
        Fx.luego(() -> ((ButtonBase) Fx.nodo(stage, id)).fire());
    }

    /**
     * The FXML namespace also holds entries that are not nodes, which the instanceof filter skips;
     * the window is reached through the first node's scene, so the view must already be shown or
     * this throws.
     */
    private static Stage ventana(FXMLLoader loader) throws Exception {
        return Fx.enFx(() -> (Stage) ((Node) loader.getNamespace().values().stream()
                .filter(n -> n instanceof Node).findFirst().get()).getScene().getWindow());
    }

    private ProductoServicioDto producto(String codigo) {
        // Reads the stub's list directly, bypassing the client service, and gives null when no
        // product carries that code.
        return servidor.datos.productosServicios.stream().filter(p -> p.getCodigo().equals(codigo)).findFirst().orElse(null);
    }

    /**
     * Goes through the client service instead, so the value checked is what a screen would receive
     * under the "ProductoServicio" result key.
     */
    private BigDecimal existencia(int id) {
        ProductoServicioService servicio = new ProductoServicioService();
        return ((ProductoServicioDto) servicio.getProductoServicioId(id).getResultado("ProductoServicio")).getExistencia();
    }

    private static <T> List<T> filas(FXMLLoader loader, String tabla) throws Exception {
        // The rows are copied so later refreshes of the table cannot change what the caller
        // asserts on; the element type is unchecked and chosen by the caller.
        return Fx.enFx(() -> List.copyOf(((TableView<T>) loader.getNamespace().get(tabla)).getItems()));
    }

    @Test
    void productoConCabysSeCreaEditaYLista() throws Exception {
        // The seeded data lists one product of type "P", as the first assertion expects.
        FXMLLoader lista = Fx.abrir("ProductoServicioView");
        Fx.enFx(() -> {
            ((ProductoServicioViewController) lista.getController()).setTipo("P");
            return null;
        });
        assertEquals(1, filas(lista, "tv_productoServicio").size());
        Stage listaStage = ventana(lista);

        pulsar(listaStage, "#btnCrearPS");
        // The maintenance form is recognised by its CABYS search button.
        Stage mant = Fx.esperarVentana("#btnBuscarCabys");
        escribir(mant, "#txtCodigo", "P002");
        escribir(mant, "#txtDescripcion", "Café");
        escribir(mant, "#txtPrecioU", "1000");
        pulsar(mant, "#btnBuscarCabys");
        Stage cabys = Fx.esperarVentana("#tv_cabys");
        TableView<?> tabla = Fx.nodo(cabys, "#tv_cabys");
        // Every "Café" code is at 13%: filtered by 4% none is left.
        Fx.enFx(() -> {
            ((ComboBox<String>) Fx.nodo(cabys, "#cbxImpuesto")).getSelectionModel().select("4%");
            return null;
        });
        pulsar(cabys, "#btnBuscar");
        Label estado = Fx.nodo(cabys, "#lblEstado");
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, and stops as soon as the
        // status label reports the empty search.
        for (int i = 0; i < 100 && Fx.enFx(() -> !estado.getText().contains("encontraron")); i++) {
            Thread.sleep(100);
        }
        assertEquals("No se encontraron resultados. Intenta con otros criterios.", Fx.enFx(estado::getText));
        Fx.enFx(() -> {
            ((ComboBox<String>) Fx.nodo(cabys, "#cbxImpuesto")).getSelectionModel().select("13%");
            return null;
        });
        pulsar(cabys, "#btnBuscar");
        // Same ten-second poll, this time ending once the 13% search has filled the table.
        for (int i = 0; i < 100 && Fx.enFx(() -> tabla.getItems().isEmpty()); i++) {
            Thread.sleep(100);
        }
        Fx.enFx(() -> {
            tabla.getSelectionModel().selectFirst();
            return null;
        });
        pulsar(cabys, "#btnSeleccionar");
        Fx.esperarOculta(cabys);
        // Choosing a row closes the lookup and copies its code into the form's CABYS field.
        assertEquals("2399101010000", Fx.enFx(() -> ((TextField) Fx.nodo(mant, "#txtCodigoCabys")).getText()));
        pulsar(mant, "#btnGuardar");
        Fx.esperarOculta(mant);
        ProductoServicioDto nuevo = producto("P002");
        assertEquals("2399101010000", nuevo.getCodigoCabys());
        assertEquals("P", nuevo.getTipo());
        assertEquals(0, new BigDecimal("1000").compareTo(nuevo.getPrecioUnidad()));
        // The new product is tied to the session's branch 1.
        assertEquals(1, nuevo.getSucursal().getId());

        // Listed after a search, then edited: the form comes back filled and the new price is kept.
        pulsar(listaStage, "#btnBuscar");
        // No condition is polled here, so a fixed half second is left for the search to refill the
        // list.
        Thread.sleep(500);
        Fx.enFx(() -> {
            TableView<ProductoServicioLte> tv = (TableView<ProductoServicioLte>) lista.getNamespace().get("tv_productoServicio");
            // get() throws and fails the test if P002 is not among the listed rows.
            tv.getSelectionModel().select(tv.getItems().stream().filter(p -> p.getCodigo().equals("P002")).findFirst().get());
            return null;
        });
        pulsar(listaStage, "#btnVerEditar");
        Stage edicion = Fx.esperarVentana("#btnBuscarCabys");
        // Reopening the product reloads the CABYS description that matches its stored code.
        assertEquals("Café tostado y molido", Fx.enFx(() -> ((TextField) Fx.nodo(edicion, "#txtDescripcionCabys")).getText()));
        escribir(edicion, "#txtPrecioU", "1200");
        pulsar(edicion, "#btnGuardar");
        Fx.esperarOculta(edicion);
        assertEquals(0, new BigDecimal("1200").compareTo(producto("P002").getPrecioUnidad()));
        Thread.sleep(300);
        // The list row keeps the price as a double, so 1200.0 is compared, not a BigDecimal.
        assertEquals(1200.0, filas(lista, "tv_productoServicio").stream().map(p -> (ProductoServicioLte) p)
                .filter(p -> p.getCodigo().equals("P002")).findFirst().get().getPrecioUnidad());
    }

    @Test
    void productoQueYaNoSePuedeCargarNoQuedaElegido() throws Exception {
        // The search dialog loads the full record of the chosen row when "Seleccionar" is pressed;
        // clearing the stub between selection and that press makes the load fail.
        FXMLLoader busqueda = Fx.abrir("BusquedaProductoServicioView");
        BusquedaProductoServicioViewController controller = busqueda.getController();
        Fx.enFx(() -> {
            controller.setIdEmisor(1);
            controller.setIdSucursal(1);
            controller.setInvCompartido("N");
            ((TextField) busqueda.getNamespace().get("txtNombre")).fireEvent(new javafx.event.ActionEvent());
            ((TableView<?>) busqueda.getNamespace().get("tv_productoServicio")).getSelectionModel().selectFirst();
            return null;
        });
        // Deleted meanwhile: loading the chosen row fails.
        servidor.datos.productosServicios.clear();
        Stage stage = ventana(busqueda);
        // The select button is found by its text among the nodes styled as buttons.
        Fx.luego(() -> stage.getScene().getRoot().lookupAll(".button").stream().map(b -> (ButtonBase) b)
                .filter(b -> b.getText().equals("Seleccionar")).findFirst().get().fire());
        assertEquals("No se pudo obtener los datos del producto/servicio.", Fx.cerrarDialogo());
        Fx.esperarOculta(stage);
        // After the error the dialog closes without reporting a selection.
        assertFalse(controller.isSelecciono());
    }

    @Test
    void servicioExigeCamposYCodigoUnico() throws Exception {
        FXMLLoader lista = Fx.abrir("ProductoServicioView");
        Fx.enFx(() -> {
            ((ProductoServicioViewController) lista.getController()).setTipo("S");
            return null;
        });
        pulsar(ventana(lista), "#btnCrearPS");
        Stage mant = Fx.esperarVentana("#btnBuscarCabys");
        pulsar(mant, "#btnGuardar");
        assertEquals("Es necesario llenar los campos requeridos.", Fx.cerrarDialogo());

        escribir(mant, "#txtCodigo", "P001");
        escribir(mant, "#txtDescripcion", "Soporte técnico");
        escribir(mant, "#txtPrecioU", "5000");
        pulsar(mant, "#btnGuardar");
        assertEquals("El código del producto/Servicio ya se encuentra registrado, intente un código distinto.", Fx.cerrarDialogo());

        // A cleared rate is refused against the 13 % tariff; the 0 % tariff fills it again.
        ComboBox<?> tarifas = Fx.nodo(mant, "#cbxTarifaImpuesto");
        Fx.enFx(() -> {
            tarifas.getSelectionModel().selectLast();
            return null;
        });
        escribir(mant, "#txtTarifaImpuesto", "");
        pulsar(mant, "#btnGuardar");
        assertEquals("El impuesto debe corresponder al tipo de tarifa seleccionado.", Fx.cerrarDialogo());
        // Without re-selecting the first tariff the later save would stop on the same tax message.
        Fx.enFx(() -> {
            tarifas.getSelectionModel().selectFirst();
            return null;
        });

        escribir(mant, "#txtCodigo", "S002");
        Fx.enFx(() -> {
            ((ComboBox<?>) Fx.nodo(mant, "#cbxTipoPS")).getSelectionModel().select(1);
            return null;
        });
        pulsar(mant, "#btnGuardar");
        Fx.esperarOculta(mant);
        assertEquals("S", producto("S002").getTipo());
        assertEquals("Sp", producto("S002").getUnidadMedida());

        // Removed from the list after confirming.
        Stage listaStage = ventana(lista);
        pulsar(listaStage, "#btnBuscar");
        Thread.sleep(500);
        Fx.enFx(() -> {
            ((TableView<?>) lista.getNamespace().get("tv_productoServicio")).getSelectionModel().selectLast();
            return null;
        });
        pulsar(listaStage, "#btnEliminar");
        // Closes the delete confirmation; the half-second wait lets the removal reach the stub.
        Fx.cerrarDialogo();
        Thread.sleep(500);
        assertEquals(null, producto("S002"));
    }

    private static List<String> codigos(FXMLLoader lista) throws Exception {
        return filas(lista, "tv_productoServicio").stream().map(p -> ((ProductoServicioLte) p).getCodigo()).toList();
    }

    /** A second emitter keeping stock per branch, with ids above 127 as a real server gives them. */
    @Test
    void otroEmisorListaPorSucursalYEditaSusProductos() throws Exception {
        // Ids 200 and 201 lie outside the -128 to 127 range that Java caches boxed Integers for,
        // so matching ids must hold by value rather than by shared box.
        EmisorDto otro = ServidorStub.copia(servidor.datos.emisor(1), EmisorDto.class);
        otro.setId(200);
        // The first emitter is switched to shared inventory, while the copied emitter keeps stock
        // per branch.
        servidor.datos.emisores.get(0).setInventarioCompartido("S");
        servidor.datos.emisores.add(otro);
        for (int id = 200; id <= 201; id++) {
            SucursalEmisorDto sucursal = ServidorStub.copia(servidor.datos.sucursalesEmisor.get(0), SucursalEmisorDto.class);
            sucursal.setId(id);
            sucursal.setEmisor(otro);
            servidor.datos.sucursalesEmisor.add(sucursal);
            // Each branch gets one copy of P001 with every other field kept, giving P200 in branch
            // 200 and P201 in branch 201.
            ProductoServicioDto ps = ServidorStub.copia(producto("P001"), ProductoServicioDto.class);
            ps.setId(id);
            ps.setCodigo("P" + id);
            ps.setEmisor(otro);
            ps.setSucursalEmisor(sucursal);
            servidor.datos.productosServicios.add(ps);
        }

        // Picked in the combo, then preset as the session's emitter and branch: only its first branch's stock.
        FXMLLoader elegido = Fx.abrir("ProductoServicioView");
        Fx.enFx(() -> {
            ((ProductoServicioViewController) elegido.getController()).setTipo("P");
            ((ComboBox<?>) elegido.getNamespace().get("cbxEmisor")).getSelectionModel().select(1);
            return null;
        });
        assertEquals(List.of("P200"), codigos(elegido));
        // Setting the session to emitter 200 and branch 200 before opening must give the same
        // single row without touching the combo.
        GlobalApp.idEmisor = 200;
        GlobalApp.idSucursal = 200;
        FXMLLoader lista = Fx.abrir("ProductoServicioView");
        Fx.enFx(() -> {
            ((ProductoServicioViewController) lista.getController()).setTipo("P");
            ((TableView<?>) lista.getNamespace().get("tv_productoServicio")).getSelectionModel().selectFirst();
            return null;
        });
        assertEquals(List.of("P200"), codigos(lista));

        // Saved unchanged but for its price: not taken for a duplicate of itself.
        pulsar(ventana(lista), "#btnVerEditar");
        Stage edicion = Fx.esperarVentana("#btnBuscarCabys");
        escribir(edicion, "#txtPrecioU", "4000");
        pulsar(edicion, "#btnGuardar");
        Fx.esperarOculta(edicion);
        // Saving P200 with only its price changed succeeds, so the duplicate-code check does not
        // count the product against itself.
        assertEquals(0, new BigDecimal("4000").compareTo(producto("P200").getPrecioUnidad()));

        // A new product lands in the session's branch.
        pulsar(ventana(lista), "#btnCrearPS");
        Stage mant = Fx.esperarVentana("#btnBuscarCabys");
        escribir(mant, "#txtCodigo", "P202");
        escribir(mant, "#txtDescripcion", "Té verde");
        escribir(mant, "#txtPrecioU", "900");
        pulsar(mant, "#btnGuardar");
        Fx.esperarOculta(mant);
        // The new product takes the session's branch 200, not the emitter's other branch.
        assertEquals(200, producto("P202").getSucursalEmisor().getId());
    }

    /** The screen opens empty when the session's emitter isn't listed or the emitter has no branch. */
    @Test
    void movimientosAbrenSinEmisorOSinSucursal() throws Exception {
        // Emitter 99 is not among the seeded emitters, so the view opens with nothing preselected.
        GlobalApp.idEmisor = 99;
        FXMLLoader vista = Fx.abrir("MovimientoInventarioView");
        Fx.enFx(() -> {
            ((MovimientoInventarioViewController) vista.getController()).setTipoMovimiento("ENT");
            ((ComboBox<?>) vista.getNamespace().get("cbxEmisor")).getSelectionModel().selectFirst();
            return null;
        });
        // Picking the emitter then loads its branch.
        assertEquals(1, Fx.enFx(() -> ((ComboBox<?>) vista.getNamespace().get("cbxSucursal")).getItems().size()));

        GlobalApp.idEmisor = 1;
        // With no branches at all the movement list stays empty instead of failing.
        servidor.datos.sucursalesEmisor.clear();
        FXMLLoader sinSucursal = Fx.abrir("MovimientoInventarioView");
        Fx.enFx(() -> {
            ((MovimientoInventarioViewController) sinSucursal.getController()).setTipoMovimiento("SAL");
            return null;
        });
        assertEquals(0, filas(sinSucursal, "tv_movimientos").size());
    }

    @Test
    void entradaSubeYSalidaBajaLaExistencia() throws Exception {
        FXMLLoader vista = Fx.abrir("MovimientoInventarioView");
        MovimientoInventarioViewController controller = vista.getController();
        Stage stage = ventana(vista);
        // Each case is type, quantity and expected stock: the seeded 20 units plus 5 entered give
        // 25, then 25 minus 8 taken out give 17.
        String[][] casos = {{"ENT", "5", "25"}, {"SAL", "8", "17"}};
        for (String[] caso : casos) {
            Fx.enFx(() -> {
                controller.setTipoMovimiento(caso[0]);
                return null;
            });
            pulsar(stage, "#btnCrear");
            Stage mant = Fx.esperarVentana("#btnBuscarProducto");
            escribir(mant, "#txtCodigo", "P001");
            pulsar(mant, "#btnBuscarProducto");
            // No condition is polled, so a fixed wait lets the product lookup fill the form before
            // the quantity is typed.
            Thread.sleep(300);
            escribir(mant, "#txtCantidad", caso[1]);
            pulsar(mant, "#btnGuardar");
            assertEquals("Movimiento de inventario guardado correctamente.", Fx.cerrarDialogo());
            Fx.esperarOculta(mant);
            assertEquals(0, new BigDecimal(caso[2]).compareTo(existencia(1)));
            Thread.sleep(300);
            // After each type change the list holds one row, so it shows only movements of the
            // current type.
            assertEquals(1, filas(vista, "tv_movimientos").size());
        }
        // Index 1 is the second movement stored, the exit.
        assertEquals("SAL", servidor.datos.movimientosInventario.get(1).getTipo());

        Fx.enFx(() -> {
            ((TableView<?>) vista.getNamespace().get("tv_movimientos")).getSelectionModel().selectFirst();
            return null;
        });
        pulsar(stage, "#btnVer");
        Stage ver = Fx.esperarVentana("#lblCantidad");
        assertEquals("Salida", Fx.enFx(() -> ((Label) Fx.nodo(ver, "#lblTipo")).getText()));
        // The quantity label shows the value as a double, hence "8.0".
        assertEquals("8.0", Fx.enFx(() -> ((Label) Fx.nodo(ver, "#lblCantidad")).getText()));
        pulsar(ver, "#btnCerrar");
    }

    @Test
    void ajusteFijaLaExistenciaContada() throws Exception {
        FXMLLoader vista = Fx.abrir("AjustesInventarioView");
        Stage stage = ventana(vista);
        Fx.enFx(() -> {
            ((TableView<?>) vista.getNamespace().get("tv_productos")).getSelectionModel().selectFirst();
            return null;
        });
        escribir(stage, "#txtCantidad", "12");
        // The adjustment stores the difference from the current stock: counting 12 against the
        // seeded 20 gives 12 − 20 = −8.
        pulsar(stage, "#btnAjustar");
        assertEquals("Ajuste de inventario guardado correctamente.", Fx.cerrarDialogo());
        MovimientoInventarioDto ajuste = servidor.datos.movimientosInventario.get(0);
        assertEquals("AJU", ajuste.getTipo());
        assertEquals(0, new BigDecimal("-8").compareTo(ajuste.getCantidad()));
        // The product row then shows the counted 12.
        assertEquals(12.0, ((ProductoServicioLte) filas(vista, "tv_productos").get(0)).getExistencia());
    }

    /** Stock = base + entries − sales + credit notes; the report shows it and the range's movements. */
    @Test
    void reporteMuestraExistenciaDeMovimientosYVentas() throws Exception {
        MovimientoInventarioDto entrada = new MovimientoInventarioDto();
        entrada.setTipo("ENT");
        entrada.setCantidad(new BigDecimal("3"));
        entrada.setFecha(LocalDateTime.now());
        entrada.setProductoServicio(producto("P001"));
        // The branch carries only id 1, the session's branch.
        entrada.setSucursalEmisor(new SucursalEmisorDto());
        entrada.getSucursalEmisor().setId(1);
        servidor.datos.movimientosInventario.add(entrada);
        servidor.datos.comprobantes.add(venta("01", "2"));
        servidor.datos.comprobantes.add(venta("03", "1"));

        FXMLLoader vista = Fx.abrir("ReportesInventarioView");
        // From the seeded 20: 20 + 3 entered − 2 on the "01" sale + 1 on the "03" credit note
        // gives 22.
        assertEquals(22.0, ((ProductoServicioLte) filas(vista, "tv_existencias").get(0)).getExistencia());
        List<MovimientoInventarioTv> movimientos = filas(vista, "tv_movimientos");
        // Only the stub's movement list feeds this table, so the two sales vouchers add no rows.
        assertEquals(1, movimientos.size());
        assertEquals("P001", movimientos.get(0).getCodigo());
        assertFalse(Fx.enFx(() -> ((Label) vista.getNamespace().get("lblTotalProductos")).getText()).isEmpty());
    }

    /**
     * Builds a voucher of the given type for emitter 1 with one line of P001 at the given
     * quantity; it has no date or branch.
     */
    private static ComprobanteElectronicoDto venta(String tipo, String cantidad) {
        DetalleComElectronicoDto linea = new DetalleComElectronicoDto();
        linea.setCodigo("P001");
        linea.setCantidad(new BigDecimal(cantidad));
        ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
        comprobante.setTipoCom(tipo);
        comprobante.setEmisor(new EmisorDto(1));
        comprobante.setListaDetalleComprobantes(List.of(linea));
        return comprobante;
    }
}
