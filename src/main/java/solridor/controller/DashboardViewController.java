/*
 * Fills the dashboard screen when it loads and lets its buttons swap in other screens.
 * `initialize` first loads the company's emitters, then finds the one whose id equals
 * `GlobalApp.idEmisor` and sets the inventory-report button from it. After that it fills the sales
 * and receipt figures plus the certificate alert, and then the company's billing status. Along the
 * way it writes the static flags `GlobalApp.isCertificadoSeguridadVigente` and `GlobalApp.alDia`.
 * Most button handlers set the breadcrumb `GlobalApp.lblRutaGlobal`, load an FXML view and replace
 * the children of `GlobalApp.panelPrincipalGlobal` with it. The point-of-sale handler opens its
 * own window instead.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.GlobalApp;
import solridor.model.UsuarioMenuDto;
import solridor.service.EmisorService;
import solridor.service.EmpresaService;
import solridor.service.StatsService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DashboardViewController implements Initializable {

    @FXML
    private Label lblFecha, lblNombreEmisor, lblCedula, lblTotalVentas, lblTotalComprobantes;
    @FXML
    private Label lblDiferenciaVentas, lblDiferenciaComprobantes, lblCertificado;
    @FXML
    private JFXButton btnEmisor, btnReporteInventario;
    @FXML
    private Label txtPrueba, lblMes, lblMensualidad, lblCuentaActiva, lblCuentaPendiente, lblCuentaVencida, lblMensajePago;

    /**
     * Used only to show the error modals when a service call reports failure.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Starts as an empty instance and keeps it when `GlobalApp.idEmisor` is null. Otherwise
     * `initialize` replaces it with the matching emitter from `emisoresLista`, or with null when
     * none matches.
     */
    EmisorDto emisorSeleccionado = new EmisorDto();
    DashboardDataDto dashboardDataDto = new DashboardDataDto();
    
    /**
     * Starts empty and is replaced as a whole by `cargarEmisores` on success. If loading fails it
     * stays empty, so the emitter lookup in `initialize` finds nothing.
     */
    ObservableList<EmisorDto> emisoresLista = FXCollections.observableArrayList();
    /**
     * Two fixed decimals with thousands grouping, using the default locale's symbols: 1234567.5
     * becomes "1,234,567.50" under an English locale.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    @Override
    public void initialize(URL url, ResourceBundle rb) {   
        
        // Must run before the lookup below, because the lookup searches the list this call fills.
        cargarEmisores();
        
        // The button text is the company name, not the selected emitter's name.
        btnEmisor.setText(GlobalApp.empresa.getNombre());
        
        // Compares ids with `Objects.equals`, so the ids may be boxed values. `findAny` yields
        // null when no emitter in the list has that id.
        if (GlobalApp.idEmisor != null)
            emisorSeleccionado = emisoresLista.stream().filter(c -> Objects.equals(c.getId(),
                    GlobalApp.idEmisor)).findAny().orElse(null);
        
        if(emisorSeleccionado!=null){
            // The inventory report is enabled only when the emitter's inventory flag is "S" (any
            // case) and the user holds the REPORTESINV menu permission. A null emitter leaves the
            // button as the FXML defines it.
            if (emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S"))
                btnReporteInventario.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
           else
               btnReporteInventario.setDisable(true);
        }
        
        cargarStats();
        cargarCompanyStatus();
    }
    
    /**
     * Asks the stats service for data scoped to the current emitter and branch, then writes the
     * figures into the labels. It also sets the certificate flag from the days left on the
     * certificate.
     */
    private void cargarStats() {
        StatsService statsService = (StatsService) AppContext.getInstance().get("StatsService");
        Respuesta respuesta = statsService.getDashboardData(GlobalApp.idEmisor, GlobalApp.idSucursal);

        // On failure only a modal is shown, and every label keeps its FXML text.
        if (respuesta.getEstado()) {
            dashboardDataDto = (DashboardDataDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblFecha.setText(dashboardDataDto.getFecha());

            lblTotalComprobantes.setText(dashboardDataDto.getCantidadComprobantes().toString());
            // The leading space separates the value from nearby content. With symbol "+" and
            // difference 12.5 the label reads " +12.5%".
            lblDiferenciaComprobantes.setText(" " + dashboardDataDto.getComprobantesDiferenciaSimbolo()
                    + dashboardDataDto.getComprobantesDiferencia().toString() + "%");

            // Amounts are shown with the colón sign and the shared two-decimal formatter.
            lblTotalVentas.setText("₡" + formatter.format(dashboardDataDto.getTotalVentas()));
            lblDiferenciaVentas.setText(" " + dashboardDataDto.getVentasDiferenciaSimbolo()
                    + dashboardDataDto.getVentasDiferencia().toString() + "%");

            //datos del emisor
            if (emisorSeleccionado != null) {
                lblCedula.setText(emisorSeleccionado.getNumeroIdentificacion());
                lblNombreEmisor.setText(emisorSeleccionado.getNombre());
            }

            //ALERTA DE CERTIFICADO
            if (dashboardDataDto.getDiasExpiraCertificado() == -1) {
                GlobalApp.isCertificadoSeguridadVigente=false;
                lblCertificado.setText("❌ El certificado de seguridad de Hacienda ha vencido. Debe renovarse para poder facturar nuevamente.");
                lblCertificado.setTextFill(Color.RED);
            } else if (dashboardDataDto.getDiasExpiraCertificado() <= 30) {
                GlobalApp.isCertificadoSeguridadVigente=true;
                lblCertificado.setText("⚠ El certificado de seguridad de Hacienda vencerá en "
                         + dashboardDataDto.getDiasExpiraCertificado() +  " día(s). " +
                         "Recomendamos renovarlo cuanto antes para evitar interrupciones en la facturación.");
                lblCertificado.setTextFill(Color.ORANGE);
            } else {
                GlobalApp.isCertificadoSeguridadVigente=true;
                lblCertificado.setText("");
            }

        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos del dashboard.");
        }
    }
    
     /**
      * Loads every emitter of `GlobalApp.idEmpresa` into `emisoresLista`. On failure it leaves the
      * existing list as it is.
      */
     private void cargarEmisores(){
        //cargar lista emisores de empresa
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            // The result under key "Emisores" is cast to a list without a check. It is wrapped in
            // a new observable list rather than added to the old one.
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los emisores.");
        }
   }
     
     
     /**
      * Administrators get every menu. Other users qualify when any entry in
      * `GlobalApp.menusUsuarioGlobal` has this menu; `findFirst` returning non-null is the same
      * test as `anyMatch`.
      */
     private boolean getPermisoMenu(UsuarioMenuDto.MENU menu){

        if (GlobalApp.usuarioAdmin)
            return true;
        
        return GlobalApp.menusUsuarioGlobal.stream()
                    .filter(m -> m.getMenu().equals(menu))
                    .findFirst().orElse(null)!=null;
    }
     
    /**
     * Hides the floating menu, then picks the billing view by the company's collaborator setting.
     * "N" (any case) loads `FacturacionView`; anything else loads `FacturacionColView`.
     */
    @FXML
    private void onBtnNueva() {
       
        GlobalApp.stackMenuGlobal.setVisible(false);
                
        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Facturación > Facturar");
            FXMLLoader fxmlLoader;
            AnchorPane ancho;
            
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")){
                fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
                // The controller exists only after `load`, so the receipt type "01" must be set
                // afterwards.
                ancho = fxmlLoader.load();
                FacturacionViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            }
            else{
                fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionColView.fxml"));
                ancho = fxmlLoader.load();
                FacturacionColViewController controller = fxmlLoader.getController();
                controller.setTipoComprobanteGlobal("01");
            }
            

            // `setAll` drops whatever view was showing and puts the new one in its place.
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            // If loading fails the error is logged and the panel keeps its old view, but the
            // breadcrumb has already changed and the menu is hidden.
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the account screen into the main panel. This handler does not hide the floating menu.
     */
    @FXML
    private void onBtnCuenta() {

        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Ajustes > Mi cuenta");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the shared product/service view in product mode "P". `onBtnAccInv` does the same after
     * hiding the floating menu.
     */
    @FXML
    private void onBtnMnuVerProductos() {

        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("P");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs only when `initialize` left the button enabled, which needs the inventory flag and the
     * permission.
     */
    @FXML
    private void onBtnReporteInventario() {

        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Reportes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReportesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same view as the product handler, set to service mode "S".
     */
    @FXML
    private void onBtnMnuVerServicios() {

        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Servicios");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("S");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Delegates to `openInfoEmpresa`.
     */
    @FXML
    private void onBtnMnuInfoEmpresa() {
        openInfoEmpresa();
    }

    private void openInfoEmpresa() {

        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Parámetros > Empresa");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ParametrosGeneView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hides the floating menu before it loads the clients view into the main panel.
     */
    @FXML
    private void onBtnClientes() {
        
        GlobalApp.stackMenuGlobal.setVisible(false);
        
        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Parámetros > Clientes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the point-of-sale screen in its own non-modal window with receipt type "04". The main
     * panel and breadcrumb stay unchanged.
     */
    @FXML
    private void onBtnAccFactPos() {
        
        GlobalApp.stackMenuGlobal.setVisible(false);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                .getResource("/solridor/view/FacturacionPosView.fxml"));

        Parent root = null;

        try {

            root = fxmlLoader.load();

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class
                    .getName()).log(Level.SEVERE, null, ex);
            // Returns early on a load failure, so no window is built around a null root.
            return;
        }

        FacturacionPosViewController controller = fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");

        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        // The icon path is resolved as a URL string by `Image`.
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle("Facturación electrónica SPACE");
        stage.initModality(Modality.NONE);
        stage.show();
    }

    /**
     * Opens the receipts list filtered to type "01", the same code the billing handler passes.
     */
    @FXML
    private void onBtnAccVerFact() {
        
        GlobalApp.stackMenuGlobal.setVisible(false);
        
        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturasViewController controller = fxmlLoader.getController();

            controller.setTipoComprobante("01");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnAccInv() {
        
        GlobalApp.stackMenuGlobal.setVisible(false);
        
        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioViewController controller = fxmlLoader.getController();
            controller.setTipo("P");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Fetches the company's billing status and shows the month, the monthly fee and the payment
     * message. The status text decides which one of the three status labels is visible.
     */
    private void cargarCompanyStatus() {
        EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = service.getEmpresaStatus(GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            EmpresaFacturacion obj = (EmpresaFacturacion) respuesta.getResultado(ESTADO.OK.VALUE());

            lblMes.setText(obj.getMes());
            // Same two-decimal pattern as the `formatter` field, built again locally: 25000
            // becomes "₡25,000.00 / mes" under an English locale.
            DecimalFormat formato = new DecimalFormat("#,##0.00");
            String valorFormateado = formato.format(obj.getMonto());

            lblMensualidad.setText("₡" + valorFormateado + " / mes");
            lblMensajePago.setText(obj.getMensaje());

            // `alDia` stays true for "Activo" and "Pendiente de Pago" and becomes false only for
            // "Vencido". Matching is exact and case-sensitive.
            switch (obj.getEstado()) {
                case "Activo" -> {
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
                // Any other status string throws `AssertionError` here, which ends `initialize`.
                default -> throw new AssertionError();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos de pago de la empresa.");
        }
    }

}
