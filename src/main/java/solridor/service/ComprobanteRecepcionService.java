/*
 * Wraps the backend's ComprobanteRecepcion endpoints: saving one received document, listing an
 * emitter's received documents, and listing expense summaries for a date range. Each method builds
 * a Request for one path, sends a POST or GET, and returns a Respuesta. On success the
 * deserialized body is the payload. An error status becomes a failed Respuesta with a fixed
 * connection message on 404 or the server's body text otherwise, and any exception is logged and
 * returned as a failed Respuesta carrying its message.
 */
package solridor.service;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ComprobanteRecepcionService {
    public Respuesta saveComprobanteRecepcion (ComprobanteRecepcionDto comprobante) {
        try {
            // The DTO is posted as the body. On success the payload is the ComprobanteRecepcionDto
            // read back from the response, not the argument that was passed in.
            Request request = new Request("ComprobanteRecepcion/comprobanteRecepcion");
            request.post(comprobante);
            if (request.isError()) {
                // A 404 yields a fixed connection message, and any other error status returns the
                // response body text. The other two methods repeat this branch.
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ComprobanteRecepcionDto comprobanteDto = request.readEntity(ComprobanteRecepcionDto.class);
            return new Respuesta(true, "", "",  ESTADO.OK.VALUE(), comprobanteDto );  
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante.", ex);
            return new Respuesta(false, "Error guardando el comprobante.", "ComprobanteRecepcionService "+ex.getMessage());
        }
    }
    public Respuesta getComprobantesRecepcionIdEmisor (Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            // idEmisor fills the {idEmisor} placeholder of the path template, so the map key must
            // match the placeholder name.
            Request request = new Request("ComprobanteRecepcion/comprobanteRecepcionIdEmisor", "/{idEmisor}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ComprobanteRecepcionDto> lista = request.readEntity(new GenericType<List<ComprobanteRecepcionDto>>() {} );
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), lista); 
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo la información de los comprobantes.", "getComprobanteRecepcionIdEmisor "+ex.getMessage());
        }
    }
    
        /**
         * The emitter id and both dates go into path segments as given, so the date strings must
         * be in a form the server accepts inside a URL segment.
         */
        public Respuesta getGastosEmisor (Integer idEmisor,String fechaIni,String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);
            Request request = new Request("ComprobanteRecepcion/gastos", "/{idEmisor}/{fechaIni}/{fechaFin}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The reply is read as ComprobanteRecepcionResumenDto summaries rather than full
            // ComprobanteRecepcionDto records.
            List<ComprobanteRecepcionResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteRecepcionResumenDto>>() {} );
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), lista); 
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo la información de los comprobantes.", "getComprobanteRecepcionIdEmisor "+ex.getMessage());
        }
    }
}
