/*
 * Fetches the full list of sale conditions with one parameterless GET and returns it in a
 * successful Respuesta. It returns a failed one with a fixed message on 404, the server's text on
 * other error statuses, or the exception message if the call throws.
 */
package solridor.service;

import solridor.model.CondicionVentaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class CondicionVentaService {
    
    public Respuesta getCondicionesVenta () {
        try {
            Request request = new Request("CondicionVenta/condicionesVenta");
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<CondicionVentaDto> condiciones = request.readEntity(new GenericType<List<CondicionVentaDto>>() {} );
            // The payload is labeled with the literal "Condiciones" rather than ESTADO.OK.VALUE().
            return new Respuesta(Boolean.TRUE, "", "", "Condiciones", condiciones); 
        } catch (Exception ex) {
            Logger.getLogger( CondicionVentaService.class.getName()).log(Level.SEVERE, "Error obteniendo las condiciones de venta", ex);
            return new Respuesta(false, "Error obteniendo la información de las condiciones de venta.", "getCondicionesVenta "+ex.getMessage());
        }
    }
}
