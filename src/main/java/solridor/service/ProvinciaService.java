/*
 * Fetches the full list of provinces from Provincia/provincias with a parameterless GET and wraps
 * it in a Respuesta. A 404 becomes the fixed no-connection text, any other error status passes the
 * server's body through, and exceptions are logged and returned as a failure.
 */
package solridor.service;

import solridor.model.ProvinciaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ProvinciaService {

    public Respuesta getProvincias() {
        try {
            Request request = new Request("Provincia/provincias");
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ProvinciaDto> provincias = request.readEntity(new GenericType<List<ProvinciaDto>>() {});
            // The payload label here is the literal "Provincias", not ESTADO.OK.
            return new Respuesta(true, "", "", "Provincias", provincias);
        } catch (Exception ex) {
            Logger.getLogger(ProvinciaService.class.getName()).log(Level.SEVERE, "Error obteniendo las provincias", ex);
            return new Respuesta(false, "Error obteniendo las provincias.", "getProvincias " + ex.getMessage());
        }
    }
}
