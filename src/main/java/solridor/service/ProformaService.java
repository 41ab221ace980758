/*
 * Wraps the server's Proforma routes for the client: listing by branch, date range and client
 * text, storing, fetching by id, removal and resending by mail. Every method follows one pattern.
 * It builds a Request from a route and, when there are parameters, a path template whose
 * placeholders are named by the keys of a parameter map, sends it, and turns the outcome into a
 * Respuesta. The class has no fields, so each call builds and sends its own Request and nothing
 * carries over between calls.
 */
package solridor.service;

import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteResumenDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ProformaService {

    /**
     * The client text travels last; an empty one lists every proforma of the branch in the range.
     */
    public Respuesta getComprobanteFiltro(Integer idSucursal, String fechaIni, String fechaFin, String cliente) {
        // Nothing escapes this method: any exception from building, sending or reading the request
        // is caught below and returned as a failed Respuesta.
        try {
            // Keys are the placeholder names of the template below, one per path segment.
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);
            parametros.put("cliente", cliente);
            // With four segments, branch 3 searching for client "ana" asks for
            // Proforma/proformasFiltro/3/<fechaIni>/<fechaFin>/ana, the dates going in exactly as
            // passed.
            Request request = new Request("Proforma/proformasFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{cliente}", parametros);
            request.get();
            if (request.isError()) {
                // A 404 status is reported as the fixed no-connection text, and any other error
                // status uses the server's body as the message, with an empty internal detail; if
                // reading that body throws, the catch below turns it into the generic failure
                // instead.
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The anonymous GenericType subclass keeps the List element type at run time, so the
            // body is read as a list of ComprobanteResumenDto.
            List<ComprobanteResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {});
            // On success the list is the payload beside the ESTADO.OK label, with both messages
            // empty.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            // The stack trace goes only to the log; the caller sees the short message and, in the
            // third field, the method name followed by the exception's message.
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error obteniendo las proformas", ex);
            return new Respuesta(false, "Error obteniendo las proformas.", "getComprobanteFiltro " + ex.getMessage());
        }
    }

    /**
     * Stores a new proforma; the payload is the stored one (with its id).
     */
    public Respuesta saveProforma(ComprobanteProformaDto proforma) {
        try {
            // With no template or parameters the route is used as is, and the proforma goes as the
            // POST body.
            Request request = new Request("Proforma/proforma");
            request.post(proforma);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The reply is decoded into a new ComprobanteProformaDto; this method does not write
            // the id back into the argument, so callers must take the payload to learn it.
            ComprobanteProformaDto guardada = request.readEntity(ComprobanteProformaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), guardada);
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error guardando la proforma", ex);
            return new Respuesta(false, "Error guardando la proforma.", "saveProforma " + ex.getMessage());
        }
    }

    public Respuesta getProformaId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            // Id 7 asks for Proforma/proformaId/7.
            Request request = new Request("Proforma/proformaId", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ComprobanteProformaDto proforma = request.readEntity(ComprobanteProformaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), proforma);
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error obteniendo la proforma", ex);
            return new Respuesta(false, "Error obteniendo la proforma.", "getProformaId " + ex.getMessage());
        }
    }

    /**
     * Request offers only GET and POST, so the removal is a GET on its own route.
     */
    public Respuesta removeProformaId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            Request request = new Request("Proforma/eliminarProforma", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The reply body is never read; success carries an empty string as payload, so callers
            // only learn that the call was accepted.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error eliminando la proforma", ex);
            return new Respuesta(false, "Error eliminando la proforma.", "removeProformaId " + ex.getMessage());
        }
    }

    /**
     * The id and the destination both travel as path segments. The payload is the server's text
     * reply.
     */
    public Respuesta getEnviarCorreoComp(Integer idProforma, String destino) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idProforma", idProforma);
            parametros.put("destino", destino);
            Request request = new Request("Proforma/reenvioproformacorreo", "/{idProforma}/{destino}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Here the payload is a String read from the body, not a DTO as in the other methods
            // of this class.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), request.readEntity(String.class));
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error enviando la proforma por correo", ex);
            return new Respuesta(false, "Error enviando la proforma por correo.", "getEnviarCorreoComp " + ex.getMessage());
        }
    }
}
