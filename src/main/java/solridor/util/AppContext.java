package solridor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each service, made on first use: get("XService") returns the single
 * solridor.service.XService.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();
    private final Map<String, Object> context = new HashMap<>();

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String parameter) {
        return context.computeIfAbsent(parameter, nombre -> {
            try {
                return Class.forName("solridor.service." + nombre).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Servicio desconocido: " + nombre, ex);
            }
        });
    }

}
