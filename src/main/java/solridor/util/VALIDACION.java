package solridor.util;

/**
 * What a text field accepts, applied by FuncionesGenerales.setValidationTextField.
 */
public enum VALIDACION {
    /**
     * Digits only, up to 12 (a DIMEX has 11 or 12).
     */
    IDENTIFICACION("\\d*", 12);

    private final String patron;
    private final int longitud;

    VALIDACION(String patron, int longitud) {
        this.patron = patron;
        this.longitud = longitud;
    }

    public String getPatron() {
        return patron;
    }

    public int getLongitud() {
        return longitud;
    }
}
