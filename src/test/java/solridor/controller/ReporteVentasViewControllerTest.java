/*
 * Tests the sales report by seeding documents straight into the stub's comprobantes, then setting
 * the date range and firing btnConsultar. The per-day rows and summary labels are read back inside
 * one Fx.enFx call. The seeded mix shows which documents count: only emitter 1's non-draft types
 * 01 and 04 inside the range.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.VentaDiaDto;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class ReporteVentasViewControllerTest {

    private ServidorStub servidor;
    private FXMLLoader loader;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        GlobalApp.idEmisor = 1;
    }

    /**
     * Builds a document for the given emitter, dated 10:00 on dia. borrador is the draft flag, and
     * the amounts are parsed from text so they stay exact.
     */
    private void documento(int emisor, LocalDate dia, String tipo, String borrador, String impuesto, String total) {
        ComprobanteElectronicoDto c = new ComprobanteElectronicoDto();
        c.setEmisor(new EmisorDto(emisor));
        c.setFechaEmision(dia.atTime(10, 0));
        c.setTipoCom(tipo);
        c.setBorrador(borrador);
        c.setMontoImpuestoResumen(new BigDecimal(impuesto));
        c.setTotalComprobanteResumen(new BigDecimal(total));
        servidor.datos.comprobantes.add(c);
    }

    @Test
    void reporteDeVentasSumaPorDiaLasFacturasYTiquetesDelEmisor() throws Exception {
        LocalDate hoy = LocalDate.now();
        // Only the first three count. The 08 type, the S draft, emitter 2's document and the one
        // five days back are all left out.
        documento(1, hoy, "01", "N", "130", "1130");
        documento(1, hoy, "04", "N", "13", "113");
        documento(1, hoy.minusDays(1), "04", "N", "26", "226");
        documento(1, hoy, "08", "N", "50", "500");
        documento(1, hoy, "04", "S", "50", "500");
        documento(2, hoy, "01", "N", "50", "500");
        documento(1, hoy.minusDays(5), "01", "N", "50", "500");
        loader = Fx.abrir("ReporteVentasView");
        Fx.enFx(() -> {
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(hoy.minusDays(1));
            ((DatePicker) loader.getNamespace().get("dpFechaFin")).setValue(hoy);
            ((JFXButton) loader.getNamespace().get("btnConsultar")).fire();
            TableView<VentaDiaDto> dias = (TableView<VentaDiaDto>) loader.getNamespace().get("tvVentas");
            // Two days, yesterday first. Today's row (index 1) has 2 documents, tax 130 + 13 = 143
            // and total 1130 + 113 = 1243.
            assertEquals(2, dias.getItems().size());
            assertEquals(hoy.toString(), dias.getItems().get(1).getFecha());
            assertEquals(2, dias.getItems().get(1).getCantidad());
            assertEquals(0, new BigDecimal("143").compareTo(dias.getItems().get(1).getImpuestos()));
            assertEquals(0, new BigDecimal("1243").compareTo(dias.getItems().get(1).getTotal()));
            // The totals add yesterday's 04: 3 documents, tax 143 + 26 = 169 and total 1243 + 226
            // = 1469, shown with two decimals and a thousands separator.
            assertEquals("3", ((Label) loader.getNamespace().get("lblCantidad")).getText());
            assertEquals("169.00", ((Label) loader.getNamespace().get("lblImpuestos")).getText());
            assertEquals("1,469.00", ((Label) loader.getNamespace().get("lblTotal")).getText());
            ((DatePicker) loader.getNamespace().get("dpFechaIni")).setValue(hoy.plusDays(1));
            return null;
        });
        Fx.luego(() -> ((JFXButton) loader.getNamespace().get("btnConsultar")).fire());
        assertEquals("Debe de indicar un rango de fechas válido.", Fx.cerrarDialogo());
    }
}
