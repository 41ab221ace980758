/*
 * Asks the server for the cantons of one province and hands them back inside a Respuesta, so
 * callers never see an exception: an error status becomes a failed Respuesta carrying the server's
 * text, and anything thrown is logged and turned into a failed Respuesta too.
 */
package solridor.service;

import solridor.model.CantonDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class CantonService {

    public Respuesta getCantonIdProvincia(Integer idProvincia) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idProvincia", idProvincia);
            Request request = new Request("Canton/cantonesProvincia", "/{idProvincia}", parametros);
            request.get();
            if (request.isError()) {
                // A 404 gets a fixed connection message instead of the body, while any other error
                // status passes the server's own body text on as the message.
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<CantonDto> cantones = request.readEntity(new GenericType<List<CantonDto>>() {});
            return new Respuesta(true, "", "", "Cantones", cantones);
        } catch (Exception ex) {
            Logger.getLogger(CantonService.class.getName()).log(Level.SEVERE, "Error obteniendo los cantones", ex);
            return new Respuesta(false, "Error obteniendo los cantones.", "getCantonIdProvincia " + ex.getMessage());
        }
    }
}
