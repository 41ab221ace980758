/*
 * Fetches the TipoCodigoPs catalogue from TipoCodigoPs/tiposCodigoPs and returns it as a list
 * labelled "Tipos". The exoneration and tax type services use the same label, so the label alone
 * does not tell which catalogue a payload holds.
 */
package solridor.service;

import solridor.model.TipoCodigoPsDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoCodigoPsService {

    public Respuesta getTiposCodigoPs() {
        try {
            Request request = new Request("TipoCodigoPs/tiposCodigoPs");
            request.get();
            // A 404 gives the no-connection text; other error statuses pass the server's body
            // through as the message.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<TipoCodigoPsDto> tipos = request.readEntity(new GenericType<List<TipoCodigoPsDto>>() {});
            return new Respuesta(true, "", "", "Tipos", tipos);
        } catch (Exception ex) {
            Logger.getLogger(TipoCodigoPsService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de código", ex);
            return new Respuesta(false, "Error obteniendo los tipos de código.", "getTiposCodigoPs " + ex.getMessage());
        }
    }
}
