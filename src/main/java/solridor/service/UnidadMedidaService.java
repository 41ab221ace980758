/*
 * Fetches the units of measure for one tipo from UnidadMedida/unidadesMedida, sending the tipo as
 * the only path segment. It returns them as a list of UnidadMedidaDto labelled "Unidades".
 */
package solridor.service;

import solridor.model.UnidadMedidaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class UnidadMedidaService {

    public Respuesta getUnidadesMedida(String tipo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("tipo", tipo);
            // The tipo goes into the path exactly as passed; this method does not check it first.
            Request request = new Request("UnidadMedida/unidadesMedida", "/{tipo}", parametros);
            request.get();
            // A 404 gives the fixed no-connection text and other statuses the server's body.
            // Exceptions are logged and returned as a generic failure naming this method.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<UnidadMedidaDto> unidades = request.readEntity(new GenericType<List<UnidadMedidaDto>>() {});
            return new Respuesta(true, "", "", "Unidades", unidades);
        } catch (Exception ex) {
            Logger.getLogger(UnidadMedidaService.class.getName()).log(Level.SEVERE, "Error obteniendo las unidades de medida", ex);
            return new Respuesta(false, "Error obteniendo las unidades de medida.", "getUnidadesMedida " + ex.getMessage());
        }
    }
}
