/*
 * Models a branch with its id, name and owning company as plain get and set properties. The by-id
 * constructor builds a reference that carries only the id.
 */
package solridor.model;

/**
 * A branch of the company.
 */
public class SucursalDto {

    private Integer id;
    private String nombre;
    private EmpresaDto empresa;

    public SucursalDto() {
    }

    public SucursalDto(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    /**
     * Renders the branch as its bare name, so the text is null while nombre is unset.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
