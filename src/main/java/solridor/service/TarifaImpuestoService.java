/*
 * Fetches every tax rate from TarifaImpuesto/tarifasImpuesto with a parameterless GET and returns
 * the decoded list as the payload beside the ESTADO.OK label.
 */
package solridor.service;

import solridor.model.TarifaImpuestoDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TarifaImpuestoService {

    public Respuesta getTarifasImpuesto() {
        try {
            Request request = new Request("TarifaImpuesto/tarifasImpuesto");
            request.get();
            // A 404 is reported as the fixed no-connection text and any other error status uses
            // the server's body. Exceptions, including one while reading that body, are logged and
            // returned as a generic failure.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<TarifaImpuestoDto> tarifas = request.readEntity(new GenericType<List<TarifaImpuestoDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), tarifas);
        } catch (Exception ex) {
            Logger.getLogger(TarifaImpuestoService.class.getName()).log(Level.SEVERE, "Error obteniendo las tarifas de impuesto", ex);
            return new Respuesta(false, "Error obteniendo las tarifas de impuesto.", "getTarifasImpuesto " + ex.getMessage());
        }
    }
}
