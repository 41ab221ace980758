package solridor.util;

/**
 * Names under which a Respuesta keeps its result.
 */
public enum ESTADO {
    OK("OK");

    private final String value;

    ESTADO(String value) {
        this.value = value;
    }

    public String VALUE() {
        return value;
    }
}
