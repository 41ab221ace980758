/*
 * Looks up CABYS codes on an external public API and turns each result into a CabysTv made of
 * JavaFX string properties. Both public methods build the query through createRequest, send a GET,
 * pass error statuses to buildErrorResponse and caught exceptions to handleException, and map each
 * CabysDto with mapToCabysTv. Results and failures both come back as a Respuesta instead of a
 * thrown exception.
 */
package solridor.service;

import solridor.model.CabysDto;
import solridor.model.CabysQueryDto;
import solridor.model.CabysTv;
import solridor.util.ESTADO;
import solridor.util.ExternalRequest;
import solridor.util.Respuesta;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;

import javax.ws.rs.core.GenericType;

public class CabysService {

    private static final Logger LOGGER = Logger.getLogger(CabysService.class.getName());
    /**
     * Both public methods query this single endpoint. Only the query parameter differs, and that
     * parameter decides the shape of the JSON that comes back.
     */
    private static final String URL_BASE = "https://api.hacienda.go.cr/fe/cabys";

    /**
     * Obtiene el código CABYS desde la API pública usando un código exacto.
     * 
     * @param codigo Código CABYS exacto a consultar
     * @return Respuesta con el primer CABYS encontrado (o null si no hay) o error
     */
    public Respuesta getCabysByCodigoExternal(String codigo) {
        try {
            // The code is sent exactly as given, without trimming, under the codigo parameter.
            // Unlike getCabysQuery, this method always reads the reply as a plain list.
            ExternalRequest request = createRequest(Collections.singletonMap("codigo", codigo));
            request.get();
            
            if (request.isError()) {
                return buildErrorResponse(request);
            }
            
            List<CabysDto> response = request.readEntity(new GenericType<List<CabysDto>>() {});
            // Only the first element is mapped. An empty list still yields a successful Respuesta
            // whose payload is null, so callers must read null as not found rather than as an
            // error.
            CabysTv cabys = response.stream().findFirst()
                    .map(this::mapToCabysTv)
                    .orElse(null);
            
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cabys);
        } catch (Exception ex) {
            return handleException("getCabysByCodigoExternal", ex);
        }
    }

    /**
     * Obtiene los códigos CABYS desde la API pública usando: código exacto o descripción parcial (q).
     *
     * @param codigo Código CABYS exacto a consultar
     * @param descripcion Texto que define la descripción del producto
     * @return Respuesta con lista de CABYS o error
     */
    public Respuesta getCabysQuery(String codigo, String descripcion) {
        try {
            Map<String, Object> params = new HashMap<>();
            boolean isByCode = false;

            // A non-blank code wins over the description: with codigo " 123 " and any descripcion,
            // only codigo=123 is sent. When both are blank the map stays empty and the reply is
            // read through the CabysQueryDto branch.
            if (codigo != null && !codigo.trim().isEmpty()) {
                isByCode = true;
                params.put("codigo", codigo.trim());
            } else if (descripcion != null && !descripcion.trim().isEmpty()) {
                params.put("q", descripcion.trim());
            }
            ExternalRequest request = createRequest(params);
            request.get();
            
            if (request.isError()) {
                return buildErrorResponse(request);
            }
            
            List<CabysTv> cabysList;
            // A lookup by code returns a bare JSON list, while a text search returns an object
            // that wraps the list, so isByCode must match the parameter actually sent.
            if (isByCode) {
                List<CabysDto> response = request.readEntity(new GenericType<List<CabysDto>>() {});
                cabysList = response.stream().map(this::mapToCabysTv).collect(Collectors.toList());
            } else {
                CabysQueryDto response = request.readEntity(CabysQueryDto.class);
                cabysList = response.getCabys().stream().map(this::mapToCabysTv).collect(Collectors.toList());
            }

            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cabysList);
        } catch (Exception ex) {
            return handleException("getCabysQuery", ex);
        }
    }
    
    private ExternalRequest createRequest(Map<String, Object> queryParams) {
        ExternalRequest request = new ExternalRequest();
        request.setTarget(URL_BASE, "");
        request.addQueryParams(queryParams);
        return request;
    }

    private Respuesta buildErrorResponse(ExternalRequest request) {
        // A 404 maps to a fixed connection message, and any other error status returns the
        // response body text as the message.
        String errorMsg = (request.getStatus() == 404)
                ? "No se pudo establecer conexión con el servidor."
                : request.readEntity(String.class);
        return new Respuesta(false, errorMsg, "");
    }

    private Respuesta handleException(String context, Exception ex) {
        LOGGER.log(Level.SEVERE, "Error en " + context, ex);
        // The second argument is the same fixed message for both callers. The caller's name and
        // the exception text go in the third.
        return new Respuesta(false, "Error obteniendo los códigos Cabys.", 
                context + " " + ex.getMessage());
    }

    private CabysTv mapToCabysTv(CabysDto dto) {
        CabysTv tv = new CabysTv();
        tv.codigo = new SimpleStringProperty(dto.getCodigo());
        tv.descripcion = new SimpleStringProperty(dto.getDescripcion());
        // A null impuesto becomes an empty string, so all three properties are set and hold text.
        // Otherwise the value's toString text is used.
        tv.impuesto = new SimpleStringProperty(dto.getImpuesto() != null ? 
                dto.getImpuesto().toString() : "");
        return tv;
    }
}
