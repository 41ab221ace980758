/*
 * Carries a result from a service back to its caller: a Boolean state, a message for the user, an
 * internal message and any number of named results. The map of results starts empty and lives as
 * long as the object.
 */
package solridor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a service call: its state, the message for the user, an internal message and the
 * results kept by name.
 */
public class Respuesta {

    private Boolean estado;
    private String mensaje;
    private String mensajeInterno;
    /**
     * Keyed by name. setResultado with an existing name replaces its value, and getResultado
     * returns null for an unknown name.
     */
    private final Map<String, Object> resultado = new HashMap<>();

    public Respuesta(Boolean estado, String mensaje, String mensajeInterno) {
        this.estado = estado;
        this.mensaje = mensaje;
        this.mensajeInterno = mensajeInterno;
    }

    /**
     * Shortcut for the common case of a single named result.
     */
    public Respuesta(Boolean estado, String mensaje, String mensajeInterno, String nombre, Object resultado) {
        this(estado, mensaje, mensajeInterno);
        this.resultado.put(nombre, resultado);
    }

    public Boolean getEstado() {
        return estado;
    }

    public void setEstado(Boolean estado) {
        this.estado = estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getMensajeInterno() {
        return mensajeInterno;
    }

    public void setMensajeInterno(String mensajeInterno) {
        this.mensajeInterno = mensajeInterno;
    }

    public Object getResultado(String nombre) {
        return resultado.get(nombre);
    }

    public void setResultado(String nombre, Object resultado) {
        this.resultado.put(nombre, resultado);
    }
}
