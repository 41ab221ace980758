package solridor.model;

/**
 * A cash register session of a branch ("A" open, "C" closed).
 */
public class CajaDto {

    private Integer id;
    private String estado;
    private Integer idSucursal;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }
}
