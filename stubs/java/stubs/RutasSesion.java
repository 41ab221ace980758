/*
 * Stand-in routes of the backend for the session: login and the application's parameters.
 */
package stubs;

import solridor.model.UsuarioDto;

import stubs.ServidorStub.ErrorStub;

public class RutasSesion {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("POST", "Seguridad/ingresar", p -> {
            UsuarioDto credenciales = p.cuerpo(UsuarioDto.class);
            UsuarioDto usuario = datos.usuarios.stream()
                    .filter(u -> u.getUsuario().equalsIgnoreCase(credenciales.getUsuario())
                            && u.getContrasena().equals(credenciales.getContrasena()))
                    .findFirst().orElseThrow(() -> new ErrorStub(401, "Usuario o contraseña incorrectos."));
            UsuarioDto respuesta = ServidorStub.copia(usuario, UsuarioDto.class);
            respuesta.setContrasena(null);
            respuesta.setEmpresa(datos.empresa(usuario.getEmpresa().getId()));
            respuesta.setEmisor(usuario.getEmisor() == null ? null : datos.emisor(usuario.getEmisor().getId()));
            respuesta.setSucursal(usuario.getSucursal() == null ? null : datos.sucursal(usuario.getSucursal().getId()));
            return respuesta;
        });
        servidor.ruta("GET", "Parametro/parametrosApp", p -> datos.parametros);
    }
}
