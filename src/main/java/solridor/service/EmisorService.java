/*
 * Handles the issuers of a company through the server: it lists them by company, saves an issuer
 * and saves the issuer's economic activities. The two save methods post the same EmisorDto to
 * different routes, and both decode the reply as an EmisorDto returned under the "Emisor" name.
 * Every outcome, including thrown exceptions, is returned as a Respuesta.
 */
package solridor.service;

import solridor.model.EmisorDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class EmisorService {

    public Respuesta getEmisorIdEmpresa(Integer idEmpresa) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmpresa", idEmpresa);
            // The reply is read as a list, so callers get a List<EmisorDto> even for a company
            // with a single issuer.
            Request request = new Request("Emisor/emisoresEmpresa", "/{idEmpresa}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<EmisorDto> emisores = request.readEntity(new GenericType<List<EmisorDto>>() {});
            return new Respuesta(true, "", "", "Emisores", emisores);
        } catch (Exception ex) {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los emisores de la empresa", ex);
            return new Respuesta(false, "Error obteniendo los emisores de la empresa.", "getEmisorIdEmpresa " + ex.getMessage());
        }
    }

    public Respuesta saveEmisor(EmisorDto emisor) {
        try {
            Request request = new Request("Emisor/emisor");
            // The full issuer is sent as the POST body, and the EmisorDto handed back is decoded
            // from the reply, not the object that was passed in.
            request.post(emisor);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            EmisorDto emisorDto = request.readEntity(EmisorDto.class);
            return new Respuesta(true, "", "", "Emisor", emisorDto);
        } catch (Exception ex) {
            // Exceptions, including failures while decoding the reply, are logged and returned as
            // a failed Respuesta instead of propagating.
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error guardando el emisor", ex);
            return new Respuesta(false, "Error guardando el emisor.", "saveEmisor " + ex.getMessage());
        }
    }

    public Respuesta saveEmisorActividades(EmisorDto emisor) {
        try {
            // Posts the whole EmisorDto to the activities route; the client sends the same type as
            // saveEmisor, so what gets stored from it is decided by the server.
            Request request = new Request("Emisor/actividades");
            request.post(emisor);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            EmisorDto emisorDto = request.readEntity(EmisorDto.class);
            return new Respuesta(true, "", "", "Emisor", emisorDto);
        } catch (Exception ex) {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error guardando las actividades económicas del emisor", ex);
            return new Respuesta(false, "Error guardando las actividades económicas del emisor.", "saveEmisorActividades " + ex.getMessage());
        }
    }
}
