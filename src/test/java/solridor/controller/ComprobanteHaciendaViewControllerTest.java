package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solridor.Fx;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorStub;

class ComprobanteHaciendaViewControllerTest {

    private ServidorStub servidor;

    @BeforeEach
    void iniciar() throws Exception {
        servidor = Fx.iniciar();
        GlobalApp.idEmisor = 1;
    }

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
        servidor.datos.comprobantes.add(c);
    }

    @Test
    void listaLasFacturasDelEmisorFueraDelHiloDeJavaFx() throws Exception {
        emitido(1, 1, "01", "Ana");
        emitido(2, 1, "04", "Beto");
        emitido(3, 2, "01", "Carla");
        emitido(4, 1, "01", "Dora");
        FXMLLoader loader = Fx.abrir("ComprobanteHaciendaView");
        ComprobanteHaciendaViewController controller = loader.getController();
        controller.setInterno(true);
        controller.setTipoComprobante("01");
        // As the main window's background task does: not on the JavaFX thread.
        controller.cargarComprobantes();
        TableView<ComprobanteResumenDto> tabla = (TableView<ComprobanteResumenDto>) loader.getNamespace().get("tvComprobantes");
        List<String> clientes = Fx.enFx(() -> tabla.getItems().stream().map(ComprobanteResumenDto::getNombreReceptor).collect(Collectors.toList()));
        assertEquals(List.of("Ana", "Dora"), clientes);
        assertEquals("Facturas electrónicas", Fx.enFx(() -> ((Label) loader.getNamespace().get("lblTitulo")).getText()));
        assertEquals("11,300.00", Fx.enFx(() -> tabla.getColumns().get(4).getCellData(0)));
    }
}
