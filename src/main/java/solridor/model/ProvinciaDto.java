/*
 * Holds a province's id, code and name. toString returns the name, so a combo box of these objects
 * shows it, or null when it is unset.
 */
package solridor.model;

/**
 * A province of Costa Rica.
 */
public class ProvinciaDto {

    private Integer id;
    private String codigo;
    private String nombre;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    @Override
    public String toString() {
        return nombre;
    }
}
