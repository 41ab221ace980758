/*
 * Describes one barrio by its own code and name plus the codes of the province, canton and
 * district that contain it, as plain properties with no logic.
 */
package solridor.model;

/**
 * A barrio, identified by the codes of its province, canton and district.
 */
public class VBarrioDto {

    private String codigoProvincia;
    private String codigoCanton;
    private String codigoDistrito;
    /**
     * Codes are kept as text, so leading zeros such as "01" survive where an integer would drop
     * them.
     */
    private String codigo;
    private String nombre;

    public String getCodigoProvincia() {
        return codigoProvincia;
    }

    public void setCodigoProvincia(String codigoProvincia) {
        this.codigoProvincia = codigoProvincia;
    }

    public String getCodigoCanton() {
        return codigoCanton;
    }

    public void setCodigoCanton(String codigoCanton) {
        this.codigoCanton = codigoCanton;
    }

    public String getCodigoDistrito() {
        return codigoDistrito;
    }

    public void setCodigoDistrito(String codigoDistrito) {
        this.codigoDistrito = codigoDistrito;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Renders as the bare name, null while unset.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
