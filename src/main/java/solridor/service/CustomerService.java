/*
 * Looks up a taxpayer by identification number on an external public API and returns the result as
 * a Customer inside a Respuesta. The request is sent as a GET with one query parameter. A 404
 * becomes a fixed connection message, other error statuses return the body text, and exceptions
 * are logged and returned as a failed Respuesta.
 */
package solridor.service;

import solridor.model.Customer;
import solridor.util.ESTADO;
import solridor.util.ExternalRequest;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerService {
    /**
     * Package-private and non-final, so code in the same package can point an instance at another
     * base URL before calling getCustomer.
     */
    String urlBase = "https://api.hacienda.go.cr/fe/ae";
    
    public Respuesta getCustomer (String identificacion) {
        try {
            ExternalRequest externalRequest = new ExternalRequest();
            externalRequest.setTarget(urlBase, "");
            Map<String, Object> params = new HashMap<>();
            // The identification is sent as the identificacion query parameter exactly as given,
            // with no trimming or check for null or blank.
            params.put("identificacion", identificacion);
            externalRequest.addQueryParams(params);
            externalRequest.get();
            if (externalRequest.isError()) {
                return new Respuesta(false, externalRequest.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : externalRequest.readEntity(String.class), "");
            }
            // The body is read as a single Customer object, which becomes the success payload.
            Customer customer = externalRequest.readEntity(Customer.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), customer);
        } catch (Exception ex) {
            Logger.getLogger( CustomerService.class.getName()).log(Level.SEVERE, "Error obteniendo los códigos Cabys.", ex);
            return new Respuesta(false, "Error obteniendo los códigos Cabys.", "getCabysByCodigo "+ex.getMessage());
        }
    }
}
