/*
 * Fetches all currencies with a GET that takes no parameters and returns them in a Respuesta under
 * the "Moneda" name; server errors and exceptions yield a failed Respuesta instead.
 */
package solridor.service;

import solridor.model.MonedaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MonedaService {

    public Respuesta getMonedas() {
        try {
            Request request = new Request("Moneda/monedas");
            request.get();
            // On an error only a 404 is replaced by a fixed connection message; any other status
            // hands the server's body text to the caller.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<MonedaDto> monedas = request.readEntity(new GenericType<List<MonedaDto>>() {});
            return new Respuesta(true, "", "", "Moneda", monedas);
        } catch (Exception ex) {
            Logger.getLogger(MonedaService.class.getName()).log(Level.SEVERE, "Error obteniendo las monedas", ex);
            return new Respuesta(false, "Error obteniendo las monedas.", "getMonedas " + ex.getMessage());
        }
    }
}
