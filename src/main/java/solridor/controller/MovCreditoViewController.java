/*
 * Shows the credit movements of one client of one emitter, along with that client's current
 * balance. From this screen the user can record a payment or return a sale bought on credit.
 * Loading cascades: the emitters of GlobalApp.idEmpresa fill the first combo, the selected
 * emitter's clients fill the second, and the selected emitter and client choose which movements
 * fill the table. The movimientos field is the shared state: each load replaces it or sets it to
 * null, the balance label is recomputed from it, and the payment action proceeds only when it
 * holds rows. Both actions reload the movements afterwards so the table and balance match what the
 * service now holds.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.MovimientoCreditoTv;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoCreditoService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class MovCreditoViewController implements Initializable {

    @FXML
    private ComboBox<ReceptorDto> cbxCliente;
    @FXML
    private Label lblSaldo;
    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private TableView<MovimientoCreditoTv> tv_movimientos;
    @FXML
    private TableColumn<MovimientoCreditoTv, String> tbcTipo;
    @FXML
    private TableColumn<MovimientoCreditoTv, String> tbcFecha;
    @FXML
    private TableColumn<MovimientoCreditoTv, String> tbcEstado;
    @FXML
    private TableColumn<MovimientoCreditoTv, String> tbcProducto;
    @FXML
    private TableColumn<MovimientoCreditoTv, Number> tbcTotal;
    @FXML
    private TableColumn<MovimientoCreditoTv, Number> tbcAbono;
    @FXML
    private TableColumn<MovimientoCreditoTv, Number> tbcSaldo;
    @FXML
    DatePicker dpFechaIni;
    @FXML
    DatePicker dpFechaFin;

    ObservableList<EmisorDto> emisores;
    ObservableList<ReceptorDto> receptores;
    /**
     * Null after a failed or cleared load, otherwise the last list returned by the service; the
     * payment guard and calcularSaldo both read it, and the table shows wrappers of these same
     * items.
     */
    ObservableList<MovimientoCreditoDto> movimientos;

    /**
     * Used for the confirmation dialog shown before a return is generated.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Columns are bound before any rows arrive, and each later step runs only if the previous
        // one produced items, because the next lookup reads the selected emitter or client.
        crearRelacionTv();
        cargarEmisores();
        // cargarEmisores selects the first emitter whenever the list is non-empty, so
        // getSelectedItem is not null inside this branch.
        if (!cbxEmisor.getItems().isEmpty()) {
            getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId()); // Cargar un combo de receptores segun el emisor seleccionado. 
            if (!cbxCliente.getItems().isEmpty()) {
                getMovimientos();
            }
        }

    }

    @FXML
    private void onBtnAbono() {
        // A payment needs a selected client and at least one loaded movement, which the code takes
        // as evidence of a balance to pay; otherwise a warning or error is shown and no form
        // opens.
        if (cbxCliente.getSelectionModel().getSelectedItem() != null) {
            if (movimientos != null && !movimientos.isEmpty()) {
                FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/AbonoCreditoView.fxml"));
                Parent root = null;
                try {
                    root = fxmlLoader.load();
                } catch (IOException ex) {
                    Logger.getLogger(MovCreditoViewController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                // The payment form is given the emitter and client currently selected on this
                // screen before it is shown.
                AbonoCreditoViewController controller = fxmlLoader.getController();
                controller.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
                controller.setCliente(cbxCliente.getSelectionModel().getSelectedItem());
                FuncionesGenerales.showView(root);
                // Reloaded after showView returns so that a payment made in the form appears in
                // the table and the balance.
                getMovimientos();
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No existe un saldo al cual abonar para el cliente seleccionado.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un cliente para agregar un abono.");
        }
    }

    @FXML
    private void onBtnDevolucion() {
        // Checks run from outer to inner: a client, a selected row, a sale (type V), not yet
        // returned (devuelto N), and then the user's confirmation; each failed check shows its own
        // notification and stops.
        if (cbxCliente.getSelectionModel().getSelectedItem() != null) {
            if (tv_movimientos.getSelectionModel().getSelectedItem() != null) {
                MovimientoCreditoTv selected = tv_movimientos.getSelectionModel().getSelectedItem();
                if (selected.getMovimientoCreditoDto().getTipo().equalsIgnoreCase("V")) {
                    if (selected.getMovimientoCreditoDto().getDevuelto().equalsIgnoreCase("N")) {
                        if (funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de generar la devolución del producto: [" + selected.getNombreProducto() + "] por un monto de " + selected.getTotalMovimiento() + " ?")) {
                            // Reloaded whether or not the save succeeded, so the table reflects
                            // the service's current data, including any change to the sale's
                            // devuelto flag.
                            generarDevolucion(selected.getMovimientoCreditoDto());
                            getMovimientos();
                        }
                    } else {
                        NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La venta seleccionada ya fue devuelta anteriormente.");
                    }
                } else {
                    NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar una venta para generar la devolución.");
                }
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un movimiento a devolver.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un cliente para agregar un abono.");
        }
    }

    @FXML
    private void onCbxClienteChanged() {
        // The selection is cleared when the client list is replaced, and stays empty for an
        // emitter without clients: then no movements or balance are shown.
        if (cbxCliente.getSelectionModel().getSelectedItem() != null) {
            getMovimientos();
        } else {
            movimientos = null;
            tv_movimientos.getItems().clear();
            calcularSaldo();
        }
    }

    @FXML
    private void onCbxEmisorChanged() {
        // Assumes an emitter is selected; only the client list is reloaded here, and this method
        // does not query movements itself.
        getReceptores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        // On a failed response the combo is left untouched, and initialize then sees an empty item
        // list and loads nothing further.
        if (respuesta.getEstado()) {
            emisores = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisores);
            // Selecting the first entry is what lets initialize call getSelectedItem without a
            // null check; on an empty list nothing is selected.
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    private void getReceptores(Integer idEmisor) {
        ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = receptorService.getReceptorIdEmisor(idEmisor);
        // On a failed response the client combo keeps its previous items and selection.
        if (respuesta.getEstado()) {
            receptores = FXCollections.observableArrayList((List<ReceptorDto>) respuesta.getResultado("Receptor"));
            cbxCliente.setItems(receptores);
            cbxCliente.getSelectionModel().selectFirst();
        }
    }

    /**
     * Fetches the movements for the emitter and client pair and wraps each one as a table row. It
     * always ends by recomputing the balance label, whether the result is full, empty or a
     * failure.
     */
    private void getMovimientos(Integer idEmisor, Integer idCliente) {
        MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
        Respuesta respuesta = service.getMovimientos(idEmisor, idCliente);
        if (respuesta.getEstado()) {
            // The DTO list is kept in the field as well as converted, so calcularSaldo and the
            // payment guard see the same items the table shows.
            movimientos = FXCollections.observableArrayList((List<MovimientoCreditoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_movimientos.getItems().clear();
            tv_movimientos.setItems(converterTv(movimientos));
            // An empty result is a normal case: the table is emptied, a notice names the selected
            // client, and the balance then shows 0.00.
            if (movimientos == null || movimientos.isEmpty()) {
                NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "El cliente [" + cbxCliente.getSelectionModel().getSelectedItem().getNombre() + "] no posee créditos.");
            }
        } else {
            // Setting movimientos to null on failure blocks payments and makes the balance read
            // 0.00.
            movimientos = null;
            tv_movimientos.getItems().clear();
        }
        calcularSaldo();
    }

    /**
     * Each column reads a property of the MovimientoCreditoTv row directly, so the cells follow
     * those property values.
     */
    private void crearRelacionTv() {
        tbcTipo.setCellValueFactory(cd -> cd.getValue().tipo);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcProducto.setCellValueFactory(cd -> cd.getValue().producto);
        tbcAbono.setCellValueFactory(cd -> cd.getValue().abono);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().total);
        tbcSaldo.setCellValueFactory(cd -> cd.getValue().saldo);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
    }

    /**
     * Builds a new list with one wrapper per movement in the same order, so row i of the table
     * corresponds to movimientos.get(i).
     */
    private ObservableList<MovimientoCreditoTv> converterTv(ObservableList<MovimientoCreditoDto> movs) {
        ObservableList<MovimientoCreditoTv> movsTv = FXCollections.observableArrayList();
        MovimientoCreditoTv movTv;
        for (MovimientoCreditoDto movDto : movs) {
            movTv = new MovimientoCreditoTv(movDto);
            movsTv.add(movTv);
        }
        return movsTv;
    }

    /**
     * Records the return as a new movement of type D. It copies the sale's id, emitter, client,
     * product, branch, quantity and price, with a zero payment and state A. The outcome is
     * reported only through a notification, so callers reload to see its effect.
     */
    private void generarDevolucion(MovimientoCreditoDto venta) {
        MovimientoCreditoDto mov = new MovimientoCreditoDto();
        mov.setId(venta.getId());
        mov.setEmisor(venta.getEmisor());
        mov.setCliente(venta.getCliente());
        mov.setProductoServicio(venta.getProductoServicio());
        mov.setIdSucursal(venta.getIdSucursal());
        mov.setCantidadProducto(venta.getCantidadProducto());
        mov.setPrecio(venta.getPrecio());
        mov.setAbono(BigDecimal.ZERO);
        mov.setTipo("D");
        mov.setEstado("A");

        MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
        Respuesta respuesta = service.save(mov);
        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Devolución aplicada correctamente.");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al aplicar la devolución, intente más tarde.");
        }
    }

    /**
     * Takes the balance from the first movement instead of summing all of them, so it depends on
     * the service listing the movement that carries the current balance first. For example, a
     * saldo of 1234.5 shows as 1,234.50 with an English-style locale, and an empty or null list
     * shows 0.00.
     */
    private void calcularSaldo() {
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        if (movimientos != null && !movimientos.isEmpty()) {
            lblSaldo.setText(formatter.format(movimientos.get(0).getSaldo()));
        } else {
            lblSaldo.setText(formatter.format(0));
        }
    }

    /**
     * Reads both current selections, so callers must make sure an emitter and a client are
     * selected; otherwise the getId calls fail.
     */
    private void getMovimientos() {
        getMovimientos(cbxEmisor.getSelectionModel().getSelectedItem().getId(), cbxCliente.getSelectionModel().getSelectedItem().getId());
    }

}
