/*
 * Fetches the barrios of one district from the server by its three parent codes, using the same
 * GET, error mapping and typed read as the other services. It holds no state.
 */
package solridor.service;

import solridor.model.VBarrioDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class BarrioService {

    public Respuesta getBarrios(String codigoProvincia, String codigoCanton, String codigoDistrito) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigoProvincia", codigoProvincia);
            parametros.put("codigoCanton", codigoCanton);
            parametros.put("codigoDistrito", codigoDistrito);
            // Each code fills its own placeholder, in province, canton, district order.
            Request request = new Request("Barrio/barrios", "/{codigoProvincia}/{codigoCanton}/{codigoDistrito}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<VBarrioDto> barrios = request.readEntity(new GenericType<List<VBarrioDto>>() {});
            // On success, the list is returned with the text "Barrios" as the fourth argument.
            return new Respuesta(true, "", "", "Barrios", barrios);
        } catch (Exception ex) {
            // Any failure inside the try is logged and returned as a failed Respuesta tagged with
            // the method name and exception message.
            Logger.getLogger(BarrioService.class.getName()).log(Level.SEVERE, "Error obteniendo los barrios", ex);
            return new Respuesta(false, "Error obteniendo los barrios.", "getBarrios " + ex.getMessage());
        }
    }
}
