/*
 * Presents a dialog that captures a tax exemption: its type, document number, institution, date
 * and purchase percentage. Institutions load on a background thread. Exemption types load
 * synchronously when a caller invokes cargarExoneracion, which also pre-fills the form and the
 * public fields. Saving validates the form, copies the controls into the public fields, sets
 * modifico to true and hides the window; cancelling hides it with modifico false. The caller reads
 * modifico and those fields after the window closes. A search button can fill the form from a
 * remote lookup by document number.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ExoneracionDto;
import solridor.model.InstitucionExoneracionDto;
import solridor.model.TipoExoneracionDto;
import solridor.service.InstitucionesExoneracionService;
import solridor.service.TipoExoneracionService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturacionUtil;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ExoneracionViewController implements Initializable {

    @FXML
    private TextField txtNumeroDoc;
    @FXML
    private TextField txtPorcentaje;
    @FXML
    private DatePicker dpFecha;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private ComboBox<InstitucionExoneracionDto> cbxInstituciones;
    @FXML
    ComboBox<TipoExoneracionDto> cbxTipoExoneracion;
    ObservableList<TipoExoneracionDto> tipoExoneracionLista;
    ObservableList<InstitucionExoneracionDto> listaInstituciones;

    /**
     * Stays false unless the user saved. A caller should trust the public fields below only when
     * this is true.
     */
    public boolean modifico = false;
    public String tipoDocumentoExoneracion;
    public String numeroDocumentoExoneracion;
    public String institucionExoneracion;
    public LocalDateTime fechaDocExoneracion;
    public Integer porcentajeCompraExoneracion;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        cargarInstituciones();
        // The document number is limited to 17 characters by Formato's max-length formatter.
        txtNumeroDoc.setTextFormatter(Formato.getInstance().maxLengthFormat(17));
        txtPorcentaje.setTextFormatter(Formato.getInstance().integerFormat(3));
    }

    /**
     * The date, number, percentage and both combo selections must be filled.
     */
    public Boolean validar() {
        // Every check runs and a single modal reports any gap. For example, an empty number and an
        // empty date together give one message.
        Boolean verificar = true;

        if (dpFecha.getValue() == null) {
            verificar = false;
        }
        if (txtNumeroDoc.getText().isEmpty()) {
            verificar = false;
        }
        if (txtPorcentaje.getText().isEmpty()) {
            verificar = false;
        }
        if (cbxTipoExoneracion.getValue() == null || cbxInstituciones.getValue() == null) {
            verificar = false;
        }

        if (!verificar) {
            funcionesGenerales.MostrarModalInfo("Es necesario llenar todos los campos.");
        }
        return verificar;
    }

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
        // The public fields keep whatever cargarExoneracion stored; only the flag signals that
        // nothing was saved.
        modifico = false;
    }

    @FXML
    private void onBtnBuscar() {
        onBtnSincronizar();
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        if (validar()) {
            // Both buttons sit in the same window, so the cancel button's scene is used to reach
            // the stage.
            Stage stage = (Stage) btnCancelar.getScene().getWindow();
            modifico = true;
            // Runs only after validar, so both combo selections and the date are known to be
            // non-null here.
            obtenerDatos();
            stage.hide();
        }
    }

    private void cargarInstituciones() {

        InstitucionesExoneracionService service = (InstitucionesExoneracionService) AppContext.getInstance().get("InstitucionesExoneracionService");

        // The service call runs off the FX thread. Combo updates are posted back with
        // Platform.runLater.
        new Thread(() -> {
            Respuesta respuesta = service.getInstituciones();

            if (respuesta.getEstado()) {
                // The field is assigned on the worker thread and read on the FX thread inside the
                // runLater below.
                listaInstituciones = FXCollections.observableArrayList((List<InstitucionExoneracionDto>) respuesta.getResultado(ESTADO.OK.VALUE()));

                Platform.runLater(() -> {
                    cbxInstituciones.getItems().clear();
                    cbxInstituciones.setItems(listaInstituciones);
                    // The first institution is selected by default. The match below replaces it
                    // when a stored institution code exists.
                    cbxInstituciones.getSelectionModel().selectFirst();
                    // An exemption loaded before this answer keeps its institution.
                    listaInstituciones.stream().filter(inst -> inst.getCodigo().equalsIgnoreCase(institucionExoneracion))
                            .findFirst().ifPresent(inst -> cbxInstituciones.getSelectionModel().select(inst));
                });

            } else {
                Platform.runLater(() -> {
                    System.err.println("Error cargando instituciones: " + respuesta.getMensaje());
                });
            }
        }).start();
    }

    /**
     * When tipoDocumento is non-null, fecha and porcentaje must also be non-null, because they are
     * dereferenced below. The type list is fetched again on every call.
     */
    public void cargarExoneracion(String tipoDocumento, String numeroDocumento, String institucion, LocalDateTime fecha, Integer porcentaje) {
        if (tipoDocumento != null) {
            cargarTiposExoneracion(tipoDocumento);
            // These fields are stored so that a matching institution can be selected later by the
            // background load, and so that values reach the caller even if the user cancels.
            tipoDocumentoExoneracion = tipoDocumento;
            numeroDocumentoExoneracion = numeroDocumento;
            institucionExoneracion = institucion;
            fechaDocExoneracion = fecha;
            porcentajeCompraExoneracion = porcentaje;
            txtNumeroDoc.setText(numeroDocumento);
            // Matches only items already in the combo, ignoring case. If the background load has
            // not filled it yet, nothing is selected here and that load later selects this
            // institution.
            Optional<InstitucionExoneracionDto> institucionSeleccionada = cbxInstituciones.getItems().stream()
                    .filter(inst -> inst.getCodigo().equalsIgnoreCase(institucion))
                    .findFirst();
            institucionSeleccionada.ifPresent(inst -> cbxInstituciones.getSelectionModel().select(inst));
            txtPorcentaje.setText(porcentaje.toString());
            dpFecha.setValue(fecha.toLocalDate());
        } else {
            // A null type means a new exemption. The first type is preselected and the stored
            // fields are cleared, while the text controls keep their current content.
            cargarTiposExoneracion(null);
            tipoDocumentoExoneracion = null;
            numeroDocumentoExoneracion = null;
            institucionExoneracion = null;
            fechaDocExoneracion = null;
            porcentajeCompraExoneracion = null;
        }
    }

    public void devolverExoneracion(String tipoDocumento, String numeroDocumento, String institucion, LocalDateTime fecha, Integer porcentaje) {
        if (modifico) {
            tipoDocumento = tipoDocumentoExoneracion;
            numeroDocumento = numeroDocumentoExoneracion;
            institucion = institucionExoneracion;
            fecha = fechaDocExoneracion;
            porcentaje = porcentajeCompraExoneracion;
        }
    }

    /**
     * Runs the service call on the calling thread. A code with no case-insensitive match selects
     * null, which leaves the type combo empty.
     */
    private void cargarTiposExoneracion(String codigo) {
        try {
            TipoExoneracionService tipoExoneracionService = (TipoExoneracionService) AppContext.getInstance().get("TipoExoneracionService");
            Respuesta respuesta = tipoExoneracionService.getTiposExoneracion();

            if (respuesta.getEstado()) {
                tipoExoneracionLista = FXCollections.observableArrayList((List<TipoExoneracionDto>) respuesta.getResultado("Tipos"));
                cbxTipoExoneracion.setItems(tipoExoneracionLista);
                if (codigo == null) {
                    cbxTipoExoneracion.getSelectionModel().selectFirst();
                } else {
                    TipoExoneracionDto tip = cbxTipoExoneracion.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(codigo)).findAny().orElse(null);
                    cbxTipoExoneracion.getSelectionModel().select(tip);
                }
            } else {
                // A failed response empties the combo, which makes validar fail until types load.
                cbxTipoExoneracion.getItems().clear();
            }
        } catch (Exception e) {
            cbxTipoExoneracion.getItems().clear();
            funcionesGenerales.MostrarModalInfo("Error desconocido al cargar los tipos de exoneraci\u00f3n. " + e.getLocalizedMessage());
        }
    }

    private void obtenerDatos() {
        // Only codes are kept for the type and institution, not the DTOs themselves.
        tipoDocumentoExoneracion = cbxTipoExoneracion.getSelectionModel().getSelectedItem().getCodigo();
        numeroDocumentoExoneracion = txtNumeroDoc.getText();
        institucionExoneracion = cbxInstituciones.getSelectionModel().getSelectedItem().getCodigo();
        // The picker holds only a date, so the stored value is set to midnight of that day.
        fechaDocExoneracion = dpFecha.getValue().atTime(0, 0);
        // The text is parsed as a decimal integer, for example "13" becomes 13.
        porcentajeCompraExoneracion = Integer.valueOf(txtPorcentaje.getText());

    }

    /**
     * Runs synchronously on the FX thread. Only the number the user typed is sent; the number
     * field itself is never changed by the answer.
     */
    private void onBtnSincronizar() {
        try {
            // Consulta la exoneración en el servicio de Hacienda y carga sus datos en el formulario
            String url = "https://api.hacienda.go.cr/fe/ex?autorizacion=" + txtNumeroDoc.getText();
            Request request = new Request(url, true);
            request.get();
            if (!request.isError()) {

                ExoneracionDto exo = request.readEntity(ExoneracionDto.class);
                // The response carries only an institution name, so a code is extracted from it.
                // If that code is not in the loaded list, the previous selection stays.
                String codigoInstitucion = FacturacionUtil.extraerCodigoInstitucion(exo.getNombreInstitucion());
                Optional<InstitucionExoneracionDto> institucionSeleccionada = cbxInstituciones.getItems().stream()
                        .filter(inst -> inst.getCodigo().equalsIgnoreCase(codigoInstitucion))
                        .findFirst();
                institucionSeleccionada.ifPresent(inst -> cbxInstituciones.getSelectionModel().select(inst));
                dpFecha.setValue(exo.getFechaEmisionFormat().toLocalDate());
                txtPorcentaje.setText(exo.getPorcentajeExoneracion().toString());
                // A type code that is not in the combo makes the selection null, so validar will
                // reject the form.
                TipoExoneracionDto tip = cbxTipoExoneracion.getItems().stream().filter(c -> c.getCodigo().equalsIgnoreCase(exo.getTipoDocumento().getCodigo())).findAny().orElse(null);
                cbxTipoExoneracion.getSelectionModel().select(tip);

            } else {
                funcionesGenerales.MostrarModalInfo("El n\u00famero de exoneraci\u00f3n ingresado no existe.");
            }
        } catch (Exception ex) {
            funcionesGenerales.MostrarModalInfo("Error desconocido al consultar informaci\u00f3n de la exoneraci\u00f3n. " + ex.getLocalizedMessage());
        }
    }
}
