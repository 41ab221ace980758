/*
 * Stand-in for the backend server the program talks to (not part of this code), and for Hacienda's
 * public API under the same address. HTTP on 127.0.0.1, JSON by Genson with the solridor.model
 * classes, data in memory seeded from stubs/datos.json. Each Rutas* class registers the routes of
 * one area.
 */
package stubs;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.ext.jaxb.JAXBBundle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServidorStub {

    public static final Genson GENSON = new GensonBuilder().withBundle(new JAXBBundle()).useDateAsTimestamp(false).create();

    /** What a route answers with an HTTP error status and a text body. */
    public static class ErrorStub extends RuntimeException {
        final int estado;

        public ErrorStub(int estado, String mensaje) {
            super(mensaje);
            this.estado = estado;
        }
    }

    /** A request as a route sees it: the path segments after the route, the query and the body. */
    public static class Peticion {
        public final List<String> params;
        public final Map<String, String> query = new HashMap<>();
        /** The body as it came, for routes that receive a file. */
        public final byte[] bytes;
        private final String cuerpo;

        Peticion(List<String> params, String query, byte[] bytes) {
            this.params = params;
            this.bytes = bytes;
            this.cuerpo = new String(bytes, StandardCharsets.UTF_8);
            if (query != null) {
                for (String par : query.split("&")) {
                    String[] kv = par.split("=", 2);
                    this.query.put(decodificar(kv[0]), kv.length > 1 ? decodificar(kv[1]) : "");
                }
            }
        }

        public Integer entero(int indice) {
            return Integer.valueOf(params.get(indice));
        }

        public <T> T cuerpo(Class<T> tipo) {
            return GENSON.deserialize(cuerpo, tipo);
        }
    }

    public interface Ruta {
        Object atender(Peticion peticion) throws Exception;
    }

    public final Datos datos;
    private final HttpServer server;
    private final TreeMap<String, Ruta> rutas = new TreeMap<>();

    public ServidorStub(int puerto, Datos datos) throws IOException {
        this.datos = datos;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/", this::atender);
        RutasSesion.registrar(this);
        RutasPrincipal.registrar(this);
        RutasCajas.registrar(this);
        RutasHacienda.registrar(this);
        RutasProductos.registrar(this);
        RutasEmpresa.registrar(this);
        RutasFacturacion.registrar(this);
        RutasDocumentos.registrar(this);
        RutasVariantes.registrar(this);
        RutasClientes.registrar(this);
        RutasColaboradores.registrar(this);
    }

    public static Datos cargarDatos(Path archivo) {
        return GENSON.deserialize(leer(archivo.toString()), Datos.class);
    }

    /** The text of a data file in stubs/. */
    public static String leer(String archivo) {
        try {
            return Files.readString(Paths.get(archivo), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A deep copy through JSON, so what is answered never shares objects with the data. */
    public static <T> T copia(T objeto, Class<T> tipo) {
        return GENSON.deserialize(GENSON.serialize(objeto), tipo);
    }

    public void ruta(String metodo, String ruta, Ruta atencion) {
        rutas.put(metodo + " " + ruta, atencion);
    }

    public int getPuerto() {
        return server.getAddress().getPort();
    }

    public void iniciar() {
        server.start();
    }

    public void detener() {
        server.stop(0);
    }

    private static String decodificar(String texto) {
        return URLDecoder.decode(texto, StandardCharsets.UTF_8);
    }

    private void atender(HttpExchange exchange) throws IOException {
        int estado = 200;
        byte[] respuesta;
        String tipo = "application/json; charset=UTF-8";
        try (InputStream in = exchange.getRequestBody()) {
            byte[] cuerpo = in.readAllBytes();
            List<String> segmentos = new ArrayList<>();
            for (String segmento : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segmento.isEmpty()) {
                    segmentos.add(decodificar(segmento));
                }
            }
            Ruta ruta = null;
            int largo = segmentos.size();
            // The longest registered route that starts the path; what follows are its parameters.
            for (; largo > 0 && ruta == null; largo--) {
                ruta = rutas.get(exchange.getRequestMethod() + " " + String.join("/", segmentos.subList(0, largo)));
            }
            if (ruta == null) {
                throw new ErrorStub(404, "Ruta no encontrada");
            }
            Object resultado = ruta.atender(new Peticion(segmentos.subList(largo + 1, segmentos.size()),
                    exchange.getRequestURI().getRawQuery(), cuerpo));
            if (resultado instanceof byte[]) {
                respuesta = (byte[]) resultado;
                tipo = "application/octet-stream";
            } else {
                respuesta = GENSON.serialize(resultado).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ErrorStub ex) {
            estado = ex.estado;
            respuesta = ex.getMessage().getBytes(StandardCharsets.UTF_8);
            tipo = "text/plain; charset=UTF-8";
        } catch (Exception ex) {
            ex.printStackTrace();
            estado = 500;
            respuesta = String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8);
            tipo = "text/plain; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(estado, respuesta.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(respuesta);
        }
    }

    /** Arguments: the port (default: the setting stub.puerto, else 8089) and the seed file. */
    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.puerto", "8089"));
        Path archivo = Paths.get(args.length > 1 ? args[1] : "stubs/datos.json");
        ServidorStub servidor = new ServidorStub(puerto, cargarDatos(archivo));
        servidor.iniciar();
        System.out.println("Servidor stub en http://127.0.0.1:" + servidor.getPuerto() + "/");
    }
}
