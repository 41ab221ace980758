/*
 * Checks the electronic-documents list view against the stub server. Each test starts the stub
 * with Fx.iniciar and seeds its comprobantes list through emitido. It then loads the FXML off the
 * JavaFX thread, fills it, and shows and reads it through Fx.enFx. The test covers three things:
 * filtering by emitter and document type, formatting the total column, and opening the report of
 * the selected row both in a viewer window and as a PDF built by ComprobanteService.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;

import solridor.service.ComprobanteService;
import solridor.util.ESTADO;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class ComprobanteHaciendaViewControllerTest {

    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        // The list should hold only the session emitter's documents, so with idEmisor 1, Carla's
        // document of emitter 2 must never appear in the table.
        GlobalApp.idEmisor = 1;
    }

    /**
     * Adds an accepted document with one detail line to the stub's data. The key and consecutive
     * number are built from id and tipo: id 4 with tipo "01" gives the consecutive "00100001014".
     * The emission date is id days before now, so a lower id is a more recent document.
     */
    private void emitido(int id, int idEmisor, String tipo, String cliente) {
        ComprobanteElectronicoDto c = new ComprobanteElectronicoDto();
        c.setId(id);
        c.setClave("5060" + id);
        c.setConsecutivo("00100001" + tipo + id);
        c.setTipoCom(tipo);
        c.setEstado("Aceptado");
        c.setEmisor(new EmisorDto(idEmisor));
        ReceptorDto receptor = new ReceptorDto();
        receptor.setNombre(cliente);
        c.setReceptor(receptor);
        c.setFechaEmision(LocalDateTime.now().minusDays(id));
        c.setTotalComprobanteResumen(new BigDecimal("11300"));
        c.setCodigoMonedaResumen("CRC");
        DetalleComElectronicoDto linea = new DetalleComElectronicoDto();
        linea.setNumeroLinea(1);
        linea.setDetalle("Servicio");
        c.setListaDetalleComprobantes(List.of(linea));
        servidor.datos.comprobantes.add(c);
    }

    @Test
    void listaLasFacturasDelEmisorFueraDelHiloDeJavaFx() throws Exception {
        emitido(1, 1, "01", "Ana");
        emitido(2, 1, "04", "Beto");
        emitido(3, 2, "01", "Carla");
        emitido(4, 1, "01", "Dora");
        // Loaded and filled off the JavaFX thread, as the main window's background task does.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
        Parent vista = loader.load();
        ComprobanteHaciendaViewController controller = loader.getController();
        // Both setters are called before cargarComprobantes, so the load already knows the type to
        // keep. Of the four seeded documents, only Ana's and Dora's are emitter 1 with type "01".
        controller.setInterno(true);
        controller.setTipoComprobante("01");
        controller.cargarComprobantes();
        Fx.enFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(vista));
            stage.show();
            return null;
        });
        TableView<ComprobanteResumenDto> tabla = (TableView<ComprobanteResumenDto>) loader.getNamespace().get("tvComprobantes");
        List<String> clientes = Fx.enFx(() -> tabla.getItems().stream().map(ComprobanteResumenDto::getNombreReceptor).collect(Collectors.toList()));
        // Ana's document is 1 day old and Dora's is 4 days old, and the expected row order is Ana
        // first, then Dora.
        assertEquals(List.of("Ana", "Dora"), clientes);
        assertEquals("Facturas electrónicas", Fx.enFx(() -> ((Label) loader.getNamespace().get("lblTitulo")).getText()));
        // Column 4 holds the summary total: 11300 becomes "11,300.00", with a thousands separator
        // and two decimals.
        assertEquals("11,300.00", Fx.enFx(() -> tabla.getColumns().get(4).getCellData(0)));

        // The report of the selected one opens in a viewer window; its PDF is made from the same report.
        Fx.enFx(() -> {
            // Row 1 is Dora's document, id 4, consecutive "00100001014". That is why the viewer
            // title must end with that text and why the PDF is requested for id 4.
            tabla.getSelectionModel().select(1);
            ((Button) loader.getNamespace().get("btnReporte")).fire();
            return null;
        });
        // The report window is found by the node id visorReporte inside it, so the check waits
        // until that window is actually showing.
        Stage visor = Fx.esperarVentana("#visorReporte");
        assertTrue(Fx.enFx(visor::getTitle).endsWith("00100001014"));
        Respuesta pdf = new ComprobanteService().getComprobantePDF(4);
        // Taking the result under the OK state's key gives the filled JasperPrint, and exporting
        // it must produce bytes that begin with the PDF signature "%PDF".
        byte[] bytes = JasperExportManager.exportReportToPdf((JasperPrint) pdf.getResultado(ESTADO.OK.VALUE()));
        assertEquals("%PDF", new String(bytes, 0, 4));
    }
}
