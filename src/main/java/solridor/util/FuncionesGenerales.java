package solridor.util;

import solridor.controller.ActualizacionViewController;
import solridor.controller.BusquedaClienteViewController;
import solridor.controller.BusquedaProductoServicioViewController;
import solridor.controller.ClienteViewController;
import solridor.controller.ModalTipoDescuentoViewController;
import solridor.model.CajaDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.Colaborador;
import solridor.model.Customer;
import solridor.model.DetalleComprobanteTv;
import solridor.model.ExchangeRate;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.service.CajaService;
import solridor.service.ColaboradorService;
import solridor.service.CustomerService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Helpers and dialogs shared by the screens.
 */
public class FuncionesGenerales {

    private static final String TITULO = "Facturación electrónica";

    private static final Pattern CORREO = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public void MostrarModalInfo(String mensaje) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, mensaje);
        alert.setTitle(TITULO);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Loads a view under /solridor/view/ in a new modal window and returns its loader, so the
     * caller can reach its controller before showing it.
     */
    static FXMLLoader cargarModal(String vista, Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(FuncionesGenerales.class.getResource("/solridor/view/" + vista + ".fxml"));
        ventanaModal(fxmlLoader.load(), stage);
        return fxmlLoader;
    }

    /** Puts root in stage as a modal window with the program's icon and title. */
    private static Stage ventanaModal(Parent root, Stage stage) {
        stage.setScene(new Scene(root));
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle(TITULO);
        stage.initModality(Modality.APPLICATION_MODAL);
        return stage;
    }

    public void MostrarModalActualizacion(File file) {
        try {
            Stage stage = new Stage();
            ActualizacionViewController controller = cargarModal("ActualizacionView", stage).getController();
            controller.setFile(file);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo la actualización", ex);
        }
    }

    /**
     * The last cash register of the user's branch, kept in GlobalApp.cajaActual; null when there
     * is none or it can't be read.
     */
    public CajaDto getUltimaCaja() {
        CajaService cajaService = (CajaService) AppContext.getInstance().get("CajaService");
        Respuesta respuesta = cajaService.getUltimaCaja(GlobalApp.idSucursal);
        GlobalApp.cajaActual = respuesta.getEstado() ? (CajaDto) respuesta.getResultado(ESTADO.OK.VALUE()) : null;
        return GlobalApp.cajaActual;
    }

    /**
     * Opens a screen as a modal window and returns when it is closed: the screens opened this way
     * hide their own window when done, and their openers read the result or reload right after.
     */
    public static void showView(Parent root) {
        ventanaModal(root, new Stage()).showAndWait();
    }

    /**
     * Clears the notices already in the notifications box before a document's sending panel goes
     * in; the panels of documents still being sent stay.
     */
    public static void procesaVBoxNotificaciones() {
        GlobalApp.vBoxNotificaciones.getChildren()
                .removeIf(nodo -> nodo.getStyleClass().contains(NotificacionHelper.ESTILO));
    }

    /**
     * An image under /solridor/resources/.
     */
    public Image obtenerImagen(String nombre) {
        return new Image("/solridor/resources/" + nombre);
    }

    /**
     * True when the session started at login has not expired yet.
     */
    public boolean isValidSession() {
        return LocalDateTime.now().isBefore(GlobalApp.sessionExpirationTime);
    }

    /**
     * Back to the login window; the window that holds scene is closed.
     */
    public void closeSession(Scene scene) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(FuncionesGenerales.class.getResource("/solridor/view/LoginView.fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
            stage.setTitle(TITULO);
            stage.setMaximized(true);
            stage.show();
            ((Stage) scene.getWindow()).close();
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo el inicio de sesión", ex);
        }
    }

    /**
     * True when the branch's last cash register is open (estado "A").
     */
    public boolean isCajaAbierta() {
        CajaDto caja = getUltimaCaja();
        return caja != null && "A".equalsIgnoreCase(caja.getEstado());
    }

    public boolean getConfirmacionMensajeView(String mensaje) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, mensaje, ButtonType.YES, ButtonType.NO);
        alert.setTitle(TITULO);
        alert.setHeaderText(null);
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    public boolean getConfirmacionEliminacion() {
        return getConfirmacionMensajeView("¿Esta seguro de eliminar el registro seleccionado?");
    }

    /**
     * Asks mensaje with the reason, which can't be left blank; null when cancelled.
     */
    public String getConfirmacionMensajeInputView(String mensaje) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(TITULO);
        dialog.setHeaderText(mensaje);
        dialog.setContentText("Razón:");
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                Bindings.createBooleanBinding(() -> dialog.getEditor().getText().isBlank(), dialog.getEditor().textProperty()));
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Asks for a value under titulo; cancelling keeps valor.
     */
    public String MostrarInputModal(String valor, String titulo) {
        TextInputDialog dialog = new TextInputDialog(valor);
        dialog.setTitle(TITULO);
        dialog.setHeaderText(titulo);
        return dialog.showAndWait().orElse(valor);
    }

    /**
     * The credit term in days (digits only); cancelling keeps plazo.
     */
    public String MostrarPlazoCreditoModal(String plazo) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(TITULO);
        dialog.setHeaderText("Plazo del crédito");
        dialog.setContentText("Días:");
        dialog.getEditor().setTextFormatter(Formato.getInstance().integerFormat(10));
        dialog.getEditor().setText(plazo);
        return dialog.showAndWait().orElse(plazo);
    }

    /**
     * The document's observations; cancelling keeps observaciones, an empty text gives null.
     */
    public String mostrarModalObsFacturacion(String observaciones) {
        TextArea texto = new TextArea(observaciones);
        texto.setWrapText(true);
        texto.setPrefRowCount(5);
        Dialog<ButtonType> dialog = dialogo("Observaciones de la factura", texto);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return observaciones;
        }
        return texto.getText().isBlank() ? null : texto.getText();
    }

    /**
     * True when the product or service carries a 13-digit CABYS code; otherwise says so and
     * returns false.
     */
    public boolean mostrarModalValidaCabys(ProductoServicioDto productoServicio) {
        if (productoServicio == null) {
            return false;
        }
        String cabys = productoServicio.getCodigoCabys();
        if (cabys != null && cabys.trim().matches("\\d{13}")) {
            return true;
        }
        Alert alert = new Alert(Alert.AlertType.WARNING, "El producto/servicio [" + productoServicio.getDescripcion()
                + "] no tiene un código CABYS válido. Asígnelo en el mantenimiento de productos y servicios.");
        alert.setTitle(TITULO);
        alert.setHeaderText("Código CABYS requerido");
        alert.showAndWait();
        return false;
    }

    /**
     * The payment methods a document may use (Hacienda's codes), none active and all at 0.
     */
    public List<MedioPagoDto> llenarMedioPagos() {
        String[][] medios = {{"01", "Efectivo"}, {"02", "Tarjeta"}, {"03", "Cheque"},
            {"04", "Transferencia - depósito bancario"}, {"05", "Recaudado por terceros"},
            {"06", "SINPE Móvil"}, {"07", "Plataforma digital"}, {"99", "Otros"}};
        List<MedioPagoDto> lista = new ArrayList<>();
        for (String[] medio : medios) {
            MedioPagoDto dto = new MedioPagoDto();
            dto.setCodigo(medio[0]);
            dto.setDescripcion(medio[1]);
            dto.setActivo(false);
            dto.setMonto(BigDecimal.ZERO);
            lista.add(dto);
        }
        return lista;
    }

    /**
     * Chooses the active methods and the amount of each. On Aceptar the list's items take the
     * choice (an inactive one goes back to 0); cancelling leaves them as they were. Checking a
     * method with no amount proposes what the others leave of montoFactura.
     */
    public List<MedioPagoDto> MostrarModalMedioPago(List<MedioPagoDto> mediosPago, BigDecimal montoFactura) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.add(new Label("Total: " + montoFactura.setScale(2, RoundingMode.HALF_UP).toPlainString()), 0, 0, 2, 1);
        List<CheckBox> activos = new ArrayList<>();
        List<TextField> montos = new ArrayList<>();
        for (int i = 0; i < mediosPago.size(); i++) {
            MedioPagoDto medio = mediosPago.get(i);
            CheckBox activo = new CheckBox(medio.getDescripcion());
            activo.setSelected(medio.isActivo());
            TextField monto = new TextField();
            monto.setTextFormatter(Formato.getInstance().formato("\\d*(\\.\\d{0,5})?", 18));
            monto.setText(medio.getMonto() == null ? "0" : medio.getMonto().stripTrailingZeros().toPlainString());
            monto.disableProperty().bind(activo.selectedProperty().not());
            activo.selectedProperty().addListener((obs, antes, ahora) -> {
                if (ahora && monto(monto).signum() == 0) {
                    BigDecimal resto = montoFactura;
                    for (int j = 0; j < activos.size(); j++) {
                        if (activos.get(j) != activo && activos.get(j).isSelected()) {
                            resto = resto.subtract(monto(montos.get(j)));
                        }
                    }
                    monto.setText(resto.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP).toPlainString());
                }
            });
            activos.add(activo);
            montos.add(monto);
            grid.add(activo, 0, i + 1);
            grid.add(monto, 1, i + 1);
        }
        Dialog<ButtonType> dialog = dialogo("Medios de pago", grid);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            for (int i = 0; i < mediosPago.size(); i++) {
                boolean activo = activos.get(i).isSelected();
                mediosPago.get(i).setActivo(activo);
                mediosPago.get(i).setMonto(activo ? monto(montos.get(i)) : BigDecimal.ZERO);
            }
        }
        return mediosPago;
    }

    private static BigDecimal monto(TextField campo) {
        String texto = campo.getText();
        return texto == null || texto.isEmpty() || texto.equals(".") ? BigDecimal.ZERO : new BigDecimal(texto);
    }

    /**
     * The collaborator of a line and their percentage, chosen among the company's active
     * collaborators; choosing one proposes its own percentage. Cancelling returns colaborador
     * unchanged.
     */
    public Colaborador mostrarColaboradorFactView(Colaborador colaborador) {
        ComboBox<Colaborador> colaboradores = new ComboBox<>();
        colaboradores.setConverter(new StringConverter<Colaborador>() {
            @Override
            public String toString(Colaborador c) {
                return c == null ? "" : c.getNombre();
            }

            @Override
            public Colaborador fromString(String texto) {
                return null;
            }
        });
        ColaboradorService colaboradorService = (ColaboradorService) AppContext.getInstance().get("ColaboradorService");
        Respuesta respuesta = colaboradorService.getColaboradores(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            ((List<Colaborador>) respuesta.getResultado(ESTADO.OK.VALUE())).stream()
                    .filter(c -> !"I".equalsIgnoreCase(c.getEstado())).forEach(colaboradores.getItems()::add);
        } else {
            MostrarModalInfo(respuesta.getMensaje());
            return colaborador;
        }
        colaboradores.getItems().stream()
                .filter(c -> colaborador != null && c.getId() != null && c.getId().equals(colaborador.getId()))
                .findFirst().ifPresent(c -> colaboradores.getSelectionModel().select(c));
        TextField porcentaje = new TextField();
        porcentaje.setTextFormatter(Formato.getInstance().formato("\\d{0,3}(\\.\\d{0,2})?", 6));
        if (colaborador != null && colaborador.getPorcentaje() != null) {
            porcentaje.setText(colaborador.getPorcentaje().toString());
        }
        colaboradores.valueProperty().addListener((obs, antes, ahora) -> {
            if (ahora != null && ahora.getPorcentaje() != null) {
                porcentaje.setText(ahora.getPorcentaje().toPlainString());
            }
        });
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Colaborador:"), colaboradores);
        grid.addRow(1, new Label("Porcentaje:"), porcentaje);
        Dialog<ButtonType> dialog = dialogo("Colaborador de la línea", grid);
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                colaboradores.valueProperty().isNull().or(porcentaje.textProperty().isEmpty()));
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return colaborador;
        }
        Colaborador elegido = colaboradores.getValue();
        Colaborador resultado = new Colaborador();
        resultado.setId(elegido.getId());
        resultado.setNombre(elegido.getNombre());
        resultado.setPorcentaje(new BigDecimal(porcentaje.getText()));
        return resultado;
    }

    /**
     * A dialog with Aceptar and Cancelar around contenido.
     */
    private static Dialog<ButtonType> dialogo(String encabezado, Node contenido) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(TITULO);
        dialog.setHeaderText(encabezado);
        dialog.getDialogPane().setContent(new VBox(contenido));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        return dialog;
    }

    /**
     * Opens ModalTipoDescuentoView for the line. Returns the discount chosen, or the line's
     * current one (so nothing changes) when cancelled or closed without a type.
     */
    public CodigoDescuentoDto MostrarModalDescuento(DetalleComprobanteTv detalle) {
        try {
            Stage stage = new Stage();
            ModalTipoDescuentoViewController controller = cargarModal("ModalTipoDescuentoView", stage).getController();
            controller.setDetalleComprobanteTv(detalle);
            stage.showAndWait();
            if (!controller.isCancelled() && controller.getCodigoDescuento() != null) {
                return controller.getDescuento();
            }
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo el descuento", ex);
        }
        return new CodigoDescuentoDto(detalle.getCodigoDescuento(), detalle.getMontoDescuento());
    }

    /**
     * Opens BusquedaProductoServicioView; the product or service chosen, or null.
     */
    public ProductoServicioDto mostrarBusquedaPS(Integer idEmisor, Integer idSucursal, String invCompartido) {
        try {
            Stage stage = new Stage();
            BusquedaProductoServicioViewController controller = cargarModal("BusquedaProductoServicioView", stage).getController();
            controller.setIdEmisor(idEmisor);
            controller.setIdSucursal(idSucursal);
            controller.setInvCompartido(invCompartido);
            stage.showAndWait();
            return controller.isSelecciono() ? controller.getProductosServicioSeleccionado() : null;
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo la búsqueda de productos", ex);
            return null;
        }
    }

    /**
     * Opens BusquedaClienteView; the client chosen, or a new empty ReceptorDto (no id).
     */
    public ReceptorDto mostrarBusquedaClientes(Integer idEmisor) {
        try {
            Stage stage = new Stage();
            BusquedaClienteViewController controller = cargarModal("BusquedaClienteView", stage).getController();
            controller.setIdEmisor(idEmisor);
            stage.showAndWait();
            if (controller.selecciono) {
                return controller.getReceptorSeleccionado();
            }
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo la búsqueda de clientes", ex);
        }
        return new ReceptorDto();
    }

    /**
     * Opens ClienteView on receptor (validar: checks its identification with Hacienda at once).
     * Returns the client saved there (id 0 when new), or receptor unchanged when cancelled.
     */
    public ReceptorDto mostrarClienteView(Integer idEmisor, ReceptorDto receptor, boolean validar) {
        try {
            Stage stage = new Stage();
            ClienteViewController controller = cargarModal("ClienteView", stage).getController();
            controller.setIdEmisor(idEmisor);
            controller.desdeFacturacion = true;
            controller.setReceptor(receptor);
            if (validar && receptor.getNumeroIdentificacion() != null) {
                controller.validateCustomer(receptor.getNumeroIdentificacion());
            }
            stage.showAndWait();
            if (controller.receptorDto.getId() != null) {
                return controller.receptorDto;
            }
        } catch (IOException ex) {
            Logger.getLogger(FuncionesGenerales.class.getName()).log(Level.SEVERE, "Error abriendo el cliente", ex);
        }
        return receptor;
    }

    public static boolean validateEmail(String correo) {
        return correo != null && CORREO.matcher(correo.trim()).matches();
    }

    public static void setValidationTextField(TextField campo, VALIDACION validacion) {
        campo.setTextFormatter(Formato.getInstance().formato(validacion.getPatron(), validacion.getLongitud()));
    }

    /**
     * Looks the taxpayer up with Hacienda (CustomerService) off the FX thread; the result, empty
     * when not found, arrives on the FX thread.
     */
    public static CompletableFuture<Optional<Customer>> fetchCustomerAsync(String identificacion) {
        return CompletableFuture.supplyAsync(() -> {
            CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");
            Respuesta respuesta = customerService.getCustomer(identificacion);
            return respuesta.getEstado()
                    ? Optional.ofNullable((Customer) respuesta.getResultado(ESTADO.OK.VALUE()))
                    : Optional.<Customer>empty();
        }).thenApplyAsync(Function.identity(), Platform::runLater);
    }

    /**
     * The dollar rate from Hacienda's public service, off the FX thread. Empty when the answer has
     * no sale rate; fails when the service can't be reached or answers an error.
     */
    public static CompletableFuture<Optional<ExchangeRate>> fetchExchangeRateAsync() {
        return CompletableFuture.supplyAsync(() -> {
            ExternalRequest request = new ExternalRequest();
            request.setTarget("https://api.hacienda.go.cr/indicadores/tc/dolar", "");
            request.get();
            if (request.isError()) {
                throw new IllegalStateException("Tipo de cambio no disponible: " + request.getStatus());
            }
            Map<String, Object> datos = Request.GENSON.deserialize(request.readEntity(String.class), Map.class);
            Object venta = datos == null ? null : datos.get("venta");
            if (venta instanceof Map) {
                venta = ((Map<?, ?>) venta).get("valor");
            }
            if (venta == null) {
                return Optional.<ExchangeRate>empty();
            }
            ExchangeRate exchangeRate = new ExchangeRate();
            exchangeRate.setVenta(venta.toString());
            return Optional.of(exchangeRate);
        });
    }
}
