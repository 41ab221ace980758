/*
 * Fetches economic activities from the server: one by code, lists by code or by description, or
 * all of them. Each method puts its path values in a map, builds a Request from a resource path
 * and template, and sends a GET. On an error status it returns a failed Respuesta: a fixed
 * connection message for 404, otherwise the response body. On success it reads the typed body into
 * a successful Respuesta with ESTADO.OK.VALUE(). Exceptions thrown inside are logged at SEVERE and
 * returned as a failed Respuesta; the class holds no state.
 */
package solridor.service;

import solridor.model.ActividadDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ActividadService {

    /**
     * Reads a single ActividadDto, unlike getByCodigo, which reads a list from a different
     * resource under the same path value.
     */
    public Respuesta getByActividad(String codigo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigo", codigo);
            // The key codigo matches the {codigo} placeholder of the template.
            Request request = new Request("Actividad/actividad", "/{codigo}", parametros);
            request.get();
            if (request.isError()) {
                // A 404 yields a fixed connection message instead of the body. Any other error
                // status passes the server's body text on as the message.
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Read only after the error check, so the body is decoded as a DTO only for a
            // successful status.
            ActividadDto actividad = request.readEntity(ActividadDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), actividad);
        } catch (Exception ex) {
            // Errors thrown by the request or by decoding end here, and the caller gets a failed
            // Respuesta rather than an exception.
            Logger.getLogger(ActividadService.class.getName()).log(Level.SEVERE, "Error obteniendo la actividad económica", ex);
            return new Respuesta(false, "Error obteniendo la actividad económica.", "getByActividad " + ex.getMessage());
        }
    }

    public Respuesta getByCodigo(String codigo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigo", codigo);
            Request request = new Request("Actividad/actividadesCodigo", "/{codigo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The anonymous GenericType subclass keeps the List<ActividadDto> type argument at
            // runtime. That lets the JSON array decode into ActividadDto elements rather than
            // untyped maps.
            List<ActividadDto> actividades = request.readEntity(new GenericType<List<ActividadDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), actividades);
        } catch (Exception ex) {
            Logger.getLogger(ActividadService.class.getName()).log(Level.SEVERE, "Error obteniendo las actividades económicas por código", ex);
            return new Respuesta(false, "Error obteniendo las actividades económicas por código.", "getByCodigo " + ex.getMessage());
        }
    }

    /**
     * Same steps as getByCodigo against another resource, with the description as the single path
     * value.
     */
    public Respuesta getByDescripcion(String descripcion) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("descripcion", descripcion);
            Request request = new Request("Actividad/actividadesDescripcion", "/{descripcion}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ActividadDto> actividades = request.readEntity(new GenericType<List<ActividadDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), actividades);
        } catch (Exception ex) {
            Logger.getLogger(ActividadService.class.getName()).log(Level.SEVERE, "Error obteniendo las actividades económicas por descripción", ex);
            return new Respuesta(false, "Error obteniendo las actividades económicas por descripción.", "getByDescripcion " + ex.getMessage());
        }
    }

    public Respuesta getAll() {
        try {
            // No path values here: the one-argument constructor targets the resource as it is.
            Request request = new Request("Actividad/actividades");
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ActividadDto> actividades = request.readEntity(new GenericType<List<ActividadDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), actividades);
        } catch (Exception ex) {
            Logger.getLogger(ActividadService.class.getName()).log(Level.SEVERE, "Error obteniendo las actividades económicas", ex);
            return new Respuesta(false, "Error obteniendo las actividades económicas.", "getAll " + ex.getMessage());
        }
    }
}
