/*
 * Loads the general settings for one application and environment pair from the server and returns
 * them as a ParametrosGeneralesDto inside a Respuesta; error statuses and exceptions give a failed
 * Respuesta.
 */
package solridor.service;

import solridor.model.ParametrosGeneralesDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParametroService {

    public Respuesta getParametrosApp(String aplicacion, String ambiente) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("aplicacion", aplicacion);
            parametros.put("ambiente", ambiente);
            // Both values become path segments, application first, then environment.
            Request request = new Request("Parametro/parametrosApp", "/{aplicacion}/{ambiente}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // A single settings object is decoded and returned under the "ParametrosGenerales"
            // name rather than ESTADO.OK.
            ParametrosGeneralesDto parametrosGenerales = request.readEntity(ParametrosGeneralesDto.class);
            return new Respuesta(true, "", "", "ParametrosGenerales", parametrosGenerales);
        } catch (Exception ex) {
            Logger.getLogger(ParametroService.class.getName()).log(Level.SEVERE, "Error obteniendo los parámetros de la aplicación", ex);
            // Exceptions from the call or from decoding are logged and returned, never thrown to
            // the caller.
            return new Respuesta(false, "Error obteniendo los parámetros de la aplicación.", "getParametrosApp " + ex.getMessage());
        }
    }
}
