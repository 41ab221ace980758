/*
 * Controller for a dialog that searches products or services by name and hands back one chosen
 * record, loaded in full. The opener sets idEmisor, idSucursal and invCompartido through the
 * setters before any search. onBtnBuscar uses them to ask ProductoServicioService for lightweight
 * rows, which fill the table. A double click or onBtnGuardar fetches the full ProductoServicioDto
 * for the picked row by id, sets selecciono and hides the window. Cancel hides the window and
 * clears both.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.ProductoServicioTv;
import solridor.service.ProductoServicioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class BusquedaProductoServicioViewController implements Initializable {

    @FXML
    private JFXButton btnCancelar;
    @FXML
    private TextField txtNombre;

    /**
     * The list bound to the table, replaced by each search whose response succeeds.
     */
    ObservableList<ProductoServicioLte> productosServiciosTv;
    /**
     * Null until a pick loads, and reset to null by cancel or by a failed load.
     */
    ProductoServicioDto productosServicioSeleccionado;

    /**
     * Passed unchanged to whichever service query the search picks, so it must be set before the
     * first search.
     */
    Integer idEmisor = null;
    @FXML
    private TableView<ProductoServicioLte> tv_productoServicio;

    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcDetalle;

    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcPrecioImp;
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcStock;
    
    private Integer idSucursal;
    /**
     * Chooses the query in getProductosServicios: "S" searches by emitter without the branch, "N"
     * searches within idSucursal. Both comparisons ignore case.
     */
    private String invCompartido;
    
    
    
    /**
     * True only after a pick whose full record loaded. isModifico and isSelecciono both read this
     * one flag, and both setters write it.
     */
    public boolean selecciono = false;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A custom row factory lets each row handle its own double click. The isEmpty check
        // ignores the filler rows below the last item.
        tv_productoServicio.setRowFactory(tv -> {
            TableRow<ProductoServicioLte> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    ProductoServicioLte data = row.getItem();
                    Stage stage = (Stage) this.btnCancelar.getScene().getWindow();
                    // The full record is loaded on demand, so the choice reflects the service's
                    // current data rather than the row shown. A failed load is no choice.
                    productosServicioSeleccionado = getPsById(data.getId());
                    selecciono = productosServicioSeleccionado != null;
                    // Hiding comes after both fields are set, so whatever runs when the window
                    // hides sees the final choice.
                    stage.hide();
                }
            });
            return row;
        });
        
        crearRelacionTv();
    }

    
    @FXML
    private void onBtnCancelar(ActionEvent event) {
        // Hides first and then clears, so a pick made earlier in this dialog's life is discarded.
        Stage stage = (Stage) this.btnCancelar.getScene().getWindow();
        stage.hide();
        selecciono = false;
        productosServicioSeleccionado=null;
    }

    @FXML
    private void onBtnGuardar() {
        Stage stage = (Stage) this.btnCancelar.getScene().getWindow();

        // Same load-by-id path as the double click. With no row selected, an info modal appears
        // and the window stays open.
        if (!(tv_productoServicio.getSelectionModel().isEmpty())
                && tv_productoServicio.getSelectionModel().getSelectedItem() != null) {
            productosServicioSeleccionado = getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            selecciono = productosServicioSeleccionado != null;
            stage.hide();
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un producto/servicio.");
        }
    }

    private void seleccionarProductoServicio() {
        
    }

    @FXML
    private void onBtnBuscar() {
        // The three filter values come from fields set by the opener. Only the name comes from the
        // dialog.
        getProductosServicios(this.idEmisor,this.idSucursal,this.invCompartido);
    }

    private void crearRelacionTv() {
        // Each factory returns the row's own property objects, so a cell follows later changes to
        // that property.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().descripcion);
        tbcPrecioImp.setCellValueFactory(cd -> cd.getValue().precioConImp);
        tbcStock.setCellValueFactory(cd -> cd.getValue().existencia);
    }

    private ProductoServicioDto getPsById(int id) {
        // The service is looked up by key in the AppContext registry on every call.
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = service.getProductoServicioId(id);

        ProductoServicioDto psDto = null;

        // On failure the modal is shown and null is returned, which both callers turn into
        // selecciono false.
        if (respuesta.getEstado()) {
            psDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
        }
        return psDto;
    }

    private void getProductosServicios(Integer idEmisor,Integer idSucursal,String invCompartido) {

        ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta=null;
        if(invCompartido.equalsIgnoreCase("S")){
            // The name text is passed as typed, together with "A" and true, to both queries.
            respuesta = productoServicioService.getProductoServicioNombre(idEmisor, this.txtNombre.getText(),"A",true);
        }else if(invCompartido.equalsIgnoreCase("N")){
            respuesta = productoServicioService.getProductoServicioSucursal(idEmisor, this.txtNombre.getText(),idSucursal,"A",true);
        }
       
        // When the response fails, the table keeps showing the previous results.
        if (respuesta.getEstado()) {
            productosServiciosTv = FXCollections.observableArrayList((List<ProductoServicioLte>) respuesta.getResultado(ESTADO.OK.VALUE()));
            // This empties the old bound list before the new one takes its place.
            tv_productoServicio.getItems().clear();
            tv_productoServicio.setItems(productosServiciosTv);
        }
    }
    
    
    public boolean isModifico() {
        return selecciono;
    }

    public void setModifico(boolean selecciono) {
        this.selecciono = selecciono;
    }

    private ObservableList<ProductoServicioTv> converterTv(ObservableList<ProductoServicioDto> productosServicios) {
        ObservableList<ProductoServicioTv> productosServiciosTv = FXCollections.observableArrayList();
        for (ProductoServicioDto psDto : productosServicios) {
            ProductoServicioTv psTv = new ProductoServicioTv(psDto);
            productosServiciosTv.add(psTv);
        }

        return productosServiciosTv;

    }

    public ProductoServicioDto getProductosServicioSeleccionado() {
        return productosServicioSeleccionado;
    }

    public void setProductosServicioSeleccionado(ProductoServicioDto productosServicioSeleccionado) {
        this.productosServicioSeleccionado = productosServicioSeleccionado;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public boolean isSelecciono() {
        return selecciono;
    }

    public void setSelecciono(boolean selecciono) {
        this.selecciono = selecciono;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public void setInvCompartido(String invCompartido) {
        this.invCompartido = invCompartido;
    }
    
    
}
