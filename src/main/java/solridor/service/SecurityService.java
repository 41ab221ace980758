/*
 * Logs a user in by posting the user name and password to Seguridad/ingresar. On success the
 * reply, decoded as UsuarioDto, is the payload under the label "UsuarioDto". Failures follow the
 * shared rule: a 404 is reported as no connection, and any other error status uses the server's
 * body.
 */
package solridor.service;

import solridor.model.UsuarioDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityService {

    public Respuesta ingresar(String usuario, String contrasena) {
        try {
            // A fresh DTO holding only the two credentials is sent, so no other user field reaches
            // the server from here.
            UsuarioDto credenciales = new UsuarioDto();
            credenciales.setUsuario(usuario);
            credenciales.setContrasena(contrasena);
            Request request = new Request("Seguridad/ingresar");
            request.post(credenciales);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            UsuarioDto usuarioDto = request.readEntity(UsuarioDto.class);
            return new Respuesta(true, "", "", "UsuarioDto", usuarioDto);
        } catch (Exception ex) {
            Logger.getLogger(SecurityService.class.getName()).log(Level.SEVERE, "Error ingresando al sistema", ex);
            return new Respuesta(false, "Error ingresando al sistema.", "ingresar " + ex.getMessage());
        }
    }
}
