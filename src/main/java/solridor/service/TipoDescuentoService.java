/*
 * Fetches the discount types from TipoDescuento/tiposDescuento; the body decodes as a list of
 * CodigoDescuentoDto, which becomes the payload beside the ESTADO.OK label.
 */
package solridor.service;

import solridor.model.CodigoDescuentoDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoDescuentoService {

    public Respuesta getTiposDescuento() {
        try {
            Request request = new Request("TipoDescuento/tiposDescuento");
            request.get();
            // Errors follow the shared rule: a 404 gives the fixed no-connection text and other
            // statuses the server's body. Exceptions are logged and returned as a generic failure.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<CodigoDescuentoDto> descuentos = request.readEntity(new GenericType<List<CodigoDescuentoDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), descuentos);
        } catch (Exception ex) {
            Logger.getLogger(TipoDescuentoService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de descuento", ex);
            return new Respuesta(false, "Error obteniendo los tipos de descuento.", "getTiposDescuento " + ex.getMessage());
        }
    }
}
