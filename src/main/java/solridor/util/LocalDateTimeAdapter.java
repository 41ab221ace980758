/*
 * JAXB adapter that turns a LocalDateTime into ISO-8601 text and back, passing null through in
 * both directions.
 */
package solridor.util;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Dates travel as ISO text ("2024-05-01T10:15:30").
 */
public class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal(String texto) {
        // Empty text counts as absent, and malformed text makes parse throw
        // DateTimeParseException.
        return texto == null || texto.isEmpty() ? null : LocalDateTime.parse(texto);
    }

    @Override
    public String marshal(LocalDateTime fecha) {
        return fecha == null ? null : fecha.toString();
    }
}
