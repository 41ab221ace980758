package solridor.model;

import javafx.beans.property.SimpleStringProperty;

/**
 * Table-view row for a product or service, keeping its ProductoServicioDto.
 */
public class ProductoServicioTv {

    public SimpleStringProperty codigo;
    public SimpleStringProperty descripcion;
    private ProductoServicioDto productoServicioDto;

    /**
     * ps must not be null. Its values are copied once.
     */
    public ProductoServicioTv(ProductoServicioDto ps) {
        this.productoServicioDto = ps;
        this.codigo = new SimpleStringProperty(ps.getCodigo());
        this.descripcion = new SimpleStringProperty(ps.getDescripcion());
    }

    public ProductoServicioDto getProductoServicioDto() {
        return productoServicioDto;
    }
}
