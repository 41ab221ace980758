/*
 * JUnit tests for collaborators: saving and editing them in ColaboradoresView, picking one in the
 * per-line dialog, form validation, and the salary report over a date range. Each test starts from
 * a fresh ServidorStub whose seed company is active, uses collaborators and holds two of them.
 * Actions that open a modal run through Fx.luego and are read back with Fx.cerrarDialogo. The
 * others run through Fx.enFx, which waits for them.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.Colaborador;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.ReporteColaboradorDto;
import solridor.util.FuncionesGenerales;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

/** The company's collaborators and the salary report. */
class ColaboradoresViewControllerTest {

    private ServidorStub servidor;
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // These flags go on the stub's record before any view requests the company.
        servidor.datos.empresas.get(0).setEstado("A");
        servidor.datos.empresas.get(0).setUsaColaboradores("S");
        GlobalApp.idEmpresa = 1;
        GlobalApp.empresa = servidor.datos.empresa(1);
    }

    private <T> T nodo(String fxid) {
        return (T) loader.getNamespace().get(fxid);
    }

    /** Fills the form and presses Guardar; returns the message shown. */
    private String guardar(String nombre, String porcentaje, boolean activo) throws Exception {
        // All four steps run in one luego call, so the fields are filled before fire, and the
        // modal the save opens doesn't block the test thread.
        Fx.luego(() -> {
            this.<TextField>nodo("txtNombre").setText(nombre);
            this.<TextField>nodo("txtPorcentaje").setText(porcentaje);
            this.<JFXCheckBox>nodo("checkActivo").setSelected(activo);
            this.<JFXButton>nodo("btnGuardar").fire();
        });
        return Fx.cerrarDialogo();
    }

    @Test
    void agregarYEditarUnColaboradorYElegirloEnLaLinea() throws Exception {
        loader = Fx.abrir("ColaboradoresView");
        assertEquals("Colaborador guardado correctamente.", guardar("Sofía Jiménez", "12.5", true));
        TableView<Colaborador> tabla = nodo("tv_colaboradores");
        // The two seed collaborators plus the new one.
        assertEquals(3, Fx.enFx(() -> tabla.getItems().size()));
        Fx.enFx(() -> {
            // Row 1 is Luis Mora Castro. Selecting it loads him into the form, so the next save
            // edits him instead of adding a new one.
            tabla.getSelectionModel().select(1);
            return null;
        });
        assertEquals("Luis Mora Castro", Fx.enFx(() -> this.<TextField>nodo("txtNombre").getText()));
        assertEquals("Colaborador guardado correctamente.", guardar("Luis Mora Castro", "18", false));
        Colaborador luis = servidor.datos.colaboradores.get(1);
        // An unchecked activo box stores estado I.
        assertEquals("I", luis.getEstado());
        assertEquals(0, new BigDecimal("18").compareTo(luis.getPorcentaje()));
        // Sofía stays at index 2, because the edit changed Luis in place.
        assertEquals("Sofía Jiménez", servidor.datos.colaboradores.get(2).getNombre());

        // The row dialog offers the active ones and proposes the chosen one's percentage.
        Fx.luego(() -> new FuncionesGenerales().mostrarColaboradorFactView(new Colaborador(null, null, "")));
        // The row dialog is a DialogPane, found by its css class.
        Stage dialogo = Fx.esperarVentana(".dialog-pane");
        List<String> nombres = Fx.enFx(() -> {
            ComboBox<Colaborador> combo = (ComboBox<Colaborador>) dialogo.getScene().getRoot().lookup(".combo-box");
            // Item 1 is Sofía at 12.5, so the percentage field should follow her.
            combo.setValue(combo.getItems().get(1));
            return combo.getItems().stream().map(Colaborador::getNombre).collect(Collectors.toList());
        });
        // Luis, now inactive, is left out.
        assertEquals(List.of("Ana Solano Vargas", "Sofía Jiménez"), nombres);
        assertEquals("12.5", Fx.enFx(() -> ((TextField) dialogo.getScene().getRoot().lookup(".text-field")).getText()));
        Fx.enFx(() -> {
            // Hidden directly so that no dialog stays open into the next test.
            dialogo.hide();
            return null;
        });
    }

    @Test
    void sinNombreOConPorcentajeMayorA100NoSeGuarda() throws Exception {
        loader = Fx.abrir("ColaboradoresView");
        // A name made of only a space counts as empty.
        assertEquals("Es obligatorio llenar el nombre y el porcentaje del colaborador.", guardar(" ", "10", true));
        assertEquals("El porcentaje no puede ser mayor a 100.", guardar("Pedro", "150", true));
        // Neither rejected save reached the stub.
        assertEquals(2, servidor.datos.colaboradores.size());
    }

    /** A stored document of the company issued on a date, with lines (total, collaborator id, percentage). */
    private void documento(String tipo, LocalDate fecha, Object[]... lineas) {
        ComprobanteElectronicoDto c = new ComprobanteElectronicoDto();
        c.setTipoCom(tipo);
        // Company 1 matches the GlobalApp.idEmpresa set in iniciar.
        c.setEmpresa(new EmpresaDto(1));
        // Issued at 10:00 on the given day, so any range that includes that day includes the
        // document.
        c.setFechaEmision(fecha.atTime(10, 0));
        c.setListaDetalleComprobantes(new java.util.ArrayList<>());
        for (Object[] l : lineas) {
            DetalleComElectronicoDto d = new DetalleComElectronicoDto();
            d.setMontoTotalLinea(new BigDecimal((String) l[0]));
            d.setIdColaborador((Integer) l[1]);
            d.setPorcentajeColaborador(l[2] == null ? null : new BigDecimal((String) l[2]));
            c.getListaDetalleComprobantes().add(d);
        }
        servidor.datos.comprobantes.add(c);
    }

    @Test
    void reporteDeSalariosSumaLineaPorPorcentajeEnElRango() throws Exception {
        LocalDate hoy = LocalDate.now();
        // Id 1 earns 3955 × 10% = 395.50 and id 2 earns 11300 × 20% = 2260. The line with no
        // collaborator adds nothing.
        documento("04", hoy, new Object[]{"3955", 1, "10"}, new Object[]{"11300", 2, "20"}, new Object[]{"1000", null, null});
        // A type 01 document a day earlier adds 2000 × 12.5% = 250 to id 1, which makes 645.50.
        documento("01", hoy.minusDays(1), new Object[]{"2000", 1, "12.5"});
        // A type 03 document on the same day must be left out, or id 1 would go past 645.50.
        documento("03", hoy, new Object[]{"3955", 1, "10"});
        // Two months back falls outside the seven-day range.
        documento("04", hoy.minusMonths(2), new Object[]{"5000", 1, "10"});
        loader = Fx.abrir("ReporteColaboradoresView");
        Fx.enFx(() -> {
            this.<DatePicker>nodo("dpFechaIni").setValue(hoy.minusDays(7));
            this.<DatePicker>nodo("dpFechaFin").setValue(hoy);
            this.<JFXButton>nodo("btnBuscar").fire();
            return null;
        });
        List<ReporteColaboradorDto> filas = Fx.enFx(() -> List.copyOf(this.<TableView<ReporteColaboradorDto>>nodo("tv_reporte").getItems()));
        assertEquals("Ana Solano Vargas", filas.get(0).getNombre());
        // Ana has two lines: the one from the 04 document and the one from the 01 document.
        assertEquals(2, filas.get(0).getLineas());
        // 3955 × 10 % + 2000 × 12.5 %
        assertEquals(0, new BigDecimal("645.50").compareTo(filas.get(0).getMontoGanado()));
        assertEquals(0, new BigDecimal("2260").compareTo(filas.get(1).getMontoGanado()));
        // The total is 645.50 + 2260 = 2905.50.
        assertEquals("Total a pagar: 2,905.50", Fx.enFx(() -> this.<Label>nodo("lblTotal").getText()));

        Fx.luego(() -> {
            // Moves the start past the end. fire then shows a modal, hence luego.
            this.<DatePicker>nodo("dpFechaIni").setValue(hoy.plusDays(1));
            this.<JFXButton>nodo("btnBuscar").fire();
        });
        assertEquals("La fecha inicial no puede ser posterior a la fecha final.", Fx.cerrarDialogo());
    }
}
