/*
 * Describes one district by its own code and name plus the codes of its province and canton, as
 * plain properties with no logic.
 */
package solridor.model;

/**
 * A district, identified by the codes of its province and canton.
 */
public class VDistritoDto {

    private String codigoProvincia;
    private String codigoCanton;
    /**
     * Kept as text, so a leading zero in a code such as "01" is preserved.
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
