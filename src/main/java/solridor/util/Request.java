/*
 * Wraps a single JAX-RS call either to the backend or to Hacienda. One shared Client serializes
 * bodies through one shared Genson instance, configured for JAXB annotations and dates written as
 * text. Settings come from a bundled properties file, and system properties can override them. A
 * caller builds the target through a constructor or setTarget, then calls get or post, which store
 * the Response. isError, getStatus and readEntity all read that stored response, so one of those
 * two calls must come first.
 */
package solridor.util;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.ext.jaxb.JAXBBundle;
import com.owlike.genson.ext.jaxrs.GensonJaxRSFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * One call to the backend: the route "Entidad/ruta" under the configured urlBase, plus an optional
 * path template filled from a map. Bodies travel as JSON through Genson.
 */
public class Request {

    private static final String HACIENDA = "https://api.hacienda.go.cr";
    private static final Properties CONFIGURACION = new Properties();
    /**
     * Public so that LocalStorageService uses the same JSON settings. useDateAsTimestamp(false)
     * writes dates as text instead of epoch numbers.
     */
    public static final Genson GENSON = new GensonBuilder().withBundle(new JAXBBundle()).useDateAsTimestamp(false).create();
    private static final Client CLIENTE = ClientBuilder.newClient().register(new GensonJaxRSFeature().use(GENSON));

    static {
        // Runs when the class loads. A failed read is rethrown unchecked, which aborts class
        // initialisation.
        try (InputStream in = Request.class.getResourceAsStream("/solridor/configuracion.properties")) {
            CONFIGURACION.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The backend's base URL, for calls made outside this class. */
    public final String urlBase = configuracion("Request.urlBase");
    private WebTarget webTarget;
    private Response response;

    /**
     * A setting from configuracion.properties; a system property of the same name wins.
     */
    public static String configuracion(String nombre) {
        // Read on every call, so a system property set later, as the tests do for urlBase, still
        // wins.
        return System.getProperty(nombre, CONFIGURACION.getProperty(nombre));
    }

    /**
     * Puts the configured Hacienda base in place of https://api.hacienda.go.cr.
     */
    static String hacienda(String url) {
        // For example, the Hacienda prefix followed by /recepcion keeps /recepcion and gets the
        // configured Hacienda.urlBase in front. Any other URL is returned unchanged.
        return url.startsWith(HACIENDA) ? configuracion("Hacienda.urlBase") + url.substring(HACIENDA.length()) : url;
    }

    public Request() {
    }

    public Request(String url) {
        setTarget(url, "", null);
    }

    public Request(String url, boolean externo) {
        // Unlike the other constructors, this one adds no path template. With externo set the call
        // goes to Hacienda; otherwise the route is appended to urlBase.
        webTarget = CLIENTE.target(externo ? hacienda(url) : urlBase + url);
    }

    public Request(String url, String path, Map<String, Object> params) {
        setTarget(url, path, params);
    }

    protected void setTarget(String url, String path, Map<String, Object> params) {
        // resolveTemplates fills the {name} placeholders of the path from params. With a null map,
        // any placeholders are left unresolved.
        webTarget = CLIENTE.target(urlBase + url).path(path);
        if (params != null) {
            webTarget = webTarget.resolveTemplates(params);
        }
    }

    protected void setWebTarget(WebTarget webTarget) {
        this.webTarget = webTarget;
    }

    protected WebTarget getWebTarget() {
        return webTarget;
    }

    public void get() {
        response = webTarget.request(MediaType.APPLICATION_JSON).get();
    }

    public void post(Object entidad) {
        response = webTarget.request(MediaType.APPLICATION_JSON).post(Entity.json(entidad));
    }

    public boolean isError() {
        // Any status outside 200..299 counts as an error, including 1xx and 3xx.
        return response.getStatus() < 200 || response.getStatus() > 299;
    }

    public int getStatus() {
        return response.getStatus();
    }

    public <T> T readEntity(Class<T> clazz) {
        return response.readEntity(clazz);
    }

    public <T> T readEntity(GenericType<T> genericType) {
        return response.readEntity(genericType);
    }
}
