/*
 * Keeps one client company as a plain bean with nullable fields and no checks. The no-argument
 * constructor leaves every field null, and the id-only constructor builds a reference that carries
 * just the key.
 */
package solridor.model;

/**
 * The client company: its state ("A" active, "P" pending payment, "I" inactive), purchased options and settings.
 */
public class EmpresaDto {

    private Integer id;
    private String nombre;
    private String identificacion;
    private String correo;
    private String telefono;
    private String estado;
    private String appFull;
    /**
     * The purchased options and settings are plain strings, and nothing here limits the values
     * they may hold.
     */
    private String usaColaboradores;
    private String esSimplificado;
    private String reqCaja;

    public EmpresaDto() {
    }

    /**
     * Only id is set. Reading nombre, estado or any other field from an instance built this way
     * gives null.
     */
    public EmpresaDto(Integer id) {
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

    public String getIdentificacion() {
        return identificacion;
    }

    public void setIdentificacion(String identificacion) {
        this.identificacion = identificacion;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEstado() {
        return estado;
    }

    /**
     * Stores the code as given. Nothing here checks that it is one of the three documented states.
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getAppFull() {
        return appFull;
    }

    public void setAppFull(String appFull) {
        this.appFull = appFull;
    }

    public String getUsaColaboradores() {
        return usaColaboradores;
    }

    public void setUsaColaboradores(String usaColaboradores) {
        this.usaColaboradores = usaColaboradores;
    }

    public String getEsSimplificado() {
        return esSimplificado;
    }

    public void setEsSimplificado(String esSimplificado) {
        this.esSimplificado = esSimplificado;
    }

    public String getReqCaja() {
        return reqCaja;
    }

    public void setReqCaja(String reqCaja) {
        this.reqCaja = reqCaja;
    }
}
