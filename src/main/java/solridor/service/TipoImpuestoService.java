/*
 * Fetches the tax types from TipoImpuesto/tiposImpuesto and returns them as a list of
 * TipoImpuestoDto under the label "Tipos".
 */
package solridor.service;

import solridor.model.TipoImpuestoDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoImpuestoService {

    public Respuesta getTiposImpuesto() {
        try {
            Request request = new Request("TipoImpuesto/tiposImpuesto");
            request.get();
            // A 404 gives the fixed no-connection text and other statuses the server's body.
            // Exceptions, including one while reading that body, are logged and returned as a
            // generic failure.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<TipoImpuestoDto> tipos = request.readEntity(new GenericType<List<TipoImpuestoDto>>() {});
            return new Respuesta(true, "", "", "Tipos", tipos);
        } catch (Exception ex) {
            Logger.getLogger(TipoImpuestoService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de impuesto", ex);
            return new Respuesta(false, "Error obteniendo los tipos de impuesto.", "getTiposImpuesto " + ex.getMessage());
        }
    }
}
