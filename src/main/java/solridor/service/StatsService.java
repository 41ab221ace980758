/*
 * Fetches dashboard figures and a per-day sales report from the server's Stats routes, each as one
 * GET whose identifiers and dates travel as path segments. Both methods decode the body into their
 * DTO type and return it as the payload beside the ESTADO.OK label. They share the failure rule: a
 * 404 becomes the no-connection text, other error statuses pass the server's body through, and any
 * exception is logged and returned as a failed Respuesta.
 */
package solridor.service;

import solridor.model.DashboardDataDto;
import solridor.model.VentaDiaDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class StatsService {

    public Respuesta getDashboardData(Integer idEmisor, Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idSucursal", idSucursal);
            // Both ids go in the path with the emisor first, so emisor 2 and branch 4 ask for
            // Stats/dashboard/2/4.
            Request request = new Request("Stats/dashboard", "/{idEmisor}/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            DashboardDataDto datos = request.readEntity(DashboardDataDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), datos);
        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo los datos del dashboard", ex);
            return new Respuesta(false, "Error obteniendo los datos del dashboard.", "getDashboardData " + ex.getMessage());
        }
    }

    /**
     * The emitter's sales per day in the range (dates as yyyy-MM-dd), one row per day with sales.
     */
    public Respuesta getReporteVentas(Integer idEmisor, String fechaIni, String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);
            // The method neither formats nor checks the dates; they go in the path exactly as
            // passed, after the emisor id.
            Request request = new Request("Stats/reporteVentas", "/{idEmisor}/{fechaIni}/{fechaFin}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // GenericType keeps the element type, so the body decodes as a list of VentaDiaDto,
            // one per returned row.
            List<VentaDiaDto> ventas = request.readEntity(new GenericType<List<VentaDiaDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), ventas);
        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de ventas", ex);
            return new Respuesta(false, "Error obteniendo el reporte de ventas.", "getReporteVentas " + ex.getMessage());
        }
    }
}
