/*
 * Holds a canton's ids, code and name with plain accessors and no checks; idProvincia links it to
 * its province by number only.
 */
package solridor.model;

/**
 * A canton of a province.
 */
public class CantonDto {

    private Integer id;
    private Integer idProvincia;
    private String codigo;
    private String nombre;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdProvincia() {
        return idProvincia;
    }

    public void setIdProvincia(Integer idProvincia) {
        this.idProvincia = idProvincia;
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
     * A list or combo box that renders items by toString shows nombre; a canton with no name set
     * yields null here.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
