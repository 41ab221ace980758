package solridor.service;

import solridor.model.UsuarioDto;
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

    public Respuesta getUsuariosEmpresa(Integer idEmpresa) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmpresa", idEmpresa);
            Request request = new Request("Usuario/usuariosEmpresa", "/{idEmpresa}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<UsuarioDto> usuarios = request.readEntity(new GenericType<List<UsuarioDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), usuarios);
        } catch (Exception ex) {
            Logger.getLogger(UsuarioService.class.getName()).log(Level.SEVERE, "Error obteniendo los usuarios de la empresa", ex);
            return new Respuesta(false, "Error obteniendo los usuarios de la empresa.", "getUsuariosEmpresa " + ex.getMessage());
        }
    }

    public Respuesta saveUsuario(UsuarioDto usuario) {
        try {
            Request request = new Request("Usuario/usuario");
            request.post(usuario);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            UsuarioDto usuarioDto = request.readEntity(UsuarioDto.class);
            return new Respuesta(true, "", "", "Usuario", usuarioDto);
        } catch (Exception ex) {
            Logger.getLogger(UsuarioService.class.getName()).log(Level.SEVERE, "Error guardando el usuario", ex);
            return new Respuesta(false, "Error guardando el usuario.", "saveUsuario " + ex.getMessage());
        }
    }

    /**
     * Replaces the user's menus with the given ones.
     */
    public Respuesta saveMenusUsuario(Integer idUsuario, List<UsuarioMenuDto> menus) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idUsuario", idUsuario);
            Request request = new Request("Usuario/guardarMenus", "/{idUsuario}", parametros);
            request.post(menus);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<UsuarioMenuDto> guardados = request.readEntity(new GenericType<List<UsuarioMenuDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), guardados);
        } catch (Exception ex) {
            Logger.getLogger(UsuarioService.class.getName()).log(Level.SEVERE, "Error guardando los menús del usuario", ex);
            return new Respuesta(false, "Error guardando los menús del usuario.", "saveMenusUsuario " + ex.getMessage());
        }
    }

    /**
     * The user's id, current password (contrasena) and new one (contrasenaNueva); the server
     * checks the current one.
     */
    public Respuesta cambiarContrasena(UsuarioDto usuario) {
        try {
            Request request = new Request("Usuario/cambiarContrasena");
            request.post(usuario);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(UsuarioService.class.getName()).log(Level.SEVERE, "Error cambiando la contraseña", ex);
            return new Respuesta(false, "Error cambiando la contraseña.", "cambiarContrasena " + ex.getMessage());
        }
    }
}
