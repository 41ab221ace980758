/*
 * Fetches the exoneration types from TipoExoneracion/tiposExoneracion and returns them as a list
 * of TipoExoneracionDto under the label "Tipos".
 */
package solridor.service;

import solridor.model.TipoExoneracionDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoExoneracionService {

    public Respuesta getTiposExoneracion() {
        try {
            Request request = new Request("TipoExoneracion/tiposExoneracion");
            request.get();
            // A 404 gives the fixed no-connection text and other statuses the server's body.
            // Exceptions, including one while reading that body, are logged and returned as a
            // generic failure.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<TipoExoneracionDto> tipos = request.readEntity(new GenericType<List<TipoExoneracionDto>>() {});
            return new Respuesta(true, "", "", "Tipos", tipos);
        } catch (Exception ex) {
            Logger.getLogger(TipoExoneracionService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de exoneración", ex);
            return new Respuesta(false, "Error obteniendo los tipos de exoneración.", "getTiposExoneracion " + ex.getMessage());
        }
    }
}
