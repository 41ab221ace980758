/*
 * Records a payment against a client's credit balance. setEmisor must run before setCliente,
 * because setCliente reads the emitter's id to fetch the client's credit movements and take the
 * current balance from them. onBtnGuardar parses and checks the amount against that balance, then
 * sends a new movement to MovimientoCreditoService.save. On success the window hides; on failure
 * the server's message is shown.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.MovimientoCreditoService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Un abono al saldo de crédito de un cliente: se registra como movimiento de crédito de tipo "A".
 * El emisor se fija antes que el cliente (setEmisor, setCliente), que carga el saldo actual.
 */
public class AbonoCreditoViewController {

    @FXML
    private Label lblCliente;
    @FXML
    private Label lblSaldo;
    @FXML
    private TextField txtMonto;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXButton btnCancelar;

    /**
     * Emitter and client come from the setters. saldo is the balance read in setCliente and is the
     * upper limit onBtnGuardar allows.
     */
    private EmisorDto emisor;
    private ReceptorDto cliente;
    /**
     * Starts at zero and keeps its last value if loading the movements fails. With a zero balance
     * every positive amount fails the check in onBtnGuardar, so no payment can be saved.
     */
    private BigDecimal saldo = BigDecimal.ZERO;

    /**
     * Must be called before setCliente, which dereferences emisor to query the movements.
     */
    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    /**
     * Shows the client and its balance, the saldo of its newest movement.
     */
    public void setCliente(ReceptorDto cliente) {
        this.cliente = cliente;
        lblCliente.setText(cliente.getNombre());
        MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
        // The movements are requested for this emitter and client pair.
        Respuesta respuesta = service.getMovimientos(emisor.getId(), cliente.getId());
        if (respuesta.getEstado()) {
            List<MovimientoCreditoDto> movimientos = (List<MovimientoCreditoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
            // With no movements the balance is zero, so no payment can be accepted for a client
            // with no credit history.
            saldo = movimientos.isEmpty() ? BigDecimal.ZERO : movimientos.get(0).getSaldo();
        }
        // For example, a balance of 1234.5 is shown as "1,234.50".
        lblSaldo.setText(new DecimalFormat("#,##0.00").format(saldo));
    }

    @FXML
    private void onBtnCancelar() {
        ((Stage) btnCancelar.getScene().getWindow()).hide();
    }

    @FXML
    private void onBtnGuardar() {
        BigDecimal monto;
        try {
            // Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.50. An
            // empty or non-numeric entry throws NumberFormatException, which the catch turns into
            // a warning.
            monto = new BigDecimal(txtMonto.getText().trim().replace(",", ""));
        } catch (NumberFormatException ex) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de ingresar un monto válido para el abono.");
            return;
        }
        // Zero and negative amounts are rejected.
        if (monto.signum() <= 0) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "El monto del abono debe ser mayor a cero.");
            return;
        }
        // A payment equal to the balance is allowed and pays it off; for example, with a balance
        // of 500.00, an amount of 500.01 is rejected.
        if (monto.compareTo(saldo) > 0) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "El abono no puede ser mayor al saldo del cliente.");
            return;
        }
        MovimientoCreditoDto abono = new MovimientoCreditoDto();
        // Both tipo and estado are set to "A". The movement carries the emitter, the client, the
        // branch and the amount, but no saldo, so any new balance is not computed here.
        abono.setTipo("A");
        abono.setEstado("A");
        abono.setEmisor(emisor);
        abono.setCliente(cliente);
        // The branch comes from the application-wide GlobalApp.idSucursal, not from the client.
        abono.setIdSucursal(GlobalApp.idSucursal);
        abono.setAbono(monto);
        MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
        // The service is looked up again from AppContext on each save, not kept from setCliente.
        Respuesta respuesta = service.save(abono);
        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Abono aplicado correctamente.");
            ((Stage) btnGuardar.getScene().getWindow()).hide();
        } else {
            // On failure the window stays open so the user can correct the amount and retry.
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, respuesta.getMensaje());
        }
    }
}
