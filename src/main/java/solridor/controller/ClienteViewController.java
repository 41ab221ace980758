/*
 * Drives a modal form that creates or edits a receptor: the user types or picks an identification
 * number, the controller looks it up in a receptor service and a customer service on background
 * threads, and fills the name, email and activity controls from whichever lookup answers.
 * Background work hands every control change back to the JavaFX thread with Platform.runLater.
 * buscarConReintentos repeats getReceptorCedula and judges each attempt only by whether the name
 * field ends up non-empty. idReceptor, tipoIdentificacion and the visibility of the activity
 * controls carry state from the lookups to guardarReceptor, which copies the form into the public
 * receptorDto once validaReceptor passes.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.Customer;
import solridor.model.CustomerActivity;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.CustomerService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;
import solridor.util.VALIDACION;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controlador del formulario modal para crear/editar un cliente (Receptor).
 *
 * Flujo de validación de identificación:
 * - Al buscar por cédula se consulta el receptor registrado y el cliente en Hacienda.
 * - lblEstadoValidacion muestra el estado de la validación.
 * - Reintentos automáticos: hasta MAX_REINTENTOS intentos.
 * - Si todos fallan: muestra botón "Reintentar", habilita el ingreso manual y enfoca txtNombre.
 */
public class ClienteViewController implements Initializable {

    @FXML
    private JFXButton btnCancelar;
    @FXML
    private JFXButton btnValidar;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private TextField txtIdentificacion;
    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtCorreo;
    @FXML
    ComboBox<CustomerActivity> cbxActividades;
    @FXML
    private TextField txtActividad;
    @FXML
    private Text txtCorreoRequerido;
    @FXML
    private Label lblEstadoValidacion;
    @FXML
    private JFXButton btnReintentarValidacion;
    @FXML
    private Label lblNoActividades;
    ObservableList<IdentificacionDto> tipoIdentificacionesLista;
    /**
     * Filled by guardarReceptor; the same instance is reused, so a second save overwrites the
     * fields of the first.
     */
    public ReceptorDto receptorDto = new ReceptorDto();
    /**
     * Id of the receptor being edited; null marks a new one, which guardarReceptor sends as id 0.
     */
    public Integer idReceptor;
    /**
     * When true, the default, a successful save hides the window; when false the DTO is filled but
     * the window stays open.
     */
    public boolean desdeFacturacion = true;
    public Integer idEmisor = null;
    private Customer selectedCustomer = null;
    /**
     * Copied into receptorDto on save; set only by a receptor or customer lookup, so it stays null
     * if none has answered.
     */
    private String tipoIdentificacion = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * With 3 attempts, each one sleeps 3500 ms for the lookup and 500 ms for the check, and each
     * failed attempt but the last adds TIEMPO_ESPERA_MS, so a number that never fills the name
     * takes 3 × 4000 + 2 × 1500 = 15000 ms before manual entry opens.
     */
    private static final int MAX_REINTENTOS = 3;
    private static final int TIEMPO_ESPERA_MS = 1500;
    /**
     * Stored at the start of every search so the retry button repeats it; empty until the first
     * search.
     */
    private String ultimaIdentificacionBuscada = "";
    /**
     * Set on the JavaFX thread when a search starts and cleared on the background thread when its
     * loop ends; while true, new searches return at once.
     */
    private boolean validando = false;
    /**
     * At 3 s this is shorter than the 3500 ms the retry loop waits, so the customer half of a
     * lookup has a result or a timeout before the loop checks the name field.
     */
    private static final long CUSTOMER_TIMEOUT_SECONDS = 3L;

    /**
     * Inicializa el controlador, establece las opciones por defecto y configura las validaciones de campo.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        FuncionesGenerales.setValidationTextField(txtIdentificacion, VALIDACION.IDENTIFICACION);
        // TEXT_ONLY is the idle look; getReceptorCedula switches to GRAPHIC_ONLY while its lookups
        // run and back when their results arrive.
        btnValidar.setContentDisplay(ContentDisplay.TEXT_ONLY);

        // El código de actividad solo admite dígitos, con un máximo de 6
        txtActividad.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each setText below fires this listener again with the corrected text; both checks
            // read the original newValue, so pasting 1234567 is cut to 123456.
            if (newValue != null && !newValue.isEmpty()) {
                if (!newValue.matches("\\d*")) {
                    txtActividad.setText(oldValue);
                }
                if (newValue.length() > 6) {
                    txtActividad.setText(newValue.substring(0, 6));
                }
            }
        });
    }

    @FXML
    private void OnBtnCancelar() {
        // Only hides the window; receptorDto keeps whatever it held, which changes only when a
        // save passes validation.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void OnBtnGuardar() {
        guardarReceptor();
    }

    @FXML
    private void onBtnBuscarIdentificacion() {
        // Whitespace-only text is not empty, so it is still sent to the search.
        if (!txtIdentificacion.getText().isEmpty()) {
            buscarConReintentos(txtIdentificacion.getText());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de ingresar un número de identificación.");
        }
    }

    @FXML
    private void onBtnReintentarValidacion() {
        // Repeats the stored number, not the field's current text, so edits typed after a failed
        // search are not used here.
        if (!ultimaIdentificacionBuscada.isEmpty()) {
            buscarConReintentos(ultimaIdentificacionBuscada);
        } else {
            actualizarEstadoValidacion("No hay búsqueda previa para reintentar.", false);
        }
    }

    @FXML
    private void onBtnFiltrar() {
        // The search window is application-modal and showAndWait blocks until it closes, so the
        // selection fields below are read after the user has finished there.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/BusquedaClienteView.fxml"));

        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ClienteViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        BusquedaClienteViewController busquedaClienteViewController = fxmlLoader.getController();
        busquedaClienteViewController.setIdEmisor(idEmisor);

        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();

        if (busquedaClienteViewController.selecciono) {
            ReceptorDto receptorSeleccionado = busquedaClienteViewController.getReceptorSeleccionado();
            idReceptor = receptorSeleccionado.getId();
            // Activities of a number validated before belong to another taxpayer.
            cbxActividades.getItems().clear();
            // Without an identification type neither lookup runs and only name and email are
            // copied from the selection.
            if (receptorSeleccionado.getTipoIdentificacion() != null) {
                // Usar el método centralizado de FuncionesGenerales
                FuncionesGenerales.fetchCustomerAsync(receptorSeleccionado.getNumeroIdentificacion())
                        .thenAccept(customerOpt -> customerOpt.ifPresent(customer -> {
                            txtNombre.setText(customer.getNombre());
                            tipoIdentificacion = customer.getTipoIdentificacion();
                        }))
                        .exceptionally(ex -> null);
                CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");
                // Runs on the common pool; when it answers with estado true, its customer becomes
                // selectedCustomer and its name replaces the one shown.
                CompletableFuture<Respuesta> futureCustomer = CompletableFuture.supplyAsync(()
                        -> customerService.getCustomer(receptorSeleccionado.getNumeroIdentificacion()));

                // allOf over a single future completes when that future does, so this waits only
                // for futureCustomer.
                CompletableFuture.allOf(futureCustomer).thenRun(() -> {
                    try {
                        Respuesta respuestaCustomer = futureCustomer.get();
                        if (respuestaCustomer.getEstado()) {
                            Customer customer = (Customer) respuestaCustomer.getResultado(ESTADO.OK.VALUE());
                            if (customer != null) {
                                // thenRun is off the FX thread.
                                Platform.runLater(() -> {
                                    selectedCustomer = customer;
                                    txtNombre.setText(customer.getNombre());
                                    tipoIdentificacion = customer.getTipoIdentificacion();
                                });
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                    }
                });

                txtIdentificacion.setText(receptorSeleccionado.getNumeroIdentificacion());
            }
            // Runs right away, before either lookup finishes, so the stored receptor name shows
            // first and is replaced by the customer's name when a lookup returns one.
            txtNombre.setText(receptorSeleccionado.getNombre());
            txtCorreo.setText(receptorSeleccionado.getCorreo());

        }
    }

    /**
     * Sistema de reintentos automáticos con feedback visual:
     * - Intenta validar hasta MAX_REINTENTOS veces, esperando un tiempo fijo por intento
     * - Actualiza el label con el estado de cada intento
     * - Si todos fallan: muestra botón "Reintentar" y habilita edición manual
     */
    private void buscarConReintentos(String identificacion) {
        // Ignores clicks while a search loop is still running.
        if (validando) {
            return;
        }

        ultimaIdentificacionBuscada = identificacion;
        validando = true;

        // Resets the form before the loop: the name is cleared so the later non-empty check
        // measures only this search, and save stays disabled until a lookup fills data or every
        // attempt fails.
        actualizarEstadoValidacion("Validando identificación...", false);
        mostrarBotonReintentar(false);
        txtNombre.setEditable(false);
        txtNombre.setText("");
        cbxActividades.setVisible(true);
        cbxActividades.setDisable(false);
        cbxActividades.getItems().clear();
        txtActividad.setVisible(false);
        txtActividad.setText("");
        lblNoActividades.setVisible(false);
        btnGuardar.setDisable(true);
        btnValidar.setVisible(true);

        // The sleeps below run on a common-pool thread, never on the JavaFX thread.
        CompletableFuture.runAsync(() -> {
            boolean exitoso = false;

            for (int intento = 1; intento <= MAX_REINTENTOS && !exitoso; intento++) {
                try {
                    final int intentoActual = intento;
                    // The first attempt keeps the Validando message set above; later ones show,
                    // for example, Intento 2 de 3.
                    Platform.runLater(() -> {
                        if (intentoActual > 1) {
                            actualizarEstadoValidacion("Reintentando validación... (Intento " + intentoActual + " de " + MAX_REINTENTOS + ")", false);
                        }
                    });

                    final AtomicBoolean terminado = new AtomicBoolean(false);
                    // Written on the JavaFX thread by the check posted below and read here after
                    // the 500 ms sleep.
                    final AtomicBoolean tuvoExito = new AtomicBoolean(false);

                    // getReceptorCedula touches controls, so it is posted to the JavaFX thread; it
                    // returns as soon as its futures start, which is why this loop sleeps instead
                    // of waiting on a result.
                    Platform.runLater(() -> {
                        getReceptorCedula(idEmisor, identificacion);
                    });

                    Thread.sleep(3500);

                    // Success means the name field is non-empty, whether the receptor lookup or
                    // the customer lookup filled it, or even a late answer from an earlier
                    // attempt.
                    Platform.runLater(() -> {
                        if (!txtNombre.getText().isEmpty()) {
                            tuvoExito.set(true);
                            actualizarEstadoValidacion("Validación exitosa", false);
                            mostrarBotonReintentar(false);
                            txtNombre.setEditable(false);
                            cbxActividades.setVisible(true);
                            cbxActividades.setDisable(false);
                            txtActividad.setVisible(false);
                        }
                        terminado.set(true);
                    });

                    // Gives the posted check time to run; if the JavaFX thread has not run it yet,
                    // tuvoExito is still false and the attempt counts as failed.
                    Thread.sleep(500);

                    if (tuvoExito.get()) {
                        exitoso = true;
                    } else if (intento < MAX_REINTENTOS) {
                        Thread.sleep(TIEMPO_ESPERA_MS);
                    }

                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop; exitoso is still false, so
                    // the manual-entry state below is shown.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other exception counts as a failed attempt and still waits
                    // TIEMPO_ESPERA_MS before the next one.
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

            // Todos los reintentos fallaron automáticamente
            if (!exitoso) {
                // Switches to manual entry: the activity combo is hidden, the free-text activity
                // field takes its place, the name becomes editable and save is enabled so
                // guardarReceptor reads the typed code.
                Platform.runLater(() -> {
                    actualizarEstadoValidacion("Error al validar. Intenta de nuevo o ingresa los datos manualmente.", true);
                    mostrarBotonReintentar(true);
                    txtNombre.setEditable(true);
                    txtNombre.requestFocus();
                    cbxActividades.setVisible(false);
                    cbxActividades.setDisable(true);
                    txtActividad.setVisible(true);
                    txtActividad.setDisable(false);
                    lblNoActividades.setVisible(false);
                    btnGuardar.setDisable(false);
                });
            }

            // Cleared after the failure UI is posted, so a new search can start.
            validando = false;
        });
    }

    /**
     * Actualiza el label de estado de forma thread-safe.
     */
    private void actualizarEstadoValidacion(String mensaje, boolean esError) {
        // Posting through runLater lets any thread call this; even on the JavaFX thread the change
        // is deferred. Errors show red and bold, other states gray.
        if (lblEstadoValidacion != null) {
            Platform.runLater(() -> {
                lblEstadoValidacion.setText(mensaje);
                lblEstadoValidacion.setStyle(esError
                        ? "-fx-text-fill: #D32F2F; -fx-font-weight: bold;"
                        : "-fx-text-fill: #616161;");
                lblEstadoValidacion.setVisible(true);
            });
        }
    }

    /**
     * Controla la visibilidad del botón de reintentar validación.
     */
    private void mostrarBotonReintentar(boolean mostrar) {
        // The two buttons are shown one at a time: showing Reintentar hides the validate button,
        // and hiding it brings the validate button back.
        if (btnReintentarValidacion != null && btnValidar != null) {
            Platform.runLater(() -> {
                btnReintentarValidacion.setVisible(mostrar);
                btnValidar.setVisible(!mostrar); // El botón de validar se oculta cuando se muestra "Reintentar"
            });
        }
    }

    /**
     * Busca un receptor por cédula consultando el receptor registrado y el cliente
     * en Hacienda (esta última con límite de tiempo), y llena el formulario con el resultado.
     */
    private void getReceptorCedula(Integer idEmisor, String numero) {
        // Shows only the button's graphic while the lookups run; restored to text once both have
        // finished.
        btnValidar.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        txtCorreoRequerido.setVisible(false);
        ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");

        // Variables para almacenar los resultados
        CompletableFuture<Respuesta> futureReceptor;
        CompletableFuture<Respuesta> futureCustomerBase;
        CompletableFuture<Respuesta> futureCustomer;

        // 1. Receptor registrado
        futureReceptor = CompletableFuture.supplyAsync(()
                -> receptorService.getReceptorIdentificacion(idEmisor, numero));

        // 2. Cliente en Hacienda, con límite de tiempo
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        futureCustomerBase = CompletableFuture.supplyAsync(() -> customerService.getCustomer(numero));
        futureCustomer = withTimeout(futureCustomerBase, CUSTOMER_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
                .whenComplete((r, ex) -> scheduler.shutdownNow());

        AtomicBoolean receptorExito = new AtomicBoolean(false);
        AtomicBoolean customerExito = new AtomicBoolean(false);

        // One-element arrays let the lambda below store results; both they and the flags are
        // written and read only inside the runLater block.
        final ReceptorDto[] receptorData = new ReceptorDto[1];
        final Customer[] customerData = new Customer[1];

        // whenComplete runs even if a future failed; each get sits in its own try, so a timed-out
        // customer lookup, whose get throws, leaves customerExito false without hiding the
        // receptor result.
        CompletableFuture.allOf(futureReceptor, futureCustomer)
                .whenComplete((v, ex) -> {
                    Platform.runLater(() -> {
                        try {
                            Respuesta respuestaReceptor = futureReceptor.get();
                            if (respuestaReceptor != null && respuestaReceptor.getEstado()) {
                                receptorExito.set(true);
                                receptorData[0] = (ReceptorDto) respuestaReceptor.getResultado(ESTADO.OK.VALUE());

                            }
                        } catch (Exception e) {
                        }

                        try {
                            Respuesta respuestaCustomer = futureCustomer.get();
                            if (respuestaCustomer != null && respuestaCustomer.getEstado()) {
                                customerExito.set(true);
                                customerData[0] = (Customer) respuestaCustomer.getResultado(ESTADO.OK.VALUE());
                            }
                        } catch (Exception e) {
                        }

                        btnValidar.setContentDisplay(ContentDisplay.TEXT_ONLY);

                        // Either lookup reporting estado true counts as success.
                        boolean validacionExitosa = receptorExito.get() || customerExito.get();

                        if (validacionExitosa) {
                            // Receptor data wins for identification, name, email and type; the
                            // customer fills name and type only when no receptor was found. A
                            // number known to both gets the receptor's name and the customer's
                            // activities.
                            if (receptorExito.get()) {
                                ReceptorDto receptor = receptorData[0];
                                idReceptor = receptor.getId();
                                txtIdentificacion.setText(receptor.getNumeroIdentificacion());
                                txtNombre.setText(receptor.getNombre());
                                txtCorreo.setText(receptor.getCorreo());
                                tipoIdentificacion = receptor.getTipoIdentificacion();
                            } else if (customerExito.get()) {
                                Customer customer = customerData[0];
                                txtNombre.setText(customer.getNombre());
                                txtIdentificacion.setText(numero);
                                tipoIdentificacion = customer.getTipoIdentificacion();
                            }

                            // Activities come only from the customer lookup; the first one is
                            // preselected.
                            if (customerExito.get()) {
                                Customer customer = customerData[0];
                                selectedCustomer = customer;
                                List<CustomerActivity> actividades = customer.getActividades();
                                if (actividades != null && !actividades.isEmpty()) {
                                    cbxActividades.setItems(FXCollections.observableArrayList(actividades));
                                    cbxActividades.getSelectionModel().select(0);
                                    cbxActividades.setVisible(true);
                                    cbxActividades.setDisable(false);
                                    txtActividad.setVisible(false);
                                    lblNoActividades.setVisible(false);
                                } else {
                                    // Leaves the combo visible but empty, as buscarConReintentos
                                    // set it, and shows the no-activities label.
                                    cbxActividades.setItems(FXCollections.observableArrayList());
                                    lblNoActividades.setVisible(true);
                                }
                            } else if (receptorExito.get()) {
                                // La API de Hacienda no respondió, ocultar cbxActividades completamente
                                cbxActividades.setVisible(false);
                                cbxActividades.setDisable(true);
                                txtActividad.setVisible(true);
                                txtActividad.setDisable(false);
                                lblNoActividades.setVisible(false);
                                // Sin notificación, solo se registra en consola
                                System.out.println("API de Hacienda no disponible. Ingrese código de actividad manualmente.");
                            }

                            btnGuardar.setDisable(false);
                        } else {
                            // No se encontró información: notificar y limpiar campos
                            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "No existe un cliente registrado con el número de identificación ingresado.");
                            // Leaving the name empty makes the retry loop count this attempt as
                            // failed.
                            txtNombre.setText("");
                            txtCorreo.setText("");
                        }
                    });
                });
    }

    /**
     * Races the given future against one that fails after the timeout; applyToEither yields
     * whichever completes first, so a timeout completes the result exceptionally with a
     * CompletionException wrapping the TimeoutException, while the original future is not
     * cancelled. Callers shut the scheduler down afterwards, which keeps the pending timeout task
     * from firing later.
     */
    private static <T> CompletableFuture<T> withTimeout(CompletableFuture<T> future, long timeout, TimeUnit unit, ScheduledExecutorService scheduler) {
        CompletableFuture<T> killer = new CompletableFuture<>();
        scheduler.schedule(() -> killer.completeExceptionally(new TimeoutException("Timeout " + timeout + " " + unit)), timeout, unit);
        return future.applyToEither(killer, Function.identity());
    }

    public void setReceptor(ReceptorDto rec) {
        // A DTO without an id only resets idReceptor, leaving the form fields as they are.
        if (rec.getId() != null) {
            idReceptor = rec.getId();
            txtIdentificacion.setText(rec.getNumeroIdentificacion());
            txtNombre.setText(rec.getNombre());
            txtCorreo.setText(rec.getCorreo());
        } else {
            idReceptor = null;
        }
    }

    /**
     * Email input is disabled while the lookup runs; both outcomes re-enable it, enable save and
     * hide the validate button, so the result only decides the identification text and the
     * activity list.
     */
    public void validateCustomer(String identificacion) {
        btnValidar.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        txtCorreo.setDisable(true);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        CompletableFuture<Optional<Customer>> future = withTimeout(FuncionesGenerales.fetchCustomerAsync(identificacion), CUSTOMER_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
                .whenComplete((r, ex) -> scheduler.shutdownNow());

        future.whenComplete((customerOpt, ex) -> {
            // Timeout, exception and an empty Optional all take the else branch.
            if (ex == null && customerOpt != null && customerOpt.isPresent()) {
                Customer customer = customerOpt.get();
                Platform.runLater(() -> {
                    txtIdentificacion.setText(identificacion);
                    cbxActividades.setItems(customer.getActividades() != null
                            ? FXCollections.observableArrayList(customer.getActividades()) : FXCollections.observableArrayList());
                    cbxActividades.getSelectionModel().select(0);
                    btnGuardar.setDisable(false);
                    btnValidar.setVisible(false);
                    txtCorreo.setDisable(false);
                });
            } else {
                Platform.runLater(() -> {
                    btnValidar.setVisible(false);
                    btnGuardar.setDisable(false);
                    txtCorreo.setDisable(false);
                });
            }
        });
    }

    /**
     * String.valueOf on a null Integer gives the four-letter text null, not an exception.
     */
    private String stringOf(Integer var) {
        String string = null;
        try {
            string = String.valueOf(var);
        } catch (Exception ex) {
            string = "";
        }
        return string;
    }

    private void guardarReceptor() {
        // Read before validation so the window can be hidden once the DTO is filled.
        Stage stage = (Stage) txtCorreo.getScene().getWindow();
        if (validaReceptor()) {
            // Id 0 marks a new receptor.
            if (idReceptor == null) {
                receptorDto.setId(0);
            } else {
                receptorDto.setId(idReceptor);
            }
            receptorDto.setTipoIdentificacion(tipoIdentificacion);
            receptorDto.setNumeroIdentificacion(txtIdentificacion.getText());
            receptorDto.setNombre(txtNombre.getText());
            receptorDto.setCorreo(txtCorreo.getText());

            // Determinar el código de actividad según la fuente de datos
            String codigoActividad = null;
            
            // Si el ComboBox está visible y habilitado, usar su valor seleccionado
            if (cbxActividades.isVisible() && !cbxActividades.isDisable()) {
                CustomerActivity actividad = cbxActividades.getSelectionModel().getSelectedItem();
                codigoActividad = (actividad != null) ? actividad.getCodigo() : null;
            } 
            // Si el TextField manual está visible y habilitado, usar su valor
            else if (txtActividad.isVisible() && !txtActividad.isDisable()) {
                String textoActividad = txtActividad.getText();
                // An empty field leaves the code null rather than an empty string.
                if (textoActividad != null && !textoActividad.trim().isEmpty()) {
                    codigoActividad = textoActividad.trim();
                }
            }
            
            receptorDto.setCodigoActividad(codigoActividad);
            // The company comes from GlobalApp; the emitter from idEmisor, which is null unless
            // set through setIdEmisor.
            EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
            receptorDto.setEmpresa(empresaDto);
            EmisorDto emisorDto = new EmisorDto(idEmisor);
            receptorDto.setEmisor(emisorDto);

            // The DTO is filled either way; only the hiding depends on this flag.
            if (desdeFacturacion) {
                stage.hide();
            }
        }
    }

    /**
     * Returns null for null or non-numeric text, e.g. 12a gives null and 0042 gives 42.
     */
    private Integer getIntegerOf(String value) {
        Integer response;
        try {
            response = Integer.valueOf(value);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }

    /**
     * Checks only the name and the email; identification, type and activity are not checked here,
     * and the first failing check returns false.
     */
    private boolean validaReceptor() {

        if (txtNombre.getText().isEmpty()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar un nombre para el cliente.");
            return false;
        }
        
        // Validación del correo electrónico (obligatorio y con formato válido)
        if (!txtCorreo.getText().isEmpty()) {
            // Si hay contenido, validar el formato
            if (!FuncionesGenerales.validateEmail(txtCorreo.getText())) {
                txtCorreoRequerido.setVisible(true);
                txtCorreoRequerido.setText("El formato de correo electrónico no es válido.");
                return false;
            }
        } else {
            // Si está vacío, se marca como requerido
            txtCorreoRequerido.setVisible(true);
            return false;
        }

        return true;
    }

    /**
     * Required lengths by type code: 01 needs 9 characters, 02 and 04 need 10, 03 needs 11 or 12;
     * any other code passes. For example type 03 with 13 characters fails and shows the DIMEX
     * message.
     */
    private boolean validaCedula(String tipo) {
        if (!txtIdentificacion.getText().isEmpty() || txtIdentificacion.getText() != null) {
            if (tipo.equalsIgnoreCase("01")) {

                if (txtIdentificacion.getText().length() != 9) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "La cédula física debe de contener 9 digitos.");
                    return false;
                }
            } else if (tipo.equalsIgnoreCase("02")) {
                if (txtIdentificacion.getText().length() != 10) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "La cédula jurídica debe de contener 10 digitos.");
                    return false;
                }
            } else if (tipo.equalsIgnoreCase("03")) {
                if (txtIdentificacion.getText().length() < 11 || txtIdentificacion.getText().length() > 12) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio.");
                    return false;
                }
            } else if (tipo.equalsIgnoreCase("04")) {
                if (txtIdentificacion.getText().length() != 10) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "El NITE debe de contener 10 digitos.");
                    return false;
                }
            }
        }
        return true;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

}
