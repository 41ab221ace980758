/*
 * Ties a branch to an emitter as plain get and set properties with no logic. It holds both objects
 * plus the branch's own name, activity code and terminal.
 */
package solridor.model;

/**
 * A branch of an emitter, with its default activity.
 */
public class SucursalEmisorDto {

    private Integer id;
    private String nombre;
    /**
     * The activity code is kept as text, and its form is not checked here.
     */
    private String codigoActividad;
    private String terminal;
    /**
     * Both links are whole objects rather than ids, so a caller reaches the emitter's and the
     * branch's fields directly. Either one is null until set.
     */
    private EmisorDto emisor;
    private SucursalDto sucursal;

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

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public SucursalDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalDto sucursal) {
        this.sucursal = sucursal;
    }

    /**
     * Shows only the name, which is null while unset.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
