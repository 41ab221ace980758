/*
 * Fetches the full list of exemption institutions with a single GET that takes no parameters and
 * returns it in a Respuesta tagged ESTADO.OK; server errors and exceptions produce a failed
 * Respuesta.
 */
package solridor.service;

import solridor.model.InstitucionExoneracionDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class InstitucionesExoneracionService {

    public Respuesta getInstituciones() {
        try {
            // Uses the one-argument Request constructor because this route takes no path values.
            Request request = new Request("InstitucionExoneracion/instituciones");
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The GenericType subclass keeps the element type, so each item is decoded as an
            // InstitucionExoneracionDto.
            List<InstitucionExoneracionDto> instituciones = request.readEntity(new GenericType<List<InstitucionExoneracionDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), instituciones);
        } catch (Exception ex) {
            Logger.getLogger(InstitucionesExoneracionService.class.getName()).log(Level.SEVERE, "Error obteniendo las instituciones de exoneración", ex);
            return new Respuesta(false, "Error obteniendo las instituciones de exoneración.", "getInstituciones " + ex.getMessage());
        }
    }
}
