/*
 * Runs the application's main window: the side panel, the dashboard figures, the payment-status
 * banner, and navigation to every other screen. initialize first publishes several of this
 * window's nodes into static GlobalApp fields and raises certificate-expiry notifications. It then
 * wires each side-panel pane to show one submenu inside stackMenu, enabling that submenu's buttons
 * through getPermisoMenu. After that it loads the company name, the user's menus, the emitters and
 * the selected emitter, the dashboard statistics and the payment status, all through services
 * fetched from AppContext. Most menu handlers load an FXML view, set values on its controller, and
 * replace panelPrincipal's children; the POS and cash-drawer screens open in separate windows
 * instead.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.CicloFacturacionDto;
import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.UsuarioMenuDto;
import solridor.service.CicloFacturacionService;
import solridor.service.EmisorService;
import solridor.service.EmpresaService;
import solridor.service.StatsService;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PrincipalController implements Initializable {

    @FXML
    private Label lblFecha;

    @FXML
    private Label lblNombreEmisor;

    @FXML
    private Label lblCedula;

    @FXML
    private Label lblTotalVentas;

    @FXML
    private Label lblTotalComprobantes;

    @FXML
    private Label lblDiferenciaVentas;

    @FXML
    private Label lblDiferenciaComprobantes;

    @FXML
    private Label txtPrueba;

    @FXML
    private Label lblMes;

    @FXML
    private Label lblMensualidad;

    @FXML
    private Label lblCuentaActiva;

    @FXML
    private Label lblCuentaPendiente;

    @FXML
    private Label lblCuentaVencida;

    @FXML
    private Label lblMensajePago;

    /**
     * Breadcrumb text; most navigation handlers overwrite it before swapping the content, and
     * initialize also exposes it as GlobalApp.lblRutaGlobal.
     */
    @FXML
    private Label lblRuta;

    @FXML
    private Label lblCertificado;

    /**
     * Holds the submenu scroll panes; actualizarMenu shows it and closeMenu hides it. The
     * quick-access handlers hide it through GlobalApp.stackMenuGlobal, which initialize points at
     * this same node.
     */
    @FXML
    private StackPane stackMenu;

    /**
     * One of six submenu scroll panes inside stackMenu (this one is the parameters menu); each
     * side-panel click handler makes its own pane visible and hides the other five.
     */
    @FXML
    private ScrollPane spa;

    @FXML
    private ScrollPane spaCajas;

    @FXML
    private ScrollPane spaClientes;

    @FXML
    private ScrollPane spaFacturacion;

    @FXML
    private ScrollPane spaComprobantes;

    @FXML
    private ScrollPane spaProductos;

    /**
     * Overlay shown by MyAsyncTaskLoading from onPreExecute until onPostExecute has installed the
     * loaded view.
     */
    @FXML
    private AnchorPane paneLoading;

    @FXML
    private AnchorPane paneBtnCajas;

    @FXML
    private AnchorPane paneBtnFacturacion;

    @FXML
    private AnchorPane paneBtnPS;

    @FXML
    private AnchorPane paneBtnMenu;

    @FXML
    private AnchorPane paneBtnComprobantes;

    @FXML
    private AnchorPane paneBtnCuenta;

    @FXML
    private AnchorPane paneBtnDashboard;

    /**
     * Content area; every in-window navigation replaces its children with setAll, so only one view
     * is shown at a time.
     */
    @FXML
    private AnchorPane panelPrincipal;

    @FXML
    private AnchorPane paneBtnParametros;

    @FXML
    private AnchorPane paneBtnClientes;

    @FXML
    private VBox vBoxUsu;

    /**
     * Hidden at the start of initialize and shared through GlobalApp.vBoxNotificaciones.
     */
    @FXML
    private VBox vbxNotificaciones;

    @FXML
    private JFXButton btnCuenta;

    @FXML
    private JFXButton btnMnuInfoEmpresa;

    @FXML
    private JFXButton btnEmisores;

    @FXML
    private JFXButton btnSucursales;

    @FXML
    private JFXButton btnUsuarios;

    @FXML
    private JFXButton btnColaboradores;

    @FXML
    private JFXButton btnReporteSalarios;

    @FXML
    private JFXButton btnRoles;

    @FXML
    private JFXButton btnClientes;

    @FXML
    private JFXButton btnCreditos;

    @FXML
    private JFXButton btnEmisor;

    @FXML
    private JFXButton btnCajas;

    @FXML
    private JFXButton btnCerrarCaja;

    @FXML
    private JFXButton btnAbrirCaja;

    @FXML
    private JFXButton btnRetiroEfectivo;

    @FXML
    private JFXButton btnOtrosEgresos;

    @FXML
    private JFXButton btnOtrosIngresos;

    @FXML
    private JFXButton btnVerCierresMes;

    @FXML
    private JFXButton btnCrearCierresMes;

    @FXML
    private JFXButton btnInvSalidas;

    @FXML
    private JFXButton btnInvEntradas;

    @FXML
    private JFXButton btnReporteInventario;

    @FXML
    private JFXButton btnProductos;

    @FXML
    private JFXButton btnServicios;

    @FXML
    private JFXButton btnAjustesInv;

    @FXML
    private JFXButton btnFacturar;

    @FXML
    private JFXButton btnRegistroInterno;

    @FXML
    private JFXButton btnPOS;

    @FXML
    private JFXButton btnCrearFacturaCompra;

    @FXML
    private JFXButton btnCrearProforma;

    @FXML
    private JFXButton btnVerFacturas;

    @FXML
    private JFXButton btnVerGastos;

    @FXML
    private JFXButton btnVerProformas;

    @FXML
    private JFXButton btnMH_facturas;

    @FXML
    private JFXButton btnMH_tiquete;

    @FXML
    private JFXButton btnMH_credito;

    @FXML
    private JFXButton btnMH_debito;

    @FXML
    private JFXButton btnMH_recibidos;

    @FXML
    private JFXButton btnMH_recepcion;

    @FXML
    private JFXButton btnReporteInventarioDash;

    /**
     * Voucher type handed to MyAsyncTaskLoading: onBtnMnuTiqueteElec and onBtnFacturasElectronicas
     * set it to "04" or "01" before execute, and doInBackground reads it when it configures the
     * loaded view.
     */
    public String tipoCom = null;

    /**
     * One helper instance, used here for info modals, cash-drawer checks and closing the session.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @FXML
    private AnchorPane apAcercaInventario;

    @FXML
    private Label lblComprobantes;

    /**
     * This is empty until cargarEmisores succeeds.
     */
    ObservableList<EmisorDto> emisoresLista = FXCollections.observableArrayList();

    @FXML
    private Label lblTipoCuenta;

    @FXML
    private Label lblFechaIni;

    @FXML
    private Label lblFechaFin;

    /**
     * Written only by getCicloFacturacionActual, and only when the service call succeeds.
     */
    CicloFacturacionDto cicloFacturacionActualDto;

    /**
     * Day with two digits, full month name in Spanish, four-digit year; for example, day 5 of
     * month 3 prints as "05-marzo-" followed by the year.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", new Locale("es", "ES"));

    /**
     * Starts as an empty DTO whose id is null. initialize replaces it with the emitter matching
     * GlobalApp.idEmisor, or with null when no match is found.
     */
    EmisorDto emisorSeleccionado = new EmisorDto();

    /**
     * Replaced by the service result in cargarStats; the empty instance stays in place when that
     * call fails.
     */
    DashboardDataDto dashboardDataDto = new DashboardDataDto();

    /**
     * Groups digits by three and keeps exactly two decimals, using the default locale's symbols;
     * with comma grouping and period decimals, 1234567.5 prints as 1,234,567.50.
     */
    DecimalFormat formatterMoney = new DecimalFormat("#,##0.00");

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The notifications box starts hidden.
        vbxNotificaciones.setVisible(false);

        // These GlobalApp assignments come first, so anything called later in this method that
        // reads them sees this window's nodes.
        GlobalApp.txtPruebaLabel = txtPrueba;
        GlobalApp.vBoxNotificaciones = vbxNotificaciones;
        GlobalApp.vBoxUsu = vBoxUsu;
        GlobalApp.panelPrincipalGlobal = panelPrincipal;
        GlobalApp.stackMenuGlobal = stackMenu;
        GlobalApp.lblRutaGlobal = lblRuta;

        //Procesar las notificaciones
        procesarNotificaciones();

        // Parameters submenu: shows stackMenu, leaves only spa visible, then recomputes each
        // button's enabled state on every click, so changes to GlobalApp.usuarioAdmin or to the
        // loaded menus take effect the next time the menu opens.
        paneBtnParametros.setOnMouseClicked(e -> {
            //Abre el menú
            actualizarMenu();
            spa.setVisible(true);
            spaClientes.setVisible(false);
            spaCajas.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);

            //Validación de permisos menú parámetros
            btnCuenta.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MICUENTA));
            btnMnuInfoEmpresa.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.EMPRESA));
            btnEmisores.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.EMISORES));
            btnSucursales.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SUCURSALES));
            btnUsuarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.USUARIOS));
            btnUsuarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.USUARIOS));
            // A company flag of "N" (any case) hides both staff buttons; any other value shows
            // them and applies the menu permissions.
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                btnColaboradores.setVisible(false);
                btnReporteSalarios.setVisible(false);
            } else {
                btnColaboradores.setVisible(true);
                btnReporteSalarios.setVisible(true);
                btnColaboradores.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.COLABORADORES));
                btnReporteSalarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTE_SALARIOS));
            }
        });

        // Clients submenu; the credits button also depends on the company's full-app flag.
        paneBtnClientes.setOnMouseClicked(e -> {
            //Abre el menú clientes
            actualizarMenu();
            spaClientes.setVisible(true);
            spaCajas.setVisible(false);
            spa.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);

            //Validación de permisos menú clientes
            btnClientes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CLIENTES));
            // With the full-app flag "N" the credits button is hidden; with any other value it is
            // gated by the CREDITOS permission.
            if (GlobalApp.empresa.getAppFull().equalsIgnoreCase("N")) {
                //Si no está activa la app full no muestro los créditos
                btnCreditos.setVisible(false);
            } else {
                btnCreditos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREDITOS));
            }

        });
        // Checked once at startup. A disabled node gets no mouse events, so the cash-drawer
        // handler below never runs for a company whose full-app flag is "N".
        if (GlobalApp.empresa.getAppFull().equalsIgnoreCase("N")) {
            //Si no está activa la app full no habilito el panel de cajas
            paneBtnCajas.setDisable(true);
        }

        // Cash-drawer submenu: each of its eight buttons is gated by its own menu permission.
        paneBtnCajas.setOnMouseClicked(e -> {
            //Abre el menú cajas
            actualizarMenu();
            spaCajas.setVisible(true);
            spaClientes.setVisible(false);
            spa.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);

            //Validación de permisos menú cajas
            btnCajas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CAJAS));
            btnCerrarCaja.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CERRAR_CAJA));
            btnAbrirCaja.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.ABRIR_CAJA));
            btnRetiroEfectivo.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.RETIROS_EFECTIVO));
            btnOtrosEgresos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.OTROS_EGRESOS));
            btnOtrosIngresos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.OTROS_INGRESOS));
            btnVerCierresMes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VER_CIERRES_MES));
            btnCrearCierresMes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREAR_CIERRES_MES));

        });

        // Toggles the user box through the GlobalApp reference, which initialize pointed at
        // vBoxUsu.
        paneBtnCuenta.setOnMouseClicked(e -> {
            if (GlobalApp.vBoxUsu.isVisible()) {
                GlobalApp.vBoxUsu.setVisible(false);
            } else {
                GlobalApp.vBoxUsu.setVisible(true);
            }
        });

        // Invoicing submenu; the internal-register button is shown only when the company uses
        // staff, meaning its flag is anything other than "N".
        paneBtnFacturacion.setOnMouseClicked(e -> {
            //Abre el menú facturación
            actualizarMenu();
            spa.setVisible(false);
            spaClientes.setVisible(false);
            spaCajas.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);
            spaFacturacion.setVisible(true);

            //Validación de permisos menú facturación
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                btnRegistroInterno.setVisible(false);
            } else {
                btnRegistroInterno.setVisible(true);
            }
            btnFacturar.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.FACTURAR));
            btnPOS.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.POS));
            btnCrearFacturaCompra.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.FACTURACOMPRA));
            btnCrearProforma.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREARPROFORMA));
            btnVerFacturas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERFACTURAS));
            btnVerGastos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERGASTOS));
            btnVerProformas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERPROFORMAS));

        }
        );

        // Products and services submenu. The inventory buttons depend on the selected emitter's
        // inventory flag, while the products and services buttons depend only on permissions.
        paneBtnPS.setOnMouseClicked((MouseEvent e) -> {
            //Abre el menú de productos y servicios
            actualizarMenu();
            spa.setVisible(false);
            spaCajas.setVisible(false);
            spaClientes.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(true);

            // When initialize found no matching emitter this is null, and the four inventory
            // buttons and the about panel keep their current state.
            if (emisorSeleccionado != null) {
                // Si el ID es nulo tomo el primero de los emisores
                if (emisorSeleccionado.getId() == null) {
                    // Falls back to the first loaded emitter and stores it back into the field, so
                    // later clicks and any other reader of emisorSeleccionado use that emitter.
                    emisorSeleccionado = (EmisorDto) emisoresLista.get(0);
                }
                // Si tiene el inventario habilitado no muestro el acerca
                if (emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S")) {

                    //Validación de permisos menú inventario
                    btnInvSalidas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SALIDAS));
                    btnInvEntradas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.ENTRADAS));
                    btnAjustesInv.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.AJUSTES_INV));
                    btnReporteInventario.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
                    apAcercaInventario.setVisible(false);
                } else {
                    apAcercaInventario.setVisible(true);
                    btnInvSalidas.setDisable(true);
                    btnInvEntradas.setDisable(true);
                    btnReporteInventario.setDisable(true);
                    btnAjustesInv.setDisable(true);
                }
            }
            // Applied on every click, even when emisorSeleccionado is null.
            btnProductos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.PRODUCTOS));
            btnServicios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SERVICIOS));
        }
        );

        // Voucher-listing submenu; each of its six buttons follows its own permission.
        paneBtnComprobantes.setOnMouseClicked(e -> {
            //Abre el menú comprobantes
            actualizarMenu();
            spa.setVisible(false);
            spaCajas.setVisible(false);
            spaClientes.setVisible(false);
            spaFacturacion.setVisible(false);
            spaProductos.setVisible(false);
            spaComprobantes.setVisible(true);

            btnMH_facturas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_FACTURAS));
            btnMH_tiquete.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_TIQUETES));
            btnMH_credito.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_CREDITO));
            btnMH_debito.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_DEBITO));
            btnMH_recibidos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_RECIBIDOS));
            btnMH_recepcion.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_RECEPCION));
        });

        // The menu pane only hides stackMenu; the visibility of the inner scroll panes is left as
        // it was.
        paneBtnMenu.setOnMouseClicked(e -> closeMenu());

        // Each click loads a fresh DashboardView, so the dashboard's figures are fetched again by
        // that view, not taken from this controller's labels.
        paneBtnDashboard.setOnMouseClicked(e -> {
            try {
                lblRuta.setText("Inicio / Dashboard");
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/DashboardView.fxml"));
                AnchorPane ancho = fxmlLoader.load();
                panelPrincipal.getChildren().setAll(ancho);

            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // Sets the company button's label before any of the data loads below.
        getParametrosEmpresa();

        // Fills GlobalApp.menusUsuarioGlobal, which getPermisoMenu searches. It has to run before
        // the permission check below and before any submenu click, because all of them call
        // getPermisoMenu.
        getMenusUsuario();

        // cargarEmisores must run before the filter below and before any click on paneBtnPS, since
        // both read emisoresLista. If the load fails, emisoresLista stays empty.
        cargarEmisores();
        //Filtra el emisor seleccionado
        if (GlobalApp.idEmisor != null) {
            // Objects.equals treats two null ids as equal, and findAny picks one match; with no
            // match, orElse leaves the field null instead of the empty DTO.
            emisorSeleccionado = ((EmisorDto) emisoresLista
                    .stream()
                    .filter((c) -> Objects.equals(c.getId(), GlobalApp.idEmisor))
                    .findAny()
                    .orElse(null));
        }

        // This block runs after the filter above. The button starts disabled in the view and stays
        // so without a selected emitter; the inventario check tolerates a null flag.
        if (emisorSeleccionado != null && emisorSeleccionado.getId() != null) {
            if (emisorSeleccionado.getId() == null) {
                emisorSeleccionado = (EmisorDto) emisoresLista.get(0);
            }
            // Si tiene el inventario habilitado no muestro el acerca
            if (emisorSeleccionado.getInventarioActivo() != null && emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S")) {
                // The dashboard inventory-report button gets the same REPORTESINV permission as
                // the submenu's report button, but only when the emitter's inventory flag is "S".
                btnReporteInventarioDash.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
            } else {
                btnReporteInventarioDash.setDisable(true);
            }
        }

        // Cargar datos del dashboard
        cargarStats();

        // Banner de estado de pago
        cargarCompanyStatus();

    }

    /**
     * Asks StatsService for the dashboard figures of GlobalApp.idEmisor and GlobalApp.idSucursal
     * and writes them into the labels. It also sets GlobalApp.isCertificadoSeguridadVigente, which
     * other code can read. On failure only a modal is shown, and the labels and the flag keep
     * whatever values they had.
     */
    private void cargarStats() {
        StatsService statsService = (StatsService) AppContext.getInstance().get("StatsService");
        Respuesta respuesta = statsService.getDashboardData(GlobalApp.idEmisor, GlobalApp.idSucursal);
        if (respuesta.getEstado()) {
            dashboardDataDto = (DashboardDataDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblFecha.setText(dashboardDataDto.getFecha());
            lblTotalComprobantes.setText(dashboardDataDto.getCantidadComprobantes().toString());
            // Built as a leading space, the sign symbol from the DTO, the value and a percent
            // sign; for example, symbol "+" with 12 gives " +12%".
            lblDiferenciaComprobantes.setText(" " + dashboardDataDto.getComprobantesDiferenciaSimbolo() + dashboardDataDto.getComprobantesDiferencia().toString() + "%");
            // The colón sign is put in front of the amount formatted by formatterMoney, so 2500
            // shows as ₡2,500.00.
            lblTotalVentas.setText("₡" + formatterMoney.format(dashboardDataDto.getTotalVentas()));
            lblDiferenciaVentas.setText(" " + dashboardDataDto.getVentasDiferenciaSimbolo() + dashboardDataDto.getVentasDiferencia().toString() + "%");
            // The identification comes from the company held in GlobalApp, not from the dashboard
            // response.
            lblCedula.setText(GlobalApp.empresa.getIdentificacion());
            // This reads the emitter chosen by the filter in initialize, which runs before
            // cargarStats. When none matched, the name stays empty.
            if (emisorSeleccionado != null) {
                lblNombreEmisor.setText(emisorSeleccionado.getNombre());
            }

            // El estado del certificado se guarda en GlobalApp
            if (dashboardDataDto.getDiasExpiraCertificado() == -1) {
                GlobalApp.isCertificadoSeguridadVigente = false;
                lblCertificado.setText("❌ El certificado de seguridad de Hacienda ha vencido. Debe renovarse para poder facturar nuevamente.");
                lblCertificado.setTextFill(Color.RED);

            } else if (dashboardDataDto.getDiasExpiraCertificado() <= 30) {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("⚠ El certificado de seguridad de Hacienda vencerá en " + dashboardDataDto.getDiasExpiraCertificado() + " día(s). Recomendamos renovarlo cuanto antes para evitar interrupciones en la facturación.");
                lblCertificado.setTextFill(Color.ORANGE);

            } else {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("");
            }

        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos del dashboard.");
        }
    }

    /**
     * Loads the company's billing status for GlobalApp.idEmpresa. It fills the month, the monthly
     * fee and the message, makes exactly one of the three status labels visible, and sets
     * GlobalApp.alDia. A failed call shows a modal and changes nothing.
     */
    private void cargarCompanyStatus() {
        EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = service.getEmpresaStatus(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            EmpresaFacturacion obj = (EmpresaFacturacion) respuesta.getResultado(ESTADO.OK.VALUE());

            lblMes.setText(obj.getMes());
            // Same pattern as formatterMoney, so a fee of 15000 shows as "₡15,000.00 / mes".
            DecimalFormat formato = new DecimalFormat("#,##0.00");
            String valorFormateado = formato.format(obj.getMonto());
            lblMensualidad.setText("₡" + valorFormateado + " / mes");
            lblMensajePago.setText(obj.getMensaje());
            // The match is exact and case-sensitive. Active and pending both count as up to date
            // (alDia true); only "Vencido" sets it false. Any other string, or a different
            // spelling, throws AssertionError out of initialize.
            switch (obj.getEstado()) {
                case "Activo" ->  {
                    lblCuentaActiva.setVisible(true);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(false);
                    GlobalApp.alDia = true;
                }
                case "Pendiente de Pago" -> {
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(true);
                    lblCuentaVencida.setVisible(false);
                    GlobalApp.alDia = true;
                }
                case "Vencido" -> {
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(true);
                    GlobalApp.alDia = false;
                }
                default -> throw new AssertionError();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos de pago de la empresa.");
        }
    }

    /**
     * Stores the user's permitted menus in GlobalApp for getPermisoMenu. If the call fails,
     * GlobalApp.menusUsuarioGlobal keeps whatever it held before.
     */
    private void getMenusUsuario() {
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        Respuesta respuesta = service.getMenusUsuario(GlobalApp.idUsuario);
        if (respuesta.getEstado()) {
            GlobalApp.menusUsuarioGlobal = (List<UsuarioMenuDto>) respuesta.getResultado(ESTADO.OK.VALUE());
        } else {
            funcionesGenerales.MostrarModalInfo("Ocurrió un error obteniendo los menús para el usuario, intente más tarde.");
        }
    }

    /**
     * Admins pass every check. For other users it does a linear search of
     * GlobalApp.menusUsuarioGlobal for an entry whose menu equals the requested one; the first
     * match is enough, so duplicate entries change nothing. For example, if the list holds only
     * CLIENTES, then CLIENTES returns true and CREDITOS returns false.
     */
    private boolean getPermisoMenu(UsuarioMenuDto.MENU menu) {
        // Si el usuario es administrador no valido ningún acceso
        if (GlobalApp.usuarioAdmin) {
            return true;
        } else {
            UsuarioMenuDto menuUsuario = GlobalApp.menusUsuarioGlobal
                    .stream()
                    .filter(m -> m.getMenu().equals(menu))
                    .findFirst()
                    .orElse(null);
            // Si el item existe en la lista es porque el usuario tiene permisos y retorno verdadero
            return menuUsuario != null;
        }
    }

    /**
     * Asks EmisorService for the emitters of GlobalApp.idEmpresa and reads them under the
     * "Emisores" key, unlike the other calls here, which use ESTADO.OK.VALUE(). On success the
     * field gets a new list object, so a reference taken before this call still points at the old
     * list.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = (ObservableList<EmisorDto>) FXCollections.observableArrayList((List) respuesta.getResultado("Emisores"));
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los emisores.");
        }
    }

    /**
     * Puts the company name on the company button; any exception is caught and dropped, which
     * leaves the text defined in the view.
     */
    private void getParametrosEmpresa() {
        try {
            btnEmisor.setText(GlobalApp.empresa.getNombre());

        } catch (Exception e) {
        }
    }

    /**
     * Fetches the active billing cycle for the given emitter and shows the plan, the
     * processed-voucher count and the start and end dates in the Spanish day-month-year format. If
     * there is no active cycle, a modal is shown and cicloFacturacionActualDto keeps its old
     * value.
     */
    private void getCicloFacturacionActual(int idEmisor) {
        CicloFacturacionService service = (CicloFacturacionService) AppContext.getInstance().get("CicloFacturacionService");
        Respuesta respuesta = service.getCicloFacturacionActivo(idEmisor);
        if (respuesta.getEstado()) {
            cicloFacturacionActualDto = (CicloFacturacionDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblTipoCuenta.setText(cicloFacturacionActualDto.getDescripcionPlan());
            lblComprobantes.setText(cicloFacturacionActualDto.getCompProcesados().toString());
            lblFechaIni.setText(cicloFacturacionActualDto.getFechaInicio().format(formatter));
            lblFechaFin.setText(cicloFacturacionActualDto.getFechaFin().format(formatter));
        } else {
            funcionesGenerales.MostrarModalInfo("El emisor seleccionado no tiene ningún ciclo de facturación activo.");
        }
    }

    /**
     * Only ever shows the menu; hiding it is left to closeMenu and the handlers that set it
     * invisible.
     */
    private void actualizarMenu() {
        if (stackMenu.isVisible() == false) {
            stackMenu.setVisible(true);
        }
    }

    private void closeMenu() {
        stackMenu.setVisible(false);
    }

    /**
     * Reads GlobalApp.fechaExpiracionCert, parses it as "yyyy-MM-dd HH:mm:ss", and raises at most
     * one notification. A null value, or one that fails to parse (the failure is logged), raises
     * none.
     */
    private void procesarNotificaciones() {
        String fechaExpiracionCert = GlobalApp.fechaExpiracionCert;

        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date certExpiryDate = null;

        // Procesando la fecha de expiración para determinar si debe notificar algo o no
        if (fechaExpiracionCert != null) {
            try {
                if (fechaExpiracionCert != null) {
                    certExpiryDate = ft.parse(fechaExpiracionCert);
                }
            } catch (ParseException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (certExpiryDate != null) {
                Date today = new Date();
                // The difference in milliseconds is divided by 86400000, the number of
                // milliseconds in a day, and integer division truncates toward zero. So 36 hours
                // left gives 1, which falls in the warning range; 20 hours left gives 0, and 10
                // hours past expiry also gives 0, so both of those raise the expired error.
                long dateDiff = certExpiryDate.getTime() - today.getTime();
                long expiresIn = dateDiff / 86400000L;
                // Certificado vence en 15 días o menos
                if (expiresIn <= 15 && expiresIn >= 1) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Tu certificado de seguridad vence en " + expiresIn + " días.");
                }
                if (expiresIn <= 0) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Tu certificado de seguridad de Hacienda se encuentra vencido. Favor actualizarlo.");
                }
            }
        }
    }

    @FXML
    private void onBtnCerrarSesion(ActionEvent event) throws IOException {
        // Delegates to the helper, passing the scene that holds this window's content.
        funcionesGenerales.closeSession(panelPrincipal.getScene());
    }

    @FXML
    private void onBtnAcercaInventario() {
        funcionesGenerales.MostrarModalInfo("Si deseas adquir el modúlo de inventario completo, cantactanos por Whatsapp al número 5555-0100.");
    }

    /**
     * Quick-access entry that opens the regular POS window without checking the company's
     * simplified flag, unlike OnBtnCrearTiquetePos.
     */
    @FXML
    private void onBtnAccFactPos() {
        //Cierro el panel de accesos rápidos        
        GlobalApp.stackMenuGlobal.setVisible(false);

        //Abro en nueva ventana el POS
        mostrarFacturacionPos();

    }

    @FXML
    private void OnBtnVerReporteVentas() {
        //Cierro el panel de accesos rápidos        
        GlobalApp.stackMenuGlobal.setVisible(false);

        //Muestro el reporte de ventas
        mostrarReporteVentas();
    }

    @FXML
    private void onBtnAccVerFact() {
        //Cierro el panel de accesos rápidos        
        GlobalApp.stackMenuGlobal.setVisible(false);

        try {
            lblRuta.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturasViewController controller = fxmlLoader.getController();
            controller.setTipoComprobante("01");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnAccInv() {
        //Cierro el panel de accesos rápidos
        GlobalApp.stackMenuGlobal.setVisible(false);

        try {
            lblRuta.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("P");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMiFacturacion() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Mi facturación");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MiFacturacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void btnCambiarContra() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Mi cuenta");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnReporteSalarios() {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReporteColaboradoresView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCuenta() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Mi cuenta");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnUsuarios() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Usuarios");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/UsuarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnColaboradores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Colaboradores");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ColaboradoresView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void btnDatosUsu() {
        openInfoEmpresa();
        GlobalApp.vBoxUsu.setVisible(false);
    }

    @FXML
    private void onBtnMnuTiqueteElec(ActionEvent event) {
        closeMenu();
        tipoCom = "04";
        MyAsyncTaskLoading asyncTaskLoading = new MyAsyncTaskLoading();
        asyncTaskLoading.setDaemon(false);
        asyncTaskLoading.execute();
    }

    @FXML
    private void onBtnFacturasElectronicas(ActionEvent event) {
        closeMenu();
        tipoCom = "01";
        MyAsyncTaskLoading asyncTaskLoading = new MyAsyncTaskLoading();
        asyncTaskLoading.setDaemon(false);
        asyncTaskLoading.execute();
    }

    @FXML
    private void onBtnMnuCreditoElec(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = fxmlLoader.getController();
            haciendaViewController.setTipoComprobante("03");
            haciendaViewController.setInterno(true);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnRecibidos(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = fxmlLoader.getController();
            haciendaViewController.setInterno(false);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMnuDebitoElec(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = fxmlLoader.getController();
            haciendaViewController.setTipoComprobante("02");
            haciendaViewController.setInterno(true);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearFactura() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Facturar");
            AnchorPane ancho;
            //Muestro la appbase sin empleados
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
                ancho = fxmlLoader.load();
                FacturacionViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            } else {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionColView.fxml"));
                ancho = fxmlLoader.load();
                FacturacionColViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            }
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearRegistroInterno() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Registro > Interno");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/RegistroInternoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            RegistroInternoViewController controller = fxmlLoader.getController();
            controller.setTipoComprobanteGlobal("04");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearFacturaCompra() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Factura de Compra");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionCompraView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionCompraViewController controller = fxmlLoader.getController();
            controller.setTipoComprobanteGlobal("08");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearProforma() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación >  Crear proforma");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionProformaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionProformaViewController controller = fxmlLoader.getController();
            controller.setTipoComprobanteGlobal("01");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnVerProformas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación >  Ver proformas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProformasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProformasViewController controller = fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnVerGastos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación >  Ver gastos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/GastosView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnVerFacturas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturasViewController controller = fxmlLoader.getController();
            controller.setTipoComprobante("01");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnRecepcion() {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/RecepcionComprobanteView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearTiquete(ActionEvent event) {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Tiquete electrónico");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionViewController controller = fxmlLoader.getController();
            controller.setTipoComprobanteGlobal("04");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void OnBtnCrearTiquetePos(ActionEvent event) {
        closeMenu();

        //Mostrar el POS normal o el simplificado
        if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("N")) {
            mostrarFacturacionPos();
        } else {
            mostrarFacturacionPosSimplificado();
        }
    }

    /**
     * Shared by the quick-access entry; it swaps in the sales report view without setting any
     * values on its controller.
     */
    private void mostrarReporteVentas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Reporte de ventas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReporteVentasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ReporteVentasViewController controller = fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Opens the POS in a new non-modal Stage set to type "04", so the main window stays usable.
     * Each call creates another window. If loading fails, the error is logged and no window opens.
     */
    private void mostrarFacturacionPos() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        FacturacionPosViewController controller = fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");

        //Se prepara la ventana a mostrar
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        // The icon is loaded from a classpath resource path.
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle("Facturación electrónica SPACE");
        stage.initModality(Modality.NONE);

        //Muestra la ventana
        stage.show();
    }

    /**
     * Same as mostrarFacturacionPos, but for the simplified POS view and with its own window
     * title.
     */
    private void mostrarFacturacionPosSimplificado() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosSimpliView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        FacturacionPosSimpliViewController controller = fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");

        //Se prepara la ventana a mostrar
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle("Factux POS");
        stage.initModality(Modality.NONE);

        //Muestra la ventana
        stage.show();
    }

    @FXML
    private void onBtnMnuVerAjustesInv() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Ajustes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/AjustesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            AjustesInventarioViewController controller = fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMnuVerProductos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("P");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMnuVerServicios() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Servicios");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("S");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnInvEntradas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Entradas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientoInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientoInventarioViewController controller = fxmlLoader.getController();
            controller.setTipoMovimiento("ENT");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnInvSalidas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Salidas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientoInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientoInventarioViewController controller = fxmlLoader.getController();
            controller.setTipoMovimiento("SAL");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnReporteInventario() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Reportes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReportesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMnuInfoEmpresa() {
        //Abre el panel de Parámetros de la empresa
        openInfoEmpresa();
        closeMenu();
    }

    /**
     * Shared by the menu entry and the user box's data button; neither closes anything before it
     * runs.
     */
    private void openInfoEmpresa() {
        try {
            lblRuta.setText("Inicio > Parámetros > Empresa");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ParametrosGeneView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnEmisores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Emisores");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/EmisorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnReceptores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Clientes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCreditos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Créditos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovCreditoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnClientes() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Clientes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ReceptorViewController controller = fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnSucursales(ActionEvent event) {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Sucursales");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/SucursalView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCierres() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Cajas > Cajas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CajasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnAbrirCaja() {
        closeMenu();

        // Si no existe una caja abierta se muestra la ventana de apertura
        if (!funcionesGenerales.isCajaAbierta()) {
            lblRuta.setText("Inicio > Cajas > Abrir caja");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CrearCajaView.fxml"));
            Parent root = null;
            try {
                root = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            CrearCajaViewController controller = fxmlLoader.getController();
            controller.setUltimaCaja(funcionesGenerales.getUltimaCaja());

            FuncionesGenerales.showView(root);

        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Ya existe una caja abierta, debe cerrar la caja actual para continuar.");
        }

    }

    @FXML
    private void onBtnCerrarCaja() {
        closeMenu();

        // Si existe una caja abierta se muestra la ventana de cierre
        if (funcionesGenerales.isCajaAbierta()) {
            lblRuta.setText("Inicio > Cajas > Cierres de cajas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CerrarCajaView.fxml"));
            Parent root = null;
            try {
                root = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            CerrarCajaViewController controller = fxmlLoader.getController();
            controller.setCierreCajaDto(null, null);

            FuncionesGenerales.showView(root);

        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe existir una caja abierta para continuar.");
        }

    }

    @FXML
    private void onBtnOtrosEgresos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Egresos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = fxmlLoader.getController();
            controller.setTipoMovimiento("E");
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnRetirosEfectivo() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Retiros efectivo");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = fxmlLoader.getController();
            controller.setTipoMovimiento("R");
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnOtrosIngresos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Ingresos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = fxmlLoader.getController();
            controller.setTipoMovimiento("I");
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCierreMes() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Cierres de mes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CierresMesView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            CierresMesViewController controller = fxmlLoader.getController();

            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCrearCierreMes() {
        closeMenu();
        lblRuta.setText("Inicio > Cajas > Cierres de mes");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CerrarCajaMesView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

        FuncionesGenerales.showView(root);
    }

    @FXML
    private void onBtnNueva() {
        stackMenu.setVisible(false);

        try {
            lblRuta.setText("Inicio > Facturación > Facturar");
            AnchorPane ancho;
            //Muestro la appbase sin empleados
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
                ancho = fxmlLoader.load();
                FacturacionViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            } else {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionColView.fxml"));
                ancho = fxmlLoader.load();
                FacturacionColViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            }

            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Loads the voucher-listing view in three phases: onPreExecute shows the overlay,
     * doInBackground loads and fills the view off the UI thread, and onPostExecute installs it. It
     * reads the outer tipoCom field as it stands when doInBackground runs.
     */
    private class MyAsyncTaskLoading extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute, so the view loaded in the background is
         * the one installed afterwards.
         */
        AnchorPane ancho;

        @Override
        public void onPreExecute() {
            paneLoading.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {

            try {
                // Posted with Platform.runLater because doInBackground does not run on the JavaFX
                // application thread, and label text has to change on that thread.
                Platform.runLater(() -> lblRuta.setText("Inicio > Comprobantes Ministerio Hacienda"));
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
                ancho = fxmlLoader.load();
                ComprobanteHaciendaViewController haciendaViewController = fxmlLoader.getController();
                haciendaViewController.setInterno(true);
                haciendaViewController.setTipoComprobante(tipoCom);
                haciendaViewController.cargarComprobantes();

            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Returns true whether the load worked or not; onPostExecute does not look at the
            // flag.
            return true;

        }

        @Override
        public void onPostExecute(Boolean success) {
            // Installs the loaded view and then hides the overlay, so the overlay stays up until
            // the content changes.
            panelPrincipal.getChildren().setAll(ancho);
            paneLoading.setVisible(false);
        }

        /**
         * Runs on the UI thread after {@link publishProgress} is invoked.
         *
         * @see AsyncTask#onPreExecute()
         * @see AsyncTask#onPostExecute
         * @see AsyncTask#doInBackground
         */
        @Override
        public void progressCallback(Integer... params) {

        }
    };

}
