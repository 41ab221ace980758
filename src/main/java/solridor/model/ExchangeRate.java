package solridor.model;

/**
 * The dollar exchange rate; venta is the sale rate as text.
 */
public class ExchangeRate {

    private String venta;

    public String getVenta() {
        return venta;
    }

    public void setVenta(String venta) {
        this.venta = venta;
    }
}
