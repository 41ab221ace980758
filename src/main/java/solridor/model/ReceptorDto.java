/*
 * Keeps one client as a plain bean with nullable fields. toString returns the name, so lists and
 * combo boxes show it, or null when it is unset. The emitter and company are linked as whole
 * nested objects. Nothing here checks the identification number against its type.
 */
package solridor.model;

/**
 * A client (receiver of documents) of an emitter.
 */
public class ReceptorDto {

    private Integer id;
    /**
     * Stored as plain text and not checked here against numeroIdentificacion or its length.
     */
    private String tipoIdentificacion;
    private String numeroIdentificacion;
    private String nombre;
    private String correo;
    /**
     * An Integer, unlike EmpresaDto's text phone. Leading zeros and symbols such as "+" cannot be
     * kept, and numbers above 2147483647 do not fit.
     */
    private Integer telefono;
    private String estado;
    /**
     * May be null, and nothing here requires it to be set.
     */
    private String codigoActividad;
    /**
     * A whole EmisorDto, not an id, so the client travels with its emitter's data when sent.
     */
    private EmisorDto emisor;
    private EmpresaDto empresa;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public void setTipoIdentificacion(String tipoIdentificacion) {
        this.tipoIdentificacion = tipoIdentificacion;
    }

    public String getNumeroIdentificacion() {
        return numeroIdentificacion;
    }

    public void setNumeroIdentificacion(String numeroIdentificacion) {
        this.numeroIdentificacion = numeroIdentificacion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public Integer getTelefono() {
        return telefono;
    }

    public void setTelefono(Integer telefono) {
        this.telefono = telefono;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
