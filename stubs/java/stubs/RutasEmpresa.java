/*
 * Stand-in routes of the backend for the company's settings: the company's data, its emitters
 * (with their activities and certificate), the activity catalogue, the branches of an emitter,
 * the users with their menus and the change of a password.
 */
package stubs;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.model.UsuarioMenuDto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

/**
 * Saves mutate the shared Datos in place, and a new id is one more than the largest id in the list
 * concerned. A new branch takes one id past the largest in both the company's and the emitters'
 * branch lists, and is added to both under that id. An emitter save stores a copy of what was
 * received and carries over from the stored emitter the fields the form does not own: inventory
 * module, certificate expiry and activities. A certificate upload opens the PKCS12 file with the
 * emitter's stored PIN, keeps the bytes under the emitter id as text and records the expiry. User
 * lists and saves answer copies with the password cleared, and a password change compares the
 * stored password with the one sent.
 */
public class RutasEmpresa {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("POST", "Empresa/empresa", p -> guardarEmpresa(datos, p.cuerpo(EmpresaDto.class)));
        servidor.ruta("POST", "Emisor/emisor", p -> guardarEmisor(datos, p.cuerpo(EmisorDto.class)));
        servidor.ruta("POST", "Emisor/actividades", p -> guardarActividades(datos, p.cuerpo(EmisorDto.class)));
        servidor.ruta("POST", "Parametro/subircertificado", p -> subirCertificado(datos, p.entero(0), p.bytes));

        servidor.ruta("GET", "Actividad/actividades", p -> actividades(datos, a -> true));
        servidor.ruta("GET", "Actividad/actividadesCodigo", p -> actividades(datos, a -> a.getCodigo().startsWith(p.params.get(0))));
        servidor.ruta("GET", "Actividad/actividadesDescripcion", p -> {
            String texto = p.params.isEmpty() ? "" : p.params.get(0).toLowerCase();
            return actividades(datos, a -> a.getActividad().toLowerCase().contains(texto)
                    || a.getDescripcion().toLowerCase().contains(texto));
        });
        servidor.ruta("GET", "Actividad/actividad", p -> datos.actividades.stream()
                .filter(a -> a.getCodigo().equals(p.params.get(0))).findFirst()
                .orElseThrow(() -> new ErrorStub(404, "La actividad económica no existe.")));

        servidor.ruta("POST", "SucursalEmisor/sucursalEmisor", p -> guardarSucursal(datos, p.cuerpo(SucursalEmisorDto.class)));

        servidor.ruta("GET", "Usuario/usuariosEmpresa", p -> datos.usuarios.stream()
                .filter(u -> u.getEmpresa().getId().equals(p.entero(0))).map(RutasEmpresa::sinContrasena)
                .collect(Collectors.toList()));
        servidor.ruta("POST", "Usuario/usuario", p -> guardarUsuario(datos, p.cuerpo(UsuarioDto.class)));
        servidor.ruta("POST", "Usuario/guardarMenus", p -> guardarMenus(datos, p.entero(0), p.cuerpo(UsuarioMenuDto[].class)));
        servidor.ruta("POST", "Usuario/cambiarContrasena", p -> {
            UsuarioDto cambio = p.cuerpo(UsuarioDto.class);
            UsuarioDto usuario = usuario(datos, cambio.getId());
            if (!usuario.getContrasena().equals(cambio.getContrasena())) {
                throw new ErrorStub(400, "La contraseña actual es incorrecta.");
            }
            if (cambio.getContrasenaNueva() == null || cambio.getContrasenaNueva().isEmpty()) {
                throw new ErrorStub(400, "La contraseña nueva no puede estar vacía.");
            }
            usuario.setContrasena(cambio.getContrasenaNueva());
            return "Contraseña actualizada.".getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The company's data and settings; its state and purchased plan stay as held. */
    static EmpresaDto guardarEmpresa(Datos datos, EmpresaDto recibida) {
        EmpresaDto empresa = datos.empresa(recibida.getId());
        if (empresa == null) {
            throw new ErrorStub(404, "La empresa no existe.");
        }
        empresa.setNombre(recibida.getNombre());
        empresa.setIdentificacion(recibida.getIdentificacion());
        empresa.setCorreo(recibida.getCorreo());
        empresa.setTelefono(recibida.getTelefono());
        empresa.setReqCaja(recibida.getReqCaja());
        empresa.setUsaColaboradores(recibida.getUsaColaboradores());
        empresa.setEsSimplificado(recibida.getEsSimplificado());
        return empresa;
    }

    /**
     * Creates or updates an emitter. What the form does not send (inventory settings) keeps its
     * value; the inventory module, the certificate's expiry and the activities are never taken
     * from here.
     */
    static EmisorDto guardarEmisor(Datos datos, EmisorDto recibido) {
        if (recibido.getEmpresa() == null || datos.empresa(recibido.getEmpresa().getId()) == null) {
            throw new ErrorStub(400, "El emisor debe pertenecer a una empresa.");
        }
        boolean repetido = datos.emisores.stream().anyMatch(e -> !e.getId().equals(recibido.getId())
                && e.getNumeroIdentificacion().equals(recibido.getNumeroIdentificacion()));
        if (repetido) {
            throw new ErrorStub(409, "Ya existe un emisor con la identificación " + recibido.getNumeroIdentificacion() + ".");
        }
        EmisorDto anterior = recibido.getId() == null ? null : datos.emisor(recibido.getId());
        if (recibido.getId() != null && anterior == null) {
            throw new ErrorStub(404, "El emisor no existe.");
        }
        EmisorDto emisor = ServidorStub.copia(recibido, EmisorDto.class);
        emisor.setEmpresa(new EmpresaDto(recibido.getEmpresa().getId()));
        if (anterior == null) {
            emisor.setId(datos.emisores.stream().mapToInt(EmisorDto::getId).max().orElse(0) + 1);
            emisor.setInventarioActivo("N");
            emisor.setFechaExpiracionCert(null);
            emisor.setActividadesEconomicas(new ArrayList<>());
            emisor.setInventarioCompartido(Objects.requireNonNullElse(emisor.getInventarioCompartido(), "N"));
            emisor.setInvNotificaStock(Objects.requireNonNullElse(emisor.getInvNotificaStock(), "N"));
            datos.emisores.add(emisor);
        } else {
            emisor.setInventarioActivo(anterior.getInventarioActivo());
            emisor.setFechaExpiracionCert(anterior.getFechaExpiracionCert());
            emisor.setActividadesEconomicas(anterior.getActividadesEconomicas());
            if (emisor.getInventarioCompartido() == null) {
                emisor.setInventarioCompartido(anterior.getInventarioCompartido());
            }
            if (emisor.getInvNotificaStock() == null) {
                emisor.setInvNotificaStock(anterior.getInvNotificaStock());
            }
            if (emisor.getInvMinStock() == null) {
                emisor.setInvMinStock(anterior.getInvMinStock());
            }
            datos.emisores.set(datos.emisores.indexOf(anterior), emisor);
        }
        return emisor;
    }

    /** Replaces the emitter's activities: no code twice and exactly one principal. */
    static EmisorDto guardarActividades(Datos datos, EmisorDto recibido) {
        EmisorDto emisor = recibido.getId() == null ? null : datos.emisor(recibido.getId());
        if (emisor == null) {
            throw new ErrorStub(404, "El emisor no existe.");
        }
        List<ActividadEmisorDto> actividades = Objects.requireNonNullElse(recibido.getActividadesEconomicas(), Collections.emptyList());
        Set<String> codigos = new HashSet<>();
        for (ActividadEmisorDto actividad : actividades) {
            if (!codigos.add(actividad.getCodigo())) {
                throw new ErrorStub(400, "La actividad económica " + actividad.getCodigo() + " está repetida.");
            }
        }
        if (actividades.stream().filter(a -> "S".equalsIgnoreCase(a.getPrincipal())).count() != 1) {
            throw new ErrorStub(400, "Debe de existir una sola actividad económica marcada como principal.");
        }
        int id = datos.emisores.stream().filter(e -> e.getActividadesEconomicas() != null)
                .flatMap(e -> e.getActividadesEconomicas().stream()).map(ActividadEmisorDto::getId)
                .filter(Objects::nonNull).mapToInt(Integer::intValue).max().orElse(0);
        for (ActividadEmisorDto actividad : actividades) {
            if (actividad.getId() == null) {
                actividad.setId(++id);
            }
        }
        emisor.setActividadesEconomicas(new ArrayList<>(actividades));
        return emisor;
    }

    /**
     * Keeps the emitter's .p12 and reads, with the emitter's PIN, when its certificate expires;
     * that date is the emitter's fechaExpiracionCert.
     */
    static byte[] subirCertificado(Datos datos, Integer idEmisor, byte[] archivo) {
        EmisorDto emisor = datos.emisor(idEmisor);
        if (emisor == null) {
            throw new ErrorStub(404, "El emisor no existe.");
        }
        X509Certificate certificado = null;
        try {
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            String pin = Objects.requireNonNullElse(emisor.getPassCertificado(), "");
            almacen.load(new ByteArrayInputStream(archivo), pin.toCharArray());
            for (String alias : Collections.list(almacen.aliases())) {
                Certificate leido = almacen.getCertificate(alias);
                if (leido instanceof X509Certificate) {
                    certificado = (X509Certificate) leido;
                    break;
                }
            }
        } catch (Exception ex) {
            throw new ErrorStub(400, "No se pudo leer el certificado con el PIN del emisor.");
        }
        if (certificado == null) {
            throw new ErrorStub(400, "El archivo no contiene un certificado.");
        }
        String vence = certificado.getNotAfter().toInstant().atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        datos.certificados.put(idEmisor.toString(), archivo);
        emisor.setFechaExpiracionCert(vence);
        return ("Certificado guardado, vence el " + vence + ".").getBytes(StandardCharsets.UTF_8);
    }

    private static List<ActividadDto> actividades(Datos datos, Predicate<ActividadDto> filtro) {
        return datos.actividades.stream().filter(filtro).collect(Collectors.toList());
    }

    /**
     * Adds or updates a branch of an emitter. A new one is also a branch of the company with the
     * same id.
     */
    static SucursalEmisorDto guardarSucursal(Datos datos, SucursalEmisorDto recibida) {
        EmisorDto emisor = recibida.getEmisor() == null ? null : datos.emisor(recibida.getEmisor().getId());
        if (emisor == null) {
            throw new ErrorStub(400, "La sucursal debe pertenecer a un emisor.");
        }
        if (recibida.getNombre() == null || recibida.getNombre().isBlank()) {
            throw new ErrorStub(400, "La sucursal debe tener un nombre.");
        }
        if (recibida.getCodigoActividad() != null && (emisor.getActividadesEconomicas() == null
                || emisor.getActividadesEconomicas().stream().noneMatch(a -> a.getCodigo().equals(recibida.getCodigoActividad())))) {
            throw new ErrorStub(400, "La actividad " + recibida.getCodigoActividad() + " no pertenece al emisor.");
        }
        SucursalEmisorDto sucursal;
        if (recibida.getId() == null) {
            int id = Math.max(datos.sucursales.stream().mapToInt(SucursalDto::getId).max().orElse(0),
                    datos.sucursalesEmisor.stream().mapToInt(SucursalEmisorDto::getId).max().orElse(0)) + 1;
            SucursalDto deEmpresa = new SucursalDto(id);
            deEmpresa.setEmpresa(new EmpresaDto(emisor.getEmpresa().getId()));
            datos.sucursales.add(deEmpresa);
            sucursal = new SucursalEmisorDto();
            sucursal.setId(id);
            sucursal.setEmisor(new EmisorDto(emisor.getId()));
            sucursal.setSucursal(new SucursalDto(id));
            datos.sucursalesEmisor.add(sucursal);
        } else {
            sucursal = datos.sucursalesEmisor.stream().filter(s -> s.getId().equals(recibida.getId())
                    && s.getEmisor().getId().equals(emisor.getId())).findFirst()
                    .orElseThrow(() -> new ErrorStub(404, "La sucursal no existe."));
        }
        sucursal.setNombre(recibida.getNombre());
        sucursal.setCodigoActividad(recibida.getCodigoActividad());
        sucursal.setTerminal(recibida.getTerminal());
        if (datos.sucursal(sucursal.getId()) != null) {
            datos.sucursal(sucursal.getId()).setNombre(recibida.getNombre());
        }
        return sucursal;
    }

    private static UsuarioDto usuario(Datos datos, Integer id) {
        return datos.usuarios.stream().filter(u -> u.getId().equals(id)).findFirst()
                .orElseThrow(() -> new ErrorStub(404, "El usuario no existe."));
    }

    private static UsuarioDto sinContrasena(UsuarioDto usuario) {
        UsuarioDto copia = ServidorStub.copia(usuario, UsuarioDto.class);
        copia.setContrasena(null);
        return copia;
    }

    /**
     * Adds or updates a user; the user name is unique, a new user needs a password and an update
     * without one keeps it.
     */
    static UsuarioDto guardarUsuario(Datos datos, UsuarioDto recibido) {
        if (recibido.getEmpresa() == null || datos.empresa(recibido.getEmpresa().getId()) == null) {
            throw new ErrorStub(400, "El usuario debe pertenecer a una empresa.");
        }
        if (datos.usuarios.stream().anyMatch(u -> !u.getId().equals(recibido.getId())
                && u.getUsuario().equalsIgnoreCase(recibido.getUsuario()))) {
            throw new ErrorStub(409, "El usuario " + recibido.getUsuario() + " ya existe.");
        }
        UsuarioDto usuario = ServidorStub.copia(recibido, UsuarioDto.class);
        usuario.setContrasenaNueva(null);
        if (recibido.getId() == null) {
            if (recibido.getContrasena() == null || recibido.getContrasena().isEmpty()) {
                throw new ErrorStub(400, "El usuario nuevo necesita una contraseña.");
            }
            usuario.setId(datos.usuarios.stream().mapToInt(UsuarioDto::getId).max().orElse(0) + 1);
            datos.usuarios.add(usuario);
        } else {
            UsuarioDto anterior = usuario(datos, recibido.getId());
            if (usuario.getContrasena() == null || usuario.getContrasena().isEmpty()) {
                usuario.setContrasena(anterior.getContrasena());
            }
            datos.usuarios.set(datos.usuarios.indexOf(anterior), usuario);
        }
        return sinContrasena(usuario);
    }

    /** Replaces the menus of the user. */
    static List<UsuarioMenuDto> guardarMenus(Datos datos, Integer idUsuario, UsuarioMenuDto[] menus) {
        usuario(datos, idUsuario);
        datos.menusUsuario.removeIf(m -> m.getIdUsuario().equals(idUsuario));
        int id = datos.menusUsuario.stream().mapToInt(UsuarioMenuDto::getId).max().orElse(0);
        List<UsuarioMenuDto> guardados = new ArrayList<>();
        for (UsuarioMenuDto menu : menus) {
            menu.setId(++id);
            menu.setIdUsuario(idUsuario);
            guardados.add(menu);
        }
        datos.menusUsuario.addAll(guardados);
        return guardados;
    }
}
