/*
 * Reads the billing cycles of one issuer from the server: either the one cycle the server reports
 * as active, or all of them. Both methods fill an {idEmisor} path template from a parameter map,
 * run a GET and wrap the outcome in a Respuesta tagged with ESTADO.OK on success. Error statuses
 * and thrown exceptions both end in a failed Respuesta rather than propagating to the caller.
 */
package solridor.service;

import solridor.model.CicloFacturacionDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class CicloFacturacionService {

    public Respuesta getCicloFacturacionActivo(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            // The map key is spelled exactly like the {idEmisor} placeholder it is meant to fill.
            Request request = new Request("CicloFacturacion/cicloActivo", "/{idEmisor}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The body is decoded as a single CicloFacturacionDto, not a list, because this route
            // answers with one cycle.
            CicloFacturacionDto ciclo = request.readEntity(CicloFacturacionDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), ciclo);
        } catch (Exception ex) {
            Logger.getLogger(CicloFacturacionService.class.getName()).log(Level.SEVERE, "Error obteniendo el ciclo de facturación activo", ex);
            return new Respuesta(false, "Error obteniendo el ciclo de facturación activo.", "getCicloFacturacionActivo " + ex.getMessage());
        }
    }

    public Respuesta getCiclosFacturacion(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            Request request = new Request("CicloFacturacion/ciclos", "/{idEmisor}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The anonymous GenericType subclass keeps the List element type, which a plain
            // List.class would lose to erasure, so each item of the body is decoded as a
            // CicloFacturacionDto.
            List<CicloFacturacionDto> ciclos = request.readEntity(new GenericType<List<CicloFacturacionDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), ciclos);
        } catch (Exception ex) {
            Logger.getLogger(CicloFacturacionService.class.getName()).log(Level.SEVERE, "Error obteniendo los ciclos de facturación", ex);
            return new Respuesta(false, "Error obteniendo los ciclos de facturación.", "getCiclosFacturacion " + ex.getMessage());
        }
    }
}
