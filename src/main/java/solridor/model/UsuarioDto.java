/*
 * Carries a user account as plain get and set properties with no logic. It holds the login name,
 * passwords, display name, mail, state and role text, plus links to the company, emitter and
 * branch the user works in.
 */
package solridor.model;

/**
 * A user of the program with its company, emitter and branch.
 */
public class UsuarioDto {

    private Integer id;
    private String usuario;
    private String contrasena;
    /** Only for a password change: the new password, contrasena holding the current one. */
    private String contrasenaNueva;
    private String nombreUsuario;
    private String correo;
    /**
     * estado is free text, and no set of allowed values is enforced here.
     */
    private String estado;
    /**
     * Only the role's description travels here, not a role object or id.
     */
    private String rolDescripcion;
    /**
     * Company, emitter and branch are held as separate objects. Nothing here checks that the
     * branch belongs to the company or emitter set alongside it.
     */
    private EmpresaDto empresa;
    private EmisorDto emisor;
    private SucursalDto sucursal;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getContrasena() {
        return contrasena;
    }

    public void setContrasena(String contrasena) {
        this.contrasena = contrasena;
    }

    public String getContrasenaNueva() {
        return contrasenaNueva;
    }

    public void setContrasenaNueva(String contrasenaNueva) {
        this.contrasenaNueva = contrasenaNueva;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getRolDescripcion() {
        return rolDescripcion;
    }

    public void setRolDescripcion(String rolDescripcion) {
        this.rolDescripcion = rolDescripcion;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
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
}
