/*
 * Lists the branches of an emisor and stores a branch through the server's SucursalEmisor routes.
 * Each method sends one Request: a GET with the emisor id as a path segment, or a POST with the
 * DTO as body. On success the result is returned as a Respuesta labelled "SucursalEmisor". On
 * failure, a 404 gives the fixed no-connection text and other statuses give the server's body.
 * Exceptions are logged with their stack trace and returned with the method name in the third
 * field.
 */
package solridor.service;

import solridor.model.SucursalEmisorDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class SucursalEmisorService {

    public Respuesta getSucursalesEmi(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            Request request = new Request("SucursalEmisor/sucursalesEmisor", "/{idEmisor}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // GenericType keeps the element type, so the body decodes as a list of
            // SucursalEmisorDto.
            List<SucursalEmisorDto> sucursales = request.readEntity(new GenericType<List<SucursalEmisorDto>>() {});
            return new Respuesta(true, "", "", "SucursalEmisor", sucursales);
        } catch (Exception ex) {
            Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo las sucursales del emisor", ex);
            return new Respuesta(false, "Error obteniendo las sucursales del emisor.", "getSucursalesEmi " + ex.getMessage());
        }
    }

    public Respuesta saveSucursalEmisor(SucursalEmisorDto sucursal) {
        try {
            Request request = new Request("SucursalEmisor/sucursalEmisor");
            request.post(sucursal);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The payload is the branch as the server returned it, decoded into a new DTO; this
            // method does not update the argument.
            SucursalEmisorDto sucursalEmisorDto = request.readEntity(SucursalEmisorDto.class);
            return new Respuesta(true, "", "", "SucursalEmisor", sucursalEmisorDto);
        } catch (Exception ex) {
            Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardando la sucursal del emisor", ex);
            return new Respuesta(false, "Error guardando la sucursal del emisor.", "saveSucursalEmisor " + ex.getMessage());
        }
    }
}
