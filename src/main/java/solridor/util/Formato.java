package solridor.util;

import javafx.scene.control.TextFormatter;

/**
 * Text formatters that limit what a field accepts. Each call returns a new formatter, since one
 * formatter serves one field.
 */
public class Formato {

    private static final Formato INSTANCE = new Formato();

    private Formato() {
    }

    public static Formato getInstance() {
        return INSTANCE;
    }

    /**
     * Any text up to maxLength characters.
     */
    public TextFormatter<String> maxLengthFormat(int maxLength) {
        return formato(".*", maxLength);
    }

    /**
     * Digits only, up to maxLength.
     */
    public TextFormatter<String> integerFormat(int maxLength) {
        return formato("\\d*", maxLength);
    }

    /**
     * Letters (accented ones too), spaces and the punctuation of a name, up to maxLength.
     */
    public TextFormatter<String> letrasFormat(int maxLength) {
        return formato("[\\p{L}\\p{M} .,'&-]*", maxLength);
    }

    /**
     * A change is kept only when the whole resulting text matches patron and fits in maxLength.
     */
    TextFormatter<String> formato(String patron, int maxLength) {
        return new TextFormatter<>(change -> {
            String nuevo = change.getControlNewText();
            return nuevo.length() <= maxLength && nuevo.matches(patron) ? change : null;
        });
    }
}
