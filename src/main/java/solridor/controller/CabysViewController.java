/*
 * Controller for a dialog that looks up CABYS codes by code and/or description, narrowed by a
 * tax-rate combo, and hands back the chosen row through public fields. Enter in either text field,
 * the Buscar button or Reintentar all go through getCabys. getCabys validates the criteria,
 * records them, and starts a background Task running buscarConReintentos, which calls CabysService
 * up to three times. The Task's handlers then run procesarRespuesta on the FX thread, which
 * filters by tax rate, fills the table and sets the status label and retry button. The buscando
 * flag keeps one search in flight at a time.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CabysTv;
import solridor.service.CabysService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CabysViewController implements Initializable {

    @FXML
    private TextField txtCodigo;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private ComboBox<String> cbxImpuesto;
    @FXML
    private TableView<CabysTv> tv_cabys;
    @FXML
    private TableColumn<CabysTv, String> tbcCodigo;
    @FXML
    private TableColumn<CabysTv, String> tbcDesc;
    @FXML
    private TableColumn<CabysTv, String> tbcImp;
    @FXML
    private Label lblEstado;
    @FXML
    private JFXButton btnReintentar;

    ObservableList<CabysTv> cabysTv;
    /**
     * Set by a double click or by Seleccionar, and cleared by Cerrar. Read together with
     * selecciono once the window is hidden.
     */
    public CabysTv cabysSeleccionado;

    public boolean selecciono = false;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    // Constantes para reintentos
    private static final int MAX_REINTENTOS = 3;
    /**
     * With three attempts there are at most two waits. A search that fails every time therefore
     * sleeps about 3000 ms, plus the time of each service call.
     */
    private static final int TIEMPO_ESPERA_MS = 1500;
    /**
     * These three hold the criteria of the latest accepted search: onBtnReintentar reuses them and
     * procesarRespuesta filters by ultimoImpuesto. They start empty, so a retry before any search
     * is refused.
     */
    private String ultimoCodigo = "";
    private String ultimaDescripcion = "";
    private String ultimoImpuesto = "";
    /**
     * Set on the FX thread just before the task starts, and cleared in both task handlers, which
     * JavaFX runs on the FX thread. While it is true, every new search request is dropped without
     * a message.
     */
    private boolean buscando = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tv_cabys.setRowFactory(tv -> {
            TableRow<CabysTv> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    cabysSeleccionado = row.getItem();
                    selecciono = true;

                    Stage stage = (Stage) this.txtCodigo.getScene().getWindow();
                    stage.hide();

                }
            });
            return row;
        });
        cargarImpuestos();
        crearRelacionTv();
    }

    @FXML
    private void onBtnCerrar() {
        selecciono = false;
        // Closing clears the choice before hiding, so a row picked earlier is not returned.
        cabysSeleccionado = null;
        Stage stage = (Stage) this.txtCodigo.getScene().getWindow();
        stage.hide();

    }

    @FXML
    private void onBtnSeleccionar() {
        Stage stage = (Stage) this.txtCodigo.getScene().getWindow();

        if (!(tv_cabys.getSelectionModel().isEmpty())
                && tv_cabys.getSelectionModel().getSelectedItem() != null) {
            cabysSeleccionado = tv_cabys.getSelectionModel().getSelectedItem();
            selecciono = true;
            stage.hide();
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un c\u00f3digo Cabys.");
        }
    }

    @FXML
    private void onEnterTxtCodigo() {
        // These handlers all read the three controls at the moment of the event, so criteria
        // edited during a search are not the ones stored for a retry.
        this.getCabys(this.txtCodigo.getText(), this.txtDescripcion.getText(), this.cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onEnterTxtDescripcion() {
        this.getCabys(this.txtCodigo.getText(), this.txtDescripcion.getText(), this.cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onBtnBuscar() {
        this.getCabys(this.txtCodigo.getText(), this.txtDescripcion.getText(), this.cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onBtnReintentar() {
        // Only code and description are checked because a tax rate alone never starts a search.
        if (ultimoCodigo.isEmpty() && ultimaDescripcion.isEmpty()) {
            actualizarEstado("No hay b\u00fasqueda previa para reintentar.", false);
            return;
        }
        getCabys(ultimoCodigo, ultimaDescripcion, ultimoImpuesto);
    }

    public void setDescripcion(String des) {
        txtDescripcion.setText(des);
    }

    /**
     * Obtiene códigos CABYS según código o descripción.
     * @param codigo Código CABYS a buscar
     * @param descripcion Descripción a buscar
     * @param impuesto Tipo de impuesto seleccionado
     */
    private void getCabys(String codigo, String descripcion, String impuesto) {
        // Ignorar si ya hay una búsqueda en curso
        if (buscando) {
            return;
        }

        // Validar que haya al menos un criterio de búsqueda
        if ((codigo == null || codigo.trim().isEmpty()) && 
            (descripcion == null || descripcion.trim().isEmpty())) {
            actualizarEstado("Debes ingresar al menos un c\u00f3digo o descripci\u00f3n para buscar.", false);
            return;
        }
        
        // Guardar última búsqueda para reintentos
        this.ultimoCodigo = codigo != null ? codigo : "";
        this.ultimaDescripcion = descripcion != null ? descripcion : "";
        this.ultimoImpuesto = impuesto != null ? impuesto : "";
        
        // Iniciar búsqueda en segundo plano con reintentos
        Task<Respuesta> busquedaTask = new Task<>() {
            @Override
            protected Respuesta call() throws Exception {
                return buscarConReintentos(codigo, descripcion);
            }
        };
        
        // Clearing buscando here, on the FX thread, is what lets the next search start.
        busquedaTask.setOnSucceeded(event -> {
            buscando = false;
            Respuesta respuesta = busquedaTask.getValue();
            procesarRespuesta(respuesta);
        });
        
        // Runs only if call() ends with a throwable, which buscarConReintentos does not catch.
        // Without clearing buscando, every later search would be ignored.
        busquedaTask.setOnFailed(event -> {
            buscando = false;
            actualizarEstado("Error inesperado. Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
        });
        
        buscando = true;
        actualizarEstado("Buscando c\u00f3digos CABYS...", false);
        // Running on a separate thread keeps the dialog responsive while the service and the
        // sleeps run.
        new Thread(busquedaTask).start();
    }
    
    /**
     * Realiza la búsqueda con reintentos automáticos.
     */
    private Respuesta buscarConReintentos(String codigo, String descripcion) {
        CabysService service = (CabysService) AppContext.getInstance().get("CabysService");
        Respuesta respuesta = null;
        
        // An attempt fails if the service returns null, returns estado false, or throws. Only a
        // successful response ends the loop early.
        for (int intento = 1; intento <= MAX_REINTENTOS; intento++) {
            try {
                final int intentoActual = intento;
                // Status changes are posted to the FX thread because this runs on the worker.
                // Attempt 1 posts nothing, as getCabys already shows "Buscando".
                Platform.runLater(() -> {
                    if (intentoActual > 1) {
                        actualizarEstado("Reintentando b\u00fasqueda... (Intento " + intentoActual + " de " + MAX_REINTENTOS + ")", false);
                    }
                });
                
                // respuesta keeps the last response that was actually returned. If attempt 3
                // throws after attempt 2 returned a failure, attempt 2's failure is what gets
                // processed.
                respuesta = service.getCabysQuery(codigo, descripcion);
                
                if (respuesta != null && respuesta.getEstado()) {
                    return respuesta; // Éxito, retornar
                }
                
                // Si no tuvo éxito y no es el último intento, esperar antes de reintentar
                if (intento < MAX_REINTENTOS) {
                    Thread.sleep(TIEMPO_ESPERA_MS);
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt status and stops retrying at once, without sleeping
                // again.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                System.err.println("Error en intento " + intento + ": " + e.getMessage());
                if (intento < MAX_REINTENTOS) {
                    try {
                        Thread.sleep(TIEMPO_ESPERA_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // Null here means every attempt threw or was interrupted before a response arrived. The
        // caller then gets a failure whose message names the 3-attempt limit.
        return respuesta != null ? respuesta : new Respuesta(false, "No se pudo conectar con el servicio despu\u00e9s de " + MAX_REINTENTOS + " intentos.", "");
    }
    
    /**
     * Procesa la respuesta del servicio.
     */
    private void procesarRespuesta(Respuesta respuesta) {
        if (respuesta == null) {
            actualizarEstado("Error: No se recibi\u00f3 respuesta. Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
            return;
        }
        
        if (respuesta.getEstado()) {
            List<CabysTv> resultados = (List<CabysTv>) respuesta.getResultado(ESTADO.OK.VALUE());
            // The service does not filter by tax: only the rate of this search's cbxImpuesto
            // ("Exento" is 0) is kept, and "Todos" keeps every code.
            if (resultados != null && !ultimoImpuesto.isEmpty() && !ultimoImpuesto.equals("Todos")) {
                // For example, "13%" becomes 13 and "Exento" becomes 0. compareTo ignores scale,
                // so a code whose tax is "13.00" still matches 13. Codes with an empty tax are
                // dropped.
                BigDecimal tarifa = new BigDecimal(ultimoImpuesto.equals("Exento") ? "0" : ultimoImpuesto.replace("%", ""));
                resultados = resultados.stream().filter(c -> !c.getImpuesto().isEmpty()
                        && new BigDecimal(c.getImpuesto()).compareTo(tarifa) == 0).collect(Collectors.toList());
            }
            // A list that the filter left empty is treated as "no results", and the retry button
            // stays hidden because the service itself succeeded.
            if (resultados != null && !resultados.isEmpty()) {
                cabysTv = FXCollections.observableArrayList(resultados);
                tv_cabys.getItems().clear();
                tv_cabys.setItems(cabysTv);
                actualizarEstado("Se encontraron " + resultados.size() + " c\u00f3digo(s) CABYS.", false);
                mostrarBotonReintentar(false);
            } else {
                tv_cabys.getItems().clear();
                actualizarEstado("No se encontraron resultados. Intenta con otros criterios.", false);
                mostrarBotonReintentar(false);
            }
        } else {
            tv_cabys.getItems().clear();
            // An empty or missing service message falls back to a generic text.
            String mensajeError = respuesta.getMensaje() != null && !respuesta.getMensaje().isEmpty() 
                ? respuesta.getMensaje() 
                : "Servicio no disponible";
            actualizarEstado("Error: " + mensajeError + ". Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
        }
    }
    
    /**
     * Actualiza el mensaje de estado en la UI.
     */
    private void actualizarEstado(String mensaje, boolean esError) {
        // The update is posted with runLater even when called on the FX thread, so the label
        // changes a moment later, after the current event handler finishes.
        if (lblEstado != null) {
            Platform.runLater(() -> {
                lblEstado.setText(mensaje);
                lblEstado.setStyle(esError 
                    ? "-fx-text-fill: #D32F2F; -fx-font-weight: bold;" 
                    : "-fx-text-fill: #616161;");
                lblEstado.setVisible(true);
            });
        }
    }
    
    /**
     * Muestra u oculta el botón de reintentar.
     */
    private void mostrarBotonReintentar(boolean mostrar) {
        if (btnReintentar != null) {
            Platform.runLater(() -> {
                btnReintentar.setVisible(mostrar);
            });
        }
    }
    

    private void cargarImpuestos() {
        List<String> lista = new ArrayList<>();
        lista.add("Todos");
        lista.add("13%");
        lista.add("4%");
        lista.add("2%");
        lista.add("1%");
        lista.add("Exento");

        ObservableList<String> impuestoLista = FXCollections.observableArrayList(lista);
        this.cbxImpuesto.setItems(impuestoLista);
        this.cbxImpuesto.getSelectionModel().selectFirst();

    }

    private void crearRelacionTv() {
        this.tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        this.tbcDesc.setCellValueFactory(cd -> cd.getValue().descripcion);
        this.tbcImp.setCellValueFactory(cd -> cd.getValue().impuesto);
    }

}
