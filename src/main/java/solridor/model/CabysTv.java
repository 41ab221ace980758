package solridor.model;

import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for a CABYS code; impuesto is the tax percentage as text.
 */
public class CabysTv {

    public SimpleStringProperty codigo = new SimpleStringProperty();
    public SimpleStringProperty descripcion = new SimpleStringProperty();
    public SimpleStringProperty impuesto = new SimpleStringProperty();

    public String getCodigo() {
        return codigo.get();
    }

    public String getDescripcion() {
        return descripcion.get();
    }

    public String getImpuesto() {
        return impuesto.get();
    }
}
