/*
 * Records that one user may open one menu. Each row links idUsuario to a single MENU value, so a
 * user with several menus has several rows.
 */
package solridor.model;

/**
 * One menu a user may open.
 */
public class UsuarioMenuDto {

    /**
     * These are the menu keys. Renaming or removing a constant changes the names a by-name lookup
     * accepts; for example, MENU.valueOf("POS") throws once POS is gone.
     */
    public enum MENU {
        ABRIR_CAJA, AJUSTES_INV, CAJAS, CERRAR_CAJA, CLIENTES, COLABORADORES, CREARPROFORMA, CREAR_CIERRES_MES,
        CREDITOS, EMISORES, EMPRESA, ENTRADAS, FACTURACOMPRA, FACTURAR, MH_CREDITO, MH_DEBITO, MH_FACTURAS,
        MH_RECEPCION, MH_RECIBIDOS, MH_TIQUETES, MICUENTA, OTROS_EGRESOS, OTROS_INGRESOS, POS, PRODUCTOS,
        REPORTESINV, REPORTE_SALARIOS, RETIROS_EFECTIVO, SALIDAS, SERVICIOS, SUCURSALES, USUARIOS, VERFACTURAS,
        VERGASTOS, VERPROFORMAS, VER_CIERRES_MES
    }

    private Integer id;
    private Integer idUsuario;
    private MENU menu;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(Integer idUsuario) {
        this.idUsuario = idUsuario;
    }

    public MENU getMenu() {
        return menu;
    }

    public void setMenu(MENU menu) {
        this.menu = menu;
    }
}
