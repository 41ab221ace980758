/*
 * Drives a JavaFX form that creates or edits one product or service record for an emitter and a
 * branch. initialize fills the fixed lookup combos and attaches listeners that revert malformed
 * numeric input and recompute tax and prices as the price or rate changes. A caller then sets up
 * the form through setEmisor (which loads branches and is needed for saving), setNuevo, and, when
 * editing, setPsSeleccionado with setCodigoDefecto and setIdSucursalDefecto; setPsSeleccionado can
 * match a branch only after setEmisor has filled the branch list. Saving runs OnGuardarPS, then
 * validar, then validaTarifaImpuesto, then guardarProductoServicio, which checks for a duplicate
 * code, builds a ProductoServicioDto from the controls, sends it to the service and hides the
 * window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CabysTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoCodigoPsDto;
import solridor.model.TipoImpuestoDto;
import solridor.model.TipoPS;
import solridor.model.UnidadMedidaDto;
import solridor.service.CabysService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.service.TarifaImpuestoService;
import solridor.service.TipoCodigoPsService;
import solridor.service.TipoImpuestoService;
import solridor.service.UnidadMedidaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import static java.math.RoundingMode.HALF_UP;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class MantProductoServicioViewController implements Initializable {
    @FXML JFXButton btnGuardar;
    @FXML JFXButton btnCancelar;
    @FXML ComboBox<UnidadMedidaDto> cbxUnidadMedida;
    @FXML ComboBox<TipoCodigoPsDto> cbxTipoCodigo;
    @FXML ComboBox<TarifaImpuestoDto> cbxTarifaImpuesto;
    @FXML ComboBox<TipoImpuestoDto> cbxTipoImpuesto;
    @FXML ComboBox<TipoPS> cbxTipoPS;
    @FXML TextField txtFactorIVA;
    
    @FXML TextField txtCodigoCabys;
    @FXML TextField txtDescripcionCabys;
    @FXML TextField txtImpuestoCabys;
    @FXML TextField txtBaseImponible;
    
    @FXML TextField txtTarifaImpuestoIVA;
    
    @FXML TextField txtCodigo;
    @FXML TextField txtDescripcion;
    @FXML TextField txtPrecioU;
    @FXML TextField txtExistencia;
    @FXML TextField txtTarifaImpuesto;
    @FXML TextField txtMontoImp;
    @FXML TextField txtPrecioConImp;
    @FXML TextField txtPrecioSinImp;
    @FXML TextField txtPrecioCosto;
    @FXML TextField txtTag;
    @FXML private JFXCheckBox checkExento;
    @FXML private JFXCheckBox checkActivo;
    @FXML private JFXCheckBox checkIncluyeImp;
    @FXML private JFXCheckBox checkActivarIva; 
    
    @FXML private AnchorPane anPaneImp;
    @FXML Label lblEmisor;
    @FXML ComboBox<SucursalEmisorDto> cbxSucursal;
    
    
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<UnidadMedidaDto> unidadMedidaLista;
    ObservableList<TipoCodigoPsDto> tiposCodigoLista;
    ObservableList<TipoImpuestoDto> tiposImpuestoLista;
    ObservableList<TarifaImpuestoDto> tarifasImpuestoLista;
    ObservableList<TipoPS> tipoPsLista;
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Fields that validar requires to be non-empty: code, description, unit price and stock.
     */
    List<TextField> txtList;
    /**
     * Code the record had when the form opened; guardarProductoServicio skips the duplicate check
     * while the code and branch still match these two values, and it reads codigoDefecto whenever
     * nuevo is false.
     */
    String codigoDefecto = null;
    Integer idSucursalDefecto = null;
    
    
    /**
     * True means insert: the saved id is null and the duplicate-code check always runs.
     */
    private Boolean nuevo = true;
    private ProductoServicioDto psSeleccionado = null;
    public EmisorDto emisor = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        txtList = new ArrayList<>();

        txtList.add(txtCodigo);
        txtList.add(txtDescripcion);
        txtList.add(txtPrecioU);
        txtList.add(txtExistencia);
        
        // Type list must load before units, because cargarUnidadesMedida reads the selected TipoPS
        // and calls getCodigo on it.
        cargarTiposPS();
        cargarTiposCodigo();
        cargarUnidadesMedida();
        cargarTiposImpuesto();
        cargarTarifasImpuesto();


        // Caps typed text at 160 characters for the description and 20 for the code.
        txtDescripcion.setTextFormatter(Formato.getInstance().maxLengthFormat(160));
        txtCodigo.setTextFormatter(Formato.getInstance().maxLengthFormat(20));

        txtExistencia.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Accepts up to 13 integer digits and up to 2 decimals, and also the empty string,
                // so the field can be cleared. A rejected edit such as "12.345" restores the
                // previous "12.34", and that restore fires this listener again with a valid value.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,2})?")) {
                    txtExistencia.setText(oldValue);
                }
            }
        });
        
        txtPrecioU.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Same shape but with 5 decimals; calcularPrecios runs on every change, including
                // reverts and clearing, so the tax and price fields follow the price as it is
                // typed.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtPrecioU.setText(oldValue);
                }
                calcularPrecios();
            }
        }); 
        
        txtTarifaImpuesto.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // At most two integer digits, so "13.5" passes but "100" is rejected and reverted.
                if (!newValue.matches("\\d{0,2}([\\.]\\d{0,2})?")) {
                    txtTarifaImpuesto.setText(oldValue);
                }
                // Recalculation waits until a rate is present.
                if (!txtTarifaImpuesto.getText().isEmpty()) {
                    calcularPrecios();
                }
            }
        });
        
        
            
        txtFactorIVA.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // One integer digit and up to four decimals, for example "0.1300"; no
                // recalculation depends on this field.
                if (!newValue.matches("\\d{0,1}([\\.]\\d{0,4})?")) {
                    txtFactorIVA.setText(oldValue);
                }

            }
        });  

        txtBaseImponible.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Same pattern as the unit price, but it is only checked and never triggers
                // recalculation.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtBaseImponible.setText(oldValue);
                }

            }
        });   
                
        
        

    }

    /**
     * Returns false if any required field has empty text; text of only spaces counts as filled.
     * One modal appears however many fields are empty.
     */
    public Boolean validar() {
        Boolean verificar = true;
        for (TextField txt : txtList) {
            if (txt.getText().isEmpty()) {
                verificar = false;
            }
        }
        if (!verificar) {
            funcionesGenerales.MostrarModalInfo("Es necesario llenar los campos requeridos.");
        }
        return verificar;
    }
    
        /**
         * For tax type codes "01" and "07" only, the typed rate must equal the rate of the
         * selected tariff. compareTo ignores scale, so 13 matches 13.00. Exempt items and other
         * tax types always pass. This needs a selected tax type and, for those codes, a selected
         * tariff. An empty rate counts as 0.
         */
        public Boolean validaTarifaImpuesto() {
        
        if (!checkExento.isSelected()) {
            TipoImpuestoDto tipoImpuesto =  cbxTipoImpuesto.getSelectionModel().getSelectedItem();

            if (tipoImpuesto.getCodigo().equalsIgnoreCase("01") || tipoImpuesto.getCodigo().equalsIgnoreCase("07"))  {
                // consultar tarifa de ivam cual debe ser , si el impuesto no coresponde al tipo de tarifa nunca deja 
                
                TarifaImpuestoDto tarifaImpuestoDto = cbxTarifaImpuesto.getSelectionModel().getSelectedItem();
                BigDecimal impuesto = getBigDecimalOf(txtTarifaImpuesto.getText());
                // obtener tarifa
                BigDecimal tarifaIva = tarifaImpuestoDto.getTarifa();

            
                if (tarifaIva.compareTo(impuesto) == 0) {
                    return true;
                } else {
                    return false;
                }
                
            }else{
              // diferente a 01 o 07
              return true;
            }
            
        }else{
           return true;
        }
        
        

    }

    @FXML
    private void OnGuardarPS() {
        // Required fields are checked first. The rate check reads txtTarifaImpuesto, which is not
        // one of the required fields.
        if (validar()) {
            if (validaTarifaImpuesto()) {
                guardarProductoServicio();
            }else{
               funcionesGenerales.MostrarModalInfo("El impuesto debe corresponder al tipo de tarifa seleccionado.");     
            }
            
        }
        
    }
    
    /**
     * Opens the Cabys search with the current description as its starting text, then reads the
     * search controller's selecciono flag once showView returns; the three Cabys fields change
     * only when that flag is true.
     */
    @FXML
    private void onBtnBuscarCabys() {
        
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CabysView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                // A load failure is logged here and is not rethrown.
                Logger.getLogger(MantProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
             
            CabysViewController controller = fxmlLoader.getController();
            controller.setDescripcion(txtDescripcion.getText());
            FuncionesGenerales.showView(root1);

            
            
            if (controller.selecciono) {
                txtCodigoCabys.setText(controller.cabysSeleccionado.getCodigo());
                txtDescripcionCabys.setText(controller.cabysSeleccionado.getDescripcion());
                txtImpuestoCabys.setText(controller.cabysSeleccionado.getImpuesto());
                
            }
        
    }

    /**
     * Recalculation needs a unit price; without one, a modal is shown and nothing else changes.
     */
    @FXML
    private void OnBtnCalcularPrecios() {
        if (!txtPrecioU.getText().isEmpty()) {
            calcularPrecios();
        } else {
            funcionesGenerales.MostrarModalInfo("Ingrese un precio por unidad.");
        }

    }

    /**
     * Rounds every figure to 5 decimals with HALF_UP. An empty txtTarifaImpuesto counts as rate 0.
     * With an empty price, both prices become 0 and no tax is computed.
     */
    private void calcularPrecios() {
        // Gives the tax amount a numeric value even on the early return below, because
        // guardarProductoServicio parses this field with new BigDecimal.
        if (txtMontoImp.getText().isEmpty()) {
            txtMontoImp.setText("0");
        }

        if (txtPrecioU.getText().isEmpty()) {
            txtPrecioConImp.setText("0");
            txtPrecioSinImp.setText("0");
            return;
        }
        boolean incluyeImp = checkIncluyeImp.isSelected();
        double precioU = new BigDecimal(txtPrecioU.getText()).setScale(5, HALF_UP).doubleValue();
        // A rate that cannot be parsed, such as an empty field, becomes 0, so the whole price is
        // treated as untaxed.
        double tarifaImpuesto = getBigDecimalOf(txtTarifaImpuesto.getText()).setScale(2, HALF_UP).doubleValue();

        if (incluyeImp) { //Si incluye impuesto
            // Turns a percentage into a divisor, for example 13 to 1.13, so the tax-included price
            // can be split into base and tax.
            double variableImpuesto = (tarifaImpuesto / 100) + 1;
            // The double result is converted through BigDecimal only to round it to 5 places;
            // String.valueOf then writes it back as a double, for example "88.49558".
            double precioSinImpuesto = new BigDecimal(precioU / variableImpuesto).setScale(5, HALF_UP).doubleValue();
            txtPrecioSinImp.setText(String.valueOf(precioSinImpuesto));

            double montoImpuesto = new BigDecimal(precioSinImpuesto * (tarifaImpuesto / 100)).setScale(5, HALF_UP).doubleValue();
            txtMontoImp.setText(String.valueOf(montoImpuesto));

            double precioConImpuesto = new BigDecimal(precioSinImpuesto + montoImpuesto).setScale(5, HALF_UP).doubleValue();
            txtPrecioConImp.setText(String.valueOf(precioConImpuesto));
        } else { //Si no incluye impuesto

            // Here the entered price is the base, and the tax is added on top of it.
            double variableImpuesto = tarifaImpuesto / 100;
            double precioSinImpuesto = precioU;
            txtPrecioSinImp.setText(String.valueOf(precioU));

            double montoImpuesto = new BigDecimal(precioSinImpuesto * variableImpuesto).setScale(5, HALF_UP).doubleValue();
            txtMontoImp.setText(String.valueOf(montoImpuesto));

            double precioConImpuesto = new BigDecimal(precioSinImpuesto + montoImpuesto).setScale(5, HALF_UP).doubleValue();
            txtPrecioConImp.setText(String.valueOf(precioConImpuesto));
        }
    }

    /**
     * Hides the window without saving anything.
     */
    @FXML
    private void OnBtnCancelar() {
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    /**
     * Runs when the tax-included checkbox changes, so the base and total swap meaning; it needs a
     * price first, like the calculate button.
     */
    @FXML
    private void onIncluyeImpuesto() {
        if (!txtPrecioU.getText().isEmpty()) {
            calcularPrecios();
        } else {
            funcionesGenerales.MostrarModalInfo("Ingrese un precio por unidad.");
        }
    }

    /**
     * Reloads the units for the newly chosen type and selects the first one, so any earlier unit
     * choice is dropped.
     */
    @FXML
    private void onCbxTipoPSChange() {
        cargarUnidadesMedida();
    }

    /**
     * Marking the item exempt disables the tax pane, sets every rate field to "0.0", resets both
     * tax combos to their first entries and recomputes, which leaves a tax amount of 0. Clearing
     * the checkbox only re-enables the pane and restores none of the earlier values.
     */
    @FXML
    private void exentoImpuestos() {
        if (checkExento.isSelected()) {
            anPaneImp.setDisable(true);
            
            // "0.0" passes the rate listener's pattern, so this set also triggers a recalculation
            // through that listener.
            txtTarifaImpuesto.setText("0.0");
            txtTarifaImpuestoIVA.setText("0.0");
            
            txtFactorIVA.setText("0.0");
            txtBaseImponible.setText("0.0");
            
            cbxTipoImpuesto.getSelectionModel().selectFirst();
            cbxTarifaImpuesto.getSelectionModel().selectFirst();
            
            calcularPrecios();
        } else {
            anPaneImp.setDisable(false);
        }
    }

    /**
     * Fetches the service from the AppContext registry and reads the list under the key "Tipos";
     * if the response fails, the combo keeps its previous items.
     */
    private void cargarTiposCodigo() {
        TipoCodigoPsService codigoPsService = (TipoCodigoPsService) AppContext.getInstance().get("TipoCodigoPsService");
        Respuesta respuesta = codigoPsService.getTiposCodigoPs();
        if (respuesta.getEstado()) {
            tiposCodigoLista = FXCollections.observableArrayList((List<TipoCodigoPsDto>) respuesta.getResultado("Tipos"));
            cbxTipoCodigo.setItems(tiposCodigoLista);
            cbxTipoCodigo.getSelectionModel().selectFirst();
        }
    }

    /**
     * Units depend on the product or service type code, so this needs a selected TipoPS and runs
     * again whenever that type changes.
     */
    private void cargarUnidadesMedida() {
        TipoPS tipoPS = cbxTipoPS.getValue();
        UnidadMedidaService medidaService = (UnidadMedidaService) AppContext.getInstance().get("UnidadMedidaService");
        Respuesta respuesta = medidaService.getUnidadesMedida(tipoPS.getCodigo());
        if (respuesta.getEstado()) {
            unidadMedidaLista = FXCollections.observableArrayList((List<UnidadMedidaDto>) respuesta.getResultado("Unidades"));
            cbxUnidadMedida.setItems(unidadMedidaLista);
            cbxUnidadMedida.getSelectionModel().selectFirst();
        }
    }

    private void cargarTiposImpuesto() {
        TipoImpuestoService impuestoService = (TipoImpuestoService) AppContext.getInstance().get("TipoImpuestoService");
        Respuesta respuesta = impuestoService.getTiposImpuesto();
        if (respuesta.getEstado()) {
            tiposImpuestoLista = FXCollections.observableArrayList((List<TipoImpuestoDto>) respuesta.getResultado("Tipos"));
            cbxTipoImpuesto.setItems(tiposImpuestoLista);
            cbxTipoImpuesto.getSelectionModel().selectFirst();
        }
    }

    /**
     * Unlike the other loaders, the tariff list is read under the key ESTADO.OK.VALUE().
     */
    private void cargarTarifasImpuesto() {
        TarifaImpuestoService tarifaImpuestoService
                = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
        Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
        if (respuesta.getEstado()) {
            tarifasImpuestoLista = FXCollections.observableArrayList((List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            cbxTarifaImpuesto.setItems(tarifasImpuestoLista);
            cbxTarifaImpuesto.getSelectionModel().selectFirst();
        }
    }

    /**
     * Two fixed types, "P" and "S", built locally without a service call; the first is
     * preselected.
     */
    private void cargarTiposPS() {
        List<TipoPS> lista = new ArrayList<>();
        TipoPS tps1 = new TipoPS("P", "Producto");
        TipoPS tps2 = new TipoPS("S", "Servicio");
        lista.add(tps1);
        lista.add(tps2);
        tipoPsLista = FXCollections.observableArrayList(lista);
        cbxTipoPS.setItems(tipoPsLista);
        cbxTipoPS.getSelectionModel().selectFirst();
    }

    /**
     * With shared inventory ("S", any case) the code is searched across the whole emitter; with
     * "N" it is searched only inside the given branch. A successful response means the code is
     * already in use.
     */
    private boolean existeCodigoProductoServicio(String codigo,String comparteInventario, Integer idSucursal) {
       
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
        
        if (comparteInventario.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisor.getId(), codigo);
        }else if(comparteInventario.equalsIgnoreCase("N")){
            respuesta = service.getProductoServicioCodigoSucursal(emisor.getId(), idSucursal, codigo);     
        }
         

        if (respuesta.getEstado()) {
            return true;
        }

        return false;
    }

    private void guardarProductoServicio() {
        boolean existe;


        // New records are always checked. An edit is checked only when the code, compared ignoring
        // case, or the selected branch differs from what was loaded, so renaming "A1" to "a1" in
        // the same branch skips the check. A branch must be selected here.
        if (nuevo || !(codigoDefecto.equalsIgnoreCase(txtCodigo.getText()) && Objects.equals(cbxSucursal.getSelectionModel().getSelectedItem().getId(), idSucursalDefecto))) {
           existe = existeCodigoProductoServicio(txtCodigo.getText(), emisor.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
        }else{
            existe = false;
        }
        

        if (!existe) {
            Stage stage = (Stage) btnGuardar.getScene().getWindow();
            ProductoServicioDto productoServicioDto = new ProductoServicioDto();

            // A null id marks an insert; an edit reuses the id of the loaded record.
            Integer id = null;
            if (nuevo) {
                id = null;
            } else {
                id = psSeleccionado.getId();
            }
            // Each checkbox is stored as "S" when checked and "N" otherwise.
            String activo;
            if (checkActivo.isSelected()) {
                activo = "S";
            } else {
                activo = "N";
            }
            String exento;
            if (checkExento.isSelected()) {
                exento = "S";
            } else {
                exento = "N";
            }

            String incluyeImp;
            if (checkIncluyeImp.isSelected()) {
                incluyeImp = "S";
            } else {
                incluyeImp = "N";
            }
            
            String activaIva;
            if (checkActivarIva.isSelected()) {
                activaIva = "S";
            } else {
                activaIva = "N";
            }

            productoServicioDto.setId(id);
            productoServicioDto.setCodigo(txtCodigo.getText());
            productoServicioDto.setDescripcion(txtDescripcion.getText());
            // The price is parsed strictly; validar has already made sure it is not empty. Stock
            // goes through getBigDecimalOf, so unparseable text is saved as 0.
            productoServicioDto.setPrecioUnidad(new BigDecimal(txtPrecioU.getText()));
            productoServicioDto.setExistencia(getBigDecimalOf(txtExistencia.getText()));
            
            productoServicioDto.setCodigoCabys(txtCodigoCabys.getText());
            
            
            productoServicioDto.setTarifaImpuesto(getBigDecimalOf(txtTarifaImpuesto.getText()));
            // These three fields are parsed strictly. Typing a price fills them through its
            // listener by way of calcularPrecios, and setPsSeleccionado fills them when editing.
            productoServicioDto.setMontoImpuesto(new BigDecimal(txtMontoImp.getText()));
            productoServicioDto.setPrecioConImp(new BigDecimal(txtPrecioConImp.getText()));
            productoServicioDto.setPrecioSinImp(new BigDecimal(txtPrecioSinImp.getText()));
            productoServicioDto.setTag(txtTag.getText());
            // A cost that is blank or only spaces is saved as null instead of 0.
            productoServicioDto.setPrecioCosto(Optional.ofNullable(txtPrecioCosto.getText())
                    .filter(text -> !text.trim().isEmpty())
                    .map(BigDecimal::new)
                    .orElse(null));

            productoServicioDto.setActivo(activo);
            productoServicioDto.setExento(exento);
            productoServicioDto.setImpuestoIncluido(incluyeImp);
            productoServicioDto.setTipo(cbxTipoPS.getSelectionModel().getSelectedItem().getCodigo());
            productoServicioDto.setEmisor(emisor);
            productoServicioDto.setTipoCodigo(cbxTipoCodigo.getSelectionModel().getSelectedItem().getCodigo());
            productoServicioDto.setUnidadMedida(cbxUnidadMedida.getSelectionModel().getSelectedItem().getCodigo());
            // If the tax-type selection cannot be read, code "01" is stored instead.
            try{
                productoServicioDto.setTipoImpuesto(cbxTipoImpuesto.getSelectionModel().getSelectedItem().getCodigo());
            }catch (Exception ex){
                    productoServicioDto.setTipoImpuesto("01");
            }

            productoServicioDto.setCodigoTarifa(cbxTarifaImpuesto.getSelectionModel().getSelectedItem().getCodigo());
            // Factor and base are parsed strictly, so both fields must hold numbers;
            // exentoImpuestos sets them to "0.0".
            productoServicioDto.setFactorIva(new BigDecimal(txtFactorIVA.getText()));
            productoServicioDto.setBaseImponible(new BigDecimal(txtBaseImponible.getText()));
            // The company comes from the global GlobalApp.idEmpresa, not from the emitter.
            productoServicioDto.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            productoServicioDto.setSucursal(new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId()));
            
            productoServicioDto.setActivaIva(activaIva);
            
            try{
                // The same branch is also stored as a whole SucursalEmisorDto next to the id-only
                // SucursalDto above.
                SucursalEmisorDto suc = cbxSucursal.getSelectionModel().getSelectedItem();
                productoServicioDto.setSucursalEmisor(suc);
            }catch (Exception e ){
                
            }

            ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
            Respuesta respuesta = service.saveProductoServicio(productoServicioDto);

            if (respuesta.getEstado()) {
                NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "La  información del Producto/Servicio se guardó correctamente.");
                // After a successful save, the saved code becomes the reference code for the next
                // duplicate check.
                codigoDefecto = txtCodigo.getText();
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al guardar el Producto/Servicio, intente de nuevo.");
            }

            // The window closes whether the save succeeded or failed; only a duplicate code keeps
            // it open.
            stage.hide();
        } else {
            funcionesGenerales.MostrarModalInfo("El código del producto/Servicio ya se encuentra registrado, intente un código distinto.");
        }

    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    /**
     * Besides storing the emitter, this labels it, loads its branches, and then prefers the global
     * GlobalApp.idSucursal over the first branch when that id is set.
     */
    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
        if (emisor != null) {
            lblEmisor.setText(emisor.getNombre());
            cargarSucursales(emisor.getId());
            if (GlobalApp.idSucursal != null ) {
                SucursalEmisorDto suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
                cbxSucursal.getSelectionModel().select(suc);
            }

        }

    }
    
        /**
         * Clears the branch combo before the request, so a failed response leaves it empty rather
         * than showing another emitter's branches.
         */
        private void cargarSucursales(Integer IdEmisor){
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();

        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    public boolean isNuevo() {
        return nuevo;
    }

    public void setNuevo(boolean nuevo) {
        this.nuevo = nuevo;
    }

    public ProductoServicioDto getPsSeleccionado() {
        return psSeleccionado;
    }

    /**
     * Loads a stored record into the form. Getters used with toString (stock, price, rate,
     * amounts) and the S/N flags must be non-null.
     */
    public void setPsSeleccionado(ProductoServicioDto psSeleccionado) {
        this.psSeleccionado = psSeleccionado;
        
        if (psSeleccionado != null) {
            txtCodigo.setText(psSeleccionado.getCodigo());
            txtExistencia.setText(psSeleccionado.getExistencia().toString());
            txtDescripcion.setText(psSeleccionado.getDescripcion());
            // Setting the price and then the rate each fire a recalculation through the listeners;
            // the stored amounts written just below then replace those computed values.
            txtPrecioU.setText(psSeleccionado.getPrecioUnidad().toString());

            txtDescripcion.setText(psSeleccionado.getDescripcion());
            txtTarifaImpuesto.setText(psSeleccionado.getTarifaImpuesto().toString());
            txtPrecioConImp.setText(psSeleccionado.getPrecioConImp().toString());
            txtPrecioSinImp.setText(psSeleccionado.getPrecioSinImp().toString());
            txtMontoImp.setText(psSeleccionado.getMontoImpuesto().toString());
            txtTag.setText(psSeleccionado.getTag());
            Optional.ofNullable(psSeleccionado.getPrecioCosto()).ifPresent(precioCosto -> txtPrecioCosto.setText(precioCosto.toString()));

            // The exempt flag both checks the box and disables the tax pane, just as
            // exentoImpuestos does, but it changes no rate fields.
            if (psSeleccionado.getExento().equalsIgnoreCase("S")) {
               
                anPaneImp.setDisable(true);
                checkExento.setSelected(true);
                
            } else {
                 checkExento.setSelected(false);
                 anPaneImp.setDisable(false);
                 
            }
            if (psSeleccionado.getImpuestoIncluido().equalsIgnoreCase("S")) {
                checkIncluyeImp.setSelected(true);
            } else {
                checkIncluyeImp.setSelected(false);
            }

            if (psSeleccionado.getActivo().equalsIgnoreCase("S")) {

                checkActivo.setSelected(true);
            } else {
                checkActivo.setSelected(false);

            }
            
            if (psSeleccionado.getActivaIva().equalsIgnoreCase("S")) {

                checkActivarIva.setSelected(true);
            } else {
                checkActivarIva.setSelected(false);

            }

            // Combo entries are matched to stored codes ignoring case; a code with no match passes
            // null to select.
            TipoCodigoPsDto tipoCodigo = cbxTipoCodigo.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipoCodigo())).findAny().orElse(null);
            cbxTipoCodigo.getSelectionModel().select(tipoCodigo);

            TipoImpuestoDto tipoImpuesto = cbxTipoImpuesto.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipoImpuesto())).findAny().orElse(null);
            cbxTipoImpuesto.getSelectionModel().select(tipoImpuesto);
            
            // Mirrors onCbxTipoImpuestoChanged: the tariff combo stays enabled only for types "01"
            // and "07", and it is disabled when no type matched.
            try{
                if (tipoImpuesto.getCodigo().equalsIgnoreCase("01") || tipoImpuesto.getCodigo().equalsIgnoreCase("07"))  {
                    cbxTarifaImpuesto.setDisable(false);
                }else{
                   cbxTarifaImpuesto.setDisable(true); 
                }
            }catch(Exception ex){
                    cbxTarifaImpuesto.setDisable(true);
            }

            
            TipoPS tipoPs = cbxTipoPS.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipo())).findAny().orElse(null);
            cbxTipoPS.getSelectionModel().select(tipoPs);

            // Units are reloaded after the stored type is selected, so the list matches that type
            // before the stored unit is looked up.
            cargarUnidadesMedida();

            UnidadMedidaDto unidadMedidaDto = cbxUnidadMedida.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(psSeleccionado.getUnidadMedida())).findAny().orElse(null);
            cbxUnidadMedida.getSelectionModel().select(unidadMedidaDto);
            
            if(psSeleccionado.getSucursalEmisor() != null){
                SucursalEmisorDto suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), psSeleccionado.getSucursalEmisor().getId())).findAny().orElse(null);
                cbxSucursal.getSelectionModel().select(suc);
            }
            
            if (psSeleccionado.getCodigoTarifa() != null) {
                TarifaImpuestoDto tarifaImpuestoDto = cbxTarifaImpuesto.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(psSeleccionado.getCodigoTarifa())).findAny().orElse(null);
                cbxTarifaImpuesto.getSelectionModel().select(tarifaImpuestoDto);
            }
            
            
            // The Cabys description and tax are fetched again from the service by code; if that
            // fails, a modal is shown and the Cabys fields stay as they were.
            if ((psSeleccionado.getCodigoCabys() != null) && !psSeleccionado.getCodigoCabys().isEmpty() ) {
               CabysService service = (CabysService) AppContext.getInstance().get("CabysService");
               Respuesta respuesta = service.getCabysByCodigoExternal(psSeleccionado.getCodigoCabys());
               CabysTv cabysTv = (CabysTv) respuesta.getResultado(ESTADO.OK.VALUE());
               
               if (respuesta.getEstado() && cabysTv != null) {
                   txtCodigoCabys.setText(psSeleccionado.getCodigoCabys());
                   
                   txtDescripcionCabys.setText(cabysTv.getDescripcion());
                   txtImpuestoCabys.setText(cabysTv.getImpuesto());
               }else{
                   funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del Cabys del producto/servicio.");
               }
                
            }
            
            
            

        }
    }

    /**
     * Turns any text that fails to parse, including empty, "." or null, into BigDecimal.ZERO; for
     * example "12.5" gives 12.5 and "abc" gives 0.
     */
    private BigDecimal getBigDecimalOf(String value) {
        BigDecimal response;
        try {
            response = new BigDecimal(value);
        } catch (Exception ex) {
            response = BigDecimal.ZERO;
        }
        return response;
    }
    
    /**
     * Used for edits together with setIdSucursalDefecto so that saving an unchanged code and
     * branch skips the duplicate check.
     */
    public void setCodigoDefecto(String codigoDefecto) {
        this.codigoDefecto = codigoDefecto;
    }

    public void setIdSucursalDefecto(Integer idSucursalDefecto) {
        this.idSucursalDefecto = idSucursalDefecto;
    }

    /**
     * Copies the chosen tariff's rate, written without exponent notation, into both rate fields.
     * Writing txtTarifaImpuesto fires its listener, which recomputes prices when the text fits the
     * rate pattern. A failure reading the tariff rate writes "0.0" to both fields instead.
     */
    @FXML
    private void onCbxTarifaImpuestoChanged() {
        if (!cbxTarifaImpuesto.getSelectionModel().isEmpty()) {
            
            try {
                txtTarifaImpuestoIVA.setText(cbxTarifaImpuesto.getSelectionModel().getSelectedItem().getTarifa().toPlainString());
                txtTarifaImpuesto.setText(cbxTarifaImpuesto.getSelectionModel().getSelectedItem().getTarifa().toPlainString());
            }catch (Exception e ) {
                txtTarifaImpuestoIVA.setText("0.0");
                txtTarifaImpuesto.setText("0.0");
            }
            
            
        }    
    }

    /**
     * Enables the inputs each tax type needs: the tariff combo for "01" and "07", the taxable base
     * only for "07", and the VAT factor only for "08". Any exception while reading the selection
     * leaves the inputs as they were.
     */
    @FXML
    private void onCbxTipoImpuestoChanged() {
        
        if (!cbxTipoImpuesto.getSelectionModel().isEmpty()) {
            
            try {
                TipoImpuestoDto impuestoDto = cbxTipoImpuesto.getSelectionModel().getSelectedItem();
            
                if (impuestoDto.getCodigo().equalsIgnoreCase("01") || impuestoDto.getCodigo().equalsIgnoreCase("07"))  {
                    cbxTarifaImpuesto.setDisable(false);
                }else{
                   cbxTarifaImpuesto.setDisable(true); 
                }
                
                if (impuestoDto.getCodigo().equalsIgnoreCase("07"))  {
                    txtBaseImponible.setDisable(false);
                }else{
                   txtBaseImponible.setDisable(true); 
                }
                
                if (impuestoDto.getCodigo().equalsIgnoreCase("08"))  {
                    txtFactorIVA.setDisable(false);
                }else{
                   txtFactorIVA.setDisable(true); 
                }
            
            }catch (Exception e ) {
               
                
            }
            
        }  
    }
    
    
}
