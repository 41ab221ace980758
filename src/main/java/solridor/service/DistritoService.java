/*
 * Fetches the districts of one canton, identified by province and canton codes passed as strings,
 * and returns them in a Respuesta; error statuses from the server and thrown exceptions both
 * become a failed Respuesta.
 */
package solridor.service;

import solridor.model.VDistritoDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class DistritoService {

    public Respuesta getDistritos(String codigoProvincia, String codigoCanton) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigoProvincia", codigoProvincia);
            parametros.put("codigoCanton", codigoCanton);
            // The province code comes before the canton code in the path, so swapping the two
            // values would query a different pair without any local error.
            Request request = new Request("Distrito/distritos", "/{codigoProvincia}/{codigoCanton}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Decoded through GenericType so the list keeps its VDistritoDto element type.
            List<VDistritoDto> distritos = request.readEntity(new GenericType<List<VDistritoDto>>() {});
            return new Respuesta(true, "", "", "Distritos", distritos);
        } catch (Exception ex) {
            Logger.getLogger(DistritoService.class.getName()).log(Level.SEVERE, "Error obteniendo los distritos", ex);
            return new Respuesta(false, "Error obteniendo los distritos.", "getDistritos " + ex.getMessage());
        }
    }
}
