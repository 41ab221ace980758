/*
 * Fetches the identification types from TipoIdentificacion/tipoIdentificaciones and returns them
 * as a list of IdentificacionDto under the label "Identificaciones".
 */
package solridor.service;

import solridor.model.IdentificacionDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoIdentificacionService {

    public Respuesta getTipoIdentificaciones() {
        try {
            Request request = new Request("TipoIdentificacion/tipoIdentificaciones");
            request.get();
            // A 404 gives the fixed no-connection text and other error statuses the server's body.
            // Exceptions, including one while reading that body, are logged with their stack trace
            // and returned as a generic failure.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<IdentificacionDto> identificaciones = request.readEntity(new GenericType<List<IdentificacionDto>>() {});
            return new Respuesta(true, "", "", "Identificaciones", identificaciones);
        } catch (Exception ex) {
            Logger.getLogger(TipoIdentificacionService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de identificación", ex);
            return new Respuesta(false, "Error obteniendo los tipos de identificación.", "getTipoIdentificaciones " + ex.getMessage());
        }
    }
}
