package solridor.model;

/**
 * A type of identification: codigo is the one checked by length, codigoHac the one sent to
 * Hacienda.
 */
public class IdentificacionDto {

    private String codigo;
    private String codigoHac;
    private String descripcion;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigoHac() {
        return codigoHac;
    }

    public void setCodigoHac(String codigoHac) {
        this.codigoHac = codigoHac;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
