package solridor.util;

/**
 * Classifies a CABYS code by its first digit: sections 0 to 4 are goods, 5 to 9 services.
 */
public class CabysUtil {

    public static boolean esServicio(String codigoCabys) {
        return seccion(codigoCabys) >= 5;
    }

    public static boolean esMercancia(String codigoCabys) {
        int seccion = seccion(codigoCabys);
        return seccion >= 0 && seccion <= 4;
    }

    /**
     * The first digit of the code, or -1 when there is none.
     */
    private static int seccion(String codigoCabys) {
        if (codigoCabys == null || codigoCabys.isBlank()) {
            return -1;
        }
        return Character.digit(codigoCabys.trim().charAt(0), 10);
    }
}
