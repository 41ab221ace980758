/*
 * Lists the credit movements of one client with one issuer and records new ones through the
 * server. Listing fills an {idEmisor}/{idCliente} template and decodes a list. Saving posts the
 * movement and does not read the reply body, so callers learn only whether it succeeded. Every
 * path returns a Respuesta, and exceptions are logged rather than thrown.
 */
package solridor.service;

import solridor.model.MovimientoCreditoDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MovimientoCreditoService {

    public Respuesta getMovimientos(Integer idEmisor, Integer idCliente) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idCliente", idCliente);
            // The issuer comes first and the client second in the path, matching the template
            // order, not the order the map was filled.
            Request request = new Request("MovimientoCredito/movimientos", "/{idEmisor}/{idCliente}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<MovimientoCreditoDto> movimientos = request.readEntity(new GenericType<List<MovimientoCreditoDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), movimientos);
        } catch (Exception ex) {
            Logger.getLogger(MovimientoCreditoService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos de crédito", ex);
            return new Respuesta(false, "Error obteniendo los movimientos de crédito.", "getMovimientos " + ex.getMessage());
        }
    }

    public Respuesta save(MovimientoCreditoDto movimiento) {
        try {
            Request request = new Request("MovimientoCredito/movimientoCredito");
            request.post(movimiento);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The reply body is not decoded, and the Respuesta carries an empty string where other
            // methods carry the saved object, so a caller that needs the stored movement has to
            // reload it, for example with getMovimientos.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(MovimientoCreditoService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de crédito", ex);
            return new Respuesta(false, "Error guardando el movimiento de crédito.", "save " + ex.getMessage());
        }
    }
}
