package solridor.service;

import solridor.model.UsuarioMenuDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class UsuarioService {

    public Respuesta getMenusUsuario(Integer idUsuario) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idUsuario", idUsuario);
            Request request = new Request("Usuario/menusUsuario", "/{idUsuario}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<UsuarioMenuDto> menus = request.readEntity(new GenericType<List<UsuarioMenuDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), menus);
        } catch (Exception ex) {
            Logger.getLogger(UsuarioService.class.getName()).log(Level.SEVERE, "Error obteniendo los menús del usuario", ex);
            return new Respuesta(false, "Error obteniendo los menús del usuario.", "getMenusUsuario " + ex.getMessage());
        }
    }
}
