/*
 * JavaFX controller for an inventory screen that lists products or services in a table, filtered
 * by emitter, branch, description text and a type code. Startup fills the emitter combo for
 * GlobalApp.idEmpresa, then the branch combo for the chosen emitter, then runs the first query.
 * Every query goes through getProductosServicios, which searches by emitter or by branch depending
 * on the selected emitter's inventory-sharing flag. Create and edit both load
 * MantProductoServicioView.fxml and configure its controller through setters before showing it,
 * and delete asks for confirmation and then reloads the list. setTipo writes lblTitulo and
 * reloads, so it needs the FXML fields injected first; until it is called, queries pass tipo as
 * null.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.ProductoServicioTv;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ProductoServicioViewController implements Initializable {

    @FXML JFXButton btnCrearPS;

    @FXML
    private Label lblTitulo;
    
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    
    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private TableView<ProductoServicioLte> tv_productoServicio;

    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo;

    @FXML
    private TableColumn<ProductoServicioLte, String> tbcTipo;

    @FXML
    private TableColumn<ProductoServicioLte, String> tbcUnidad;

    @FXML
    private TableColumn<ProductoServicioLte, String> tbcDetalle;

    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcImpuesto;
    
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcPrecioUnidad;

    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcPrecioImp;

    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcStock;
    
    @FXML
    private TextField txtDescripcion;
    
    ObservableList<ProductoServicioTv> productosServiciosTv;
    
    ObservableList<ProductoServicioLte> productosServicios;
    
    /**
     * Full record fetched by id for the last edit or delete action, since table rows only carry
     * the lighter ProductoServicioLte data.
     */
    ProductoServicioDto productosServicioSeleccionado;
    
    ObservableList<EmisorDto> emisoresLista;
    
    /**
     * Its getInventarioCompartido value picks the query path. cargarEmisores, initialize and
     * onCbxEmisorChanged keep it in step with cbxEmisor.
     */
    EmisorDto emisorSeleccionado = null;
    
    ObservableList<SucursalEmisorDto> sucursalLista;
    
    /**
     * Locale.ENGLISH groups thousands with commas and uses a dot for decimals, so 1234.5 is shown
     * as "1,234.5". Only the tax column uses it.
     */
    NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Passed unchanged to both service queries. setTipo treats "P" in any case as products and any
     * other non-null value as services.
     */
    String tipo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {        
        // This selects the first emitter and sets emisorSeleccionado. The inventory-sharing flag
        // in every later query is read from emisorSeleccionado, which follows the selected emitter.
        cargarEmisores();
        
        // Replaces the default first selection with the emitter whose id equals the one stored in
        // GlobalApp.idEmisor.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
            cbxEmisor.getSelectionModel().select(emi);
            emisorSeleccionado = emi;
        }

        // Branches must be loaded before the GlobalApp.idSucursal lookup below, because that
        // lookup searches cbxSucursal's items.
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());

        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
            cbxSucursal.getSelectionModel().select(suc);
        }

        crearRelacionTv();
        // The first query runs only when both combos have a selection, for example not when the
        // branch service failed and left cbxSucursal empty.
        if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
            getProductosServicios(
                cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                txtDescripcion.getText(),
                emisorSeleccionado.getInventarioCompartido(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId()
            );
        }
       
    }   
    
    /**
     * Fills the branch combo with the branches of the given emitter, read under result key
     * "SucursalEmisor", and selects the first one. The old items are cleared before the response
     * is checked, so a failed response leaves the combo empty, and callers' isEmpty checks then
     * skip the product query.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta;
        respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }
    
    @FXML
    private void OnBtnCrearPs(ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantProductoServicioView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        MantProductoServicioViewController psViewController = fxmlLoader.getController();
        psViewController.setCodigoDefecto(null);
        psViewController.setIdSucursalDefecto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        psViewController.setNuevo(true);
        psViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        FuncionesGenerales.showView(root);
    }
    
    @FXML
    private void onBtnBuscar(ActionEvent event){
        getProductosServicios(
                cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                txtDescripcion.getText(),
                emisorSeleccionado.getInventarioCompartido(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId()
        );
    }
    
    /**
     * The flag is compared case-insensitively against "S" and "N". The list is read under the key
     * ESTADO.OK.VALUE(). When the service reports failure, the table keeps its previous rows.
     */
    private void getProductosServicios(Integer idEmisor, String descripcion, String comparteInventario, Integer IdSucursal){
        ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
        // Con inventario compartido se consulta por emisor; si no, por sucursal
        if(comparteInventario.equalsIgnoreCase("S")){
            
            respuesta = productoServicioService.getProductoServicioNombre(idEmisor, descripcion, tipo, true);
        }else if(comparteInventario.equalsIgnoreCase("N")){
            respuesta = productoServicioService.getProductoServicioSucursal(idEmisor, descripcion, IdSucursal, tipo, true);
        }
        
        if (respuesta.getEstado()) {
            productosServicios = FXCollections.observableArrayList((List<ProductoServicioLte>) respuesta.getResultado(ESTADO.OK.VALUE()));
            // Empties the list currently shown, which is the previous productosServicios, before
            // the new list takes its place.
            tv_productoServicio.getItems().clear();
            tv_productoServicio.setItems(productosServicios);
        }
    }
    
    private void crearRelacionTv(){
        // Each factory returns the row's own property object, so cells update when those
        // properties change later.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcTipo.setCellValueFactory(cd -> cd.getValue().tipo);
        tbcUnidad.setCellValueFactory(cd -> cd.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().descripcion);
        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnidad);
        tbcPrecioImp.setCellValueFactory(cd -> cd.getValue().precioConImp);
        tbcStock.setCellValueFactory(cd -> cd.getValue().existencia);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);        
        
        // Only the tax column gets a custom cell, so that its amount goes through currencyFormat.
        // The other numeric columns use the default rendering.
        tbcImpuesto.setCellFactory(tc -> new TableCell<ProductoServicioLte, Number>() {
            @Override
            protected void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                // Table cells are reused for other rows, so an empty cell must clear its text, or
                // it would keep a stale amount.
                if (empty) {
                    setText(null);
                } else {
                    setText(currencyFormat.format(price));
                }
            }
        });
    }
    
    /**
     * Loads the emitters of GlobalApp.idEmpresa under result key "Emisores", selects the first one
     * and records it in emisorSeleccionado. On failure the combo is left as it was.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta;
        respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
        }
    }
    
    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
            try {
                cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            } catch (Exception e) {

            }
            // Guards the query against an empty branch combo, which is what a failed branch
            // response leaves.
            if (!cbxSucursal.getSelectionModel().isEmpty()) {
                getProductosServicios(
                    cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                    txtDescripcion.getText(),
                    emisorSeleccionado.getInventarioCompartido(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId()
                );
            }
        }
    }
    
    @FXML
    private void onBtnVerEditar(){
        if(tv_productoServicio.getSelectionModel().getSelectedItem() != null){
            productosServicioSeleccionado = getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            if (productosServicioSeleccionado != null) {
                editarProductoServicio(productosServicioSeleccionado);
            }
        }     
    }
    
    @FXML
    private void onBtnVerEliminar(){
        if(tv_productoServicio.getSelectionModel().getSelectedItem() != null){
            productosServicioSeleccionado = getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            // The confirmation dialog is shown only after the record was found; the service call
            // runs only if the user confirms.
            if(productosServicioSeleccionado != null && funcionesGenerales.getConfirmacionEliminacion()){
                ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
                Respuesta respuesta = service.deleteProductoServicio(productosServicioSeleccionado.getId());
                if(respuesta.getEstado()){
                    NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Producto/Servicio eliminado correctamente.");
                }else{
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al eliminar el Producto/Servicio, intente de nuevo.");
                }

                // The list is reloaded whether or not the delete succeeded, so the table matches
                // the server state either way.
                if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
                    getProductosServicios(
                        cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                        txtDescripcion.getText(),
                        emisorSeleccionado.getInventarioCompartido(),
                        cbxSucursal.getSelectionModel().getSelectedItem().getId()
                    );
                }   
                
            }
        }        
    }
       
    /**
     * Opens the same maintenance view in edit mode, passing the record's code and the record
     * itself along with the current emitter and branch.
     */
    public void editarProductoServicio(ProductoServicioDto ps) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantProductoServicioView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        MantProductoServicioViewController psViewController = fxmlLoader.getController();
        psViewController.setNuevo(false);
        psViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        psViewController.setIdSucursalDefecto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        psViewController.setCodigoDefecto(ps.getCodigo());
        psViewController.setPsSeleccionado(ps);
        FuncionesGenerales.showView(root);
        
        // Reloads the list once showView returns, so edits made in the maintenance view can appear
        // in the table.
        if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
            getProductosServicios(
                cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                txtDescripcion.getText(),
                emisorSeleccionado.getInventarioCompartido(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId()
            );
        }
    }
        
    /**
     * Fetches one record by id under result key "ProductoServicio". On failure it shows an info
     * modal and returns null, which every caller checks.
     */
    private ProductoServicioDto getPsById(int id){
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = service.getProductoServicioId(id);
        ProductoServicioDto psDto = null;
        if(respuesta.getEstado()){
            psDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        }else{
            funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
        }
        return psDto;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Stores the type, sets the title (for example "p" gives the products title) and reloads with
     * the new filter. A null type is stored, but the title and list stay unchanged.
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
        if(tipo != null){
           if(tipo.equalsIgnoreCase("P")){
                lblTitulo.setText("Inventario de productos");
            }else{
                lblTitulo.setText("Inventario de servicios");
            } 
           if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
                getProductosServicios(
                    cbxEmisor.getSelectionModel().getSelectedItem().getId(),
                    txtDescripcion.getText(),
                    emisorSeleccionado.getInventarioCompartido(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId()
                );
            }
        }        
    }
    
}
