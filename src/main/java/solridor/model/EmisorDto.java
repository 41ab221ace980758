/*
 * Holds one emitter of the company as a mutable bean with no logic beyond toString. It covers
 * identity, address codes, contact numbers, Hacienda and mail access data, certificate data,
 * inventory settings and the emitter's economic activities. The id-only constructor builds an
 * instance that carries nothing but the id, with every other field null. The nested EmpresaDto and
 * the activity list are kept by reference, and the class has no XML access annotation of its own.
 */
package solridor.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * An emitter of electronic documents of the company, with its Hacienda and certificate data.
 */
public class EmisorDto {

    private Integer id;
    private String nombre;
    private String nombreComercial;
    /**
     * Identification type and number are Strings, and nothing here checks that the number matches
     * the type.
     */
    private String tipoIdentificacion;
    private String numeroIdentificacion;
    /**
     * Address codes are Strings, so leading zeros are kept. No check ties the canton to the
     * province or the district to the canton.
     */
    private String codigoProvincia;
    private String codigoCanton;
    private String codigoDistrito;
    private String codigoBarrio;
    private String otrasSenas;
    /**
     * Phone and fax parts are Integer, so leading zeros are not kept and each value must fit in an
     * int. EmisorTv shows an empty string when telefono is null.
     */
    private Integer paisTelefono;
    private Integer telefono;
    private Integer paisFax;
    private Integer fax;
    private String correo;
    private String passCorreo;
    private String usuarioHacienda;
    private String passHacienda;
    /**
     * Holds the certificate's name, not its content; its expiry is kept in fechaExpiracionCert as
     * a String.
     */
    private String nombreCertificado;
    private String passCertificado;
    private String terminalDefecto;
    private String paisDefecto;
    private String registroFiscal8707;
    /**
     * EmisorTv shows Activo only when this equals "A", ignoring case; any other value, null
     * included, shows Inactivo.
     */
    private String estado;
    /**
     * Inventory flags are Strings, not booleans, so this class does not define which values they
     * accept.
     */
    private String inventarioActivo;
    private String inventarioCompartido;
    private String invNotificaStock;
    /**
     * A BigDecimal with no lower bound checked here.
     */
    private BigDecimal invMinStock;
    /**
     * A String, so no date parsing happens here; code that compares it with today has to parse it
     * first.
     */
    private String fechaExpiracionCert;
    private EmpresaDto empresa;
    /**
     * The getter returns the stored list itself, so adding or removing through it changes this
     * emitter. It is null until set, not empty.
     */
    private List<ActividadEmisorDto> actividadesEconomicas;

    /**
     * Declared explicitly because the id constructor below would otherwise remove the implicit
     * no-argument one, which reflective bean tools rely on.
     */
    public EmisorDto() {
    }

    /**
     * Sets only the id; a caller that passes this object on gets null for nombre, estado and every
     * other field.
     */
    public EmisorDto(Integer id) {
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

    public String getNombreComercial() {
        return nombreComercial;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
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

    public String getCodigoBarrio() {
        return codigoBarrio;
    }

    public void setCodigoBarrio(String codigoBarrio) {
        this.codigoBarrio = codigoBarrio;
    }

    public String getOtrasSenas() {
        return otrasSenas;
    }

    public void setOtrasSenas(String otrasSenas) {
        this.otrasSenas = otrasSenas;
    }

    public Integer getPaisTelefono() {
        return paisTelefono;
    }

    public void setPaisTelefono(Integer paisTelefono) {
        this.paisTelefono = paisTelefono;
    }

    public Integer getTelefono() {
        return telefono;
    }

    public void setTelefono(Integer telefono) {
        this.telefono = telefono;
    }

    public Integer getPaisFax() {
        return paisFax;
    }

    public void setPaisFax(Integer paisFax) {
        this.paisFax = paisFax;
    }

    public Integer getFax() {
        return fax;
    }

    public void setFax(Integer fax) {
        this.fax = fax;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getPassCorreo() {
        return passCorreo;
    }

    public void setPassCorreo(String passCorreo) {
        this.passCorreo = passCorreo;
    }

    public String getUsuarioHacienda() {
        return usuarioHacienda;
    }

    public void setUsuarioHacienda(String usuarioHacienda) {
        this.usuarioHacienda = usuarioHacienda;
    }

    public String getPassHacienda() {
        return passHacienda;
    }

    public void setPassHacienda(String passHacienda) {
        this.passHacienda = passHacienda;
    }

    public String getNombreCertificado() {
        return nombreCertificado;
    }

    public void setNombreCertificado(String nombreCertificado) {
        this.nombreCertificado = nombreCertificado;
    }

    public String getPassCertificado() {
        return passCertificado;
    }

    public void setPassCertificado(String passCertificado) {
        this.passCertificado = passCertificado;
    }

    public String getTerminalDefecto() {
        return terminalDefecto;
    }

    public void setTerminalDefecto(String terminalDefecto) {
        this.terminalDefecto = terminalDefecto;
    }

    public String getPaisDefecto() {
        return paisDefecto;
    }

    public void setPaisDefecto(String paisDefecto) {
        this.paisDefecto = paisDefecto;
    }

    public String getRegistroFiscal8707() {
        return registroFiscal8707;
    }

    public void setRegistroFiscal8707(String registroFiscal8707) {
        this.registroFiscal8707 = registroFiscal8707;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getInventarioActivo() {
        return inventarioActivo;
    }

    public void setInventarioActivo(String inventarioActivo) {
        this.inventarioActivo = inventarioActivo;
    }

    public String getInventarioCompartido() {
        return inventarioCompartido;
    }

    public void setInventarioCompartido(String inventarioCompartido) {
        this.inventarioCompartido = inventarioCompartido;
    }

    public String getInvNotificaStock() {
        return invNotificaStock;
    }

    public void setInvNotificaStock(String invNotificaStock) {
        this.invNotificaStock = invNotificaStock;
    }

    public BigDecimal getInvMinStock() {
        return invMinStock;
    }

    public void setInvMinStock(BigDecimal invMinStock) {
        this.invMinStock = invMinStock;
    }

    public String getFechaExpiracionCert() {
        return fechaExpiracionCert;
    }

    public void setFechaExpiracionCert(String fechaExpiracionCert) {
        this.fechaExpiracionCert = fechaExpiracionCert;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public List<ActividadEmisorDto> getActividadesEconomicas() {
        return actividadesEconomicas;
    }

    public void setActividadesEconomicas(List<ActividadEmisorDto> actividadesEconomicas) {
        this.actividadesEconomicas = actividadesEconomicas;
    }

    /**
     * Returns only nombre, so an emitter built with just an id returns null here.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
