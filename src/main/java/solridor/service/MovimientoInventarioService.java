/*
 * Queries a branch's inventory movements by date range and type, and saves an inventory movement,
 * through the server. The query decodes rows as MovimientoInventarioTv while the save posts a
 * MovimientoInventarioDto, so the two methods work with different types. The save reads no reply
 * body. Both methods wrap results and failures in a Respuesta and log exceptions at SEVERE.
 */
package solridor.service;

import solridor.model.MovimientoInventarioDto;
import solridor.model.MovimientoInventarioTv;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MovimientoInventarioService {

    public Respuesta getMovimientoInventarioFiltro(Integer idSucursal, String fechaIni, String fechaFin, String tipo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);
            parametros.put("tipo", tipo);
            // Four values fill the path in the order branch, start date, end date, type,
            // regardless of the order they enter the map.
            Request request = new Request("MovimientoInventario/movimientosFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Rows are decoded as MovimientoInventarioTv, not as the Dto type used for saving.
            List<MovimientoInventarioTv> movimientos = request.readEntity(new GenericType<List<MovimientoInventarioTv>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), movimientos);
        } catch (Exception ex) {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos de inventario", ex);
            // The returned detail puts this method's name ahead of the exception message.
            return new Respuesta(false, "Error obteniendo los movimientos de inventario.", "getMovimientoInventarioFiltro " + ex.getMessage());
        }
    }

    public Respuesta saveMovimientoInventario(MovimientoInventarioDto movimiento) {
        try {
            Request request = new Request("MovimientoInventario/movimientoInventario");
            request.post(movimiento);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Success returns an empty string where a saved object would go, since the reply body
            // is never read.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de inventario", ex);
            return new Respuesta(false, "Error guardando el movimiento de inventario.", "saveMovimientoInventario " + ex.getMessage());
        }
    }
}
