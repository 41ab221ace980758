/*
 * Client-side access to the server's Receptor routes: one client by emisor and identification,
 * clients of an emisor filtered by name, all clients of an emisor, and storing a client. Each
 * method sends one Request built from a route and, where needed, a path template filled from a
 * parameter map. It then returns a Respuesta holding either the decoded DTO or list, or a failure
 * message. Success labels differ: ESTADO.OK for the lookups by identification and by name, the
 * literal "Receptor" for the other two. Callers must therefore read each payload by the label its
 * method uses.
 */
package solridor.service;

import solridor.model.ReceptorDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ReceptorService {

    public Respuesta getReceptorIdentificacion(Integer idEmisor, String identificacion) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("identificacion", identificacion);
            // Both values go as path segments in this order, so emisor 5 and identification
            // 101110111 ask for Receptor/receptorIdentificacion/5/101110111.
            Request request = new Request("Receptor/receptorIdentificacion", "/{idEmisor}/{identificacion}", parametros);
            request.get();
            // Failures carry no payload: a 404 gives the fixed no-connection text, other statuses
            // give the server's body as the message.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ReceptorDto receptor = request.readEntity(ReceptorDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), receptor);
        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error obteniendo el cliente por identificación", ex);
            return new Respuesta(false, "Error obteniendo el cliente por identificación.", "getReceptorIdentificacion " + ex.getMessage());
        }
    }

    /**
     * The name travels last; an empty name lists every client of the emisor.
     */
    public Respuesta getReceptorEmisorYNombre(Integer idEmisor, String nombre) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("nombre", nombre);
            // The name is sent as the last path segment, after the emisor id.
            Request request = new Request("Receptor/receptoresEmisorNombre", "/{idEmisor}/{nombre}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // GenericType keeps the element type, so the body decodes as a list of ReceptorDto.
            List<ReceptorDto> receptores = request.readEntity(new GenericType<List<ReceptorDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), receptores);
        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error obteniendo los clientes", ex);
            return new Respuesta(false, "Error obteniendo los clientes.", "getReceptorEmisorYNombre " + ex.getMessage());
        }
    }

    public Respuesta getReceptorIdEmisor(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            Request request = new Request("Receptor/receptoresEmisor", "/{idEmisor}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ReceptorDto> receptores = request.readEntity(new GenericType<List<ReceptorDto>>() {});
            // Labelled "Receptor" rather than ESTADO.OK, unlike the name search above.
            return new Respuesta(true, "", "", "Receptor", receptores);
        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error obteniendo los clientes del emisor", ex);
            return new Respuesta(false, "Error obteniendo los clientes del emisor.", "getReceptorIdEmisor " + ex.getMessage());
        }
    }

    public Respuesta saveReceptor(ReceptorDto receptor) {
        try {
            Request request = new Request("Receptor/receptor");
            // The receptor goes as the POST body to a route with no path parameters.
            request.post(receptor);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The payload is the receptor as the server returned it, decoded into a new
            // ReceptorDto; the argument is left as passed.
            ReceptorDto receptorDto = request.readEntity(ReceptorDto.class);
            return new Respuesta(true, "", "", "Receptor", receptorDto);
        } catch (Exception ex) {
            // Any exception, including one raised while reading an error body, ends here and is
            // logged with its stack trace. It then becomes a failed Respuesta whose third field
            // names this method.
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error guardando el cliente", ex);
            return new Respuesta(false, "Error guardando el cliente.", "saveReceptor " + ex.getMessage());
        }
    }
}
