/*
 * Dialog for applying a discount to one receipt line. The caller passes the line through
 * setDetalleComprobanteTv, which fills the labels and the discount field. After that, every edit
 * of the discount field and every switch between percentage and fixed mode runs calcularDescuento,
 * which keeps the capped discount in montoDesc and refreshes the labels. Guardar requires a
 * discount type and stores its code, Cancelar sets cancelled, and both only hide the stage; the
 * caller then reads isCancelled, getDescuento or getCodigoDescuento.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXRadioButton;

import solridor.model.CodigoDescuentoDto;
import solridor.model.DetalleComprobanteTv;
import solridor.service.TipoDescuentoService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

public class ModalTipoDescuentoViewController implements Initializable {

    @FXML
    private JFXButton btnGuardar;
    @FXML
    private TextField txtMontoOriginal;
    @FXML
    private Label lblDetalle;
    @FXML
    private JFXRadioButton cbxPorcentaje;
    @FXML
    private ToggleGroup tipo;
    @FXML
    private JFXRadioButton cbxFijo;
    @FXML
    private TextField txtDescuento;
    @FXML
    private Label lblPrecioFinal;
    @FXML
    private Label lblMontoDescuento;
    @FXML
    private Label lblOriginal;

    @FXML
    private ComboBox<CodigoDescuentoDto> cbxTipoDescuento;

    /**
     * Must be set before calcularDescuento runs, since the calculation reads its getIva value.
     */
    DetalleComprobanteTv detalleComprobanteTv;

    ObservableList<CodigoDescuentoDto> listaDescuentos;

    /**
     * True only after Cancelar; Guardar and any other way of closing leave it false.
     */
    private boolean cancelled = false;

    /**
     * Discount amount from the latest calculation, already capped at the original amount.
     */
    private double montoDesc = 0.0;

    /**
     * Stays null until Guardar succeeds, so getDescuento before that carries a null code.
     */
    private String codigoDescuento = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cargarTiposDescuento();

        // The labels follow every keystroke; text that does not parse counts as zero.
        txtDescuento.textProperty().addListener((obs, oldVal, newVal) -> calcularDescuento());
        tipo.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> calcularDescuento());

        // Convierte el valor ingresado al cambiar entre porcentaje y monto fijo
        tipo.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {

            double original;
            try {
                original = Double.parseDouble(txtMontoOriginal.getText());
            } catch (NumberFormatException e) {
                original = 0;
            }

            double dato;
            try {
                dato = Double.parseDouble(txtDescuento.getText());
            } catch (NumberFormatException e) {
                dato = 0;
            }

            // Rewrites the value so it means the same discount in the new mode: with an original
            // of 200, a fixed 50 becomes 25.00 percent, and 25 percent becomes a fixed 50.00. A
            // zero original gives zero percent instead of dividing by zero.
            if (cbxPorcentaje.isSelected()) {

                double porcentaje = original == 0 ? 0 : (dato / original) * 100;
                txtDescuento.setText(String.format("%.2f", porcentaje));

            } else {

                double monto = (dato / 100) * original;
                txtDescuento.setText(String.format("%.2f", monto));

            }

            calcularDescuento();
        });

    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {

        if (cbxTipoDescuento.getSelectionModel().getSelectedItem() == null) {
            new FuncionesGenerales().MostrarModalInfo("Debe de seleccionar el tipo de descuento.");
            return;
        }
        codigoDescuento = cbxTipoDescuento.getSelectionModel().getSelectedItem().getCodigo();

        // Hides rather than closes, so this controller and its chosen code and amount stay
        // available to the caller.
        Stage stage = (Stage) btnGuardar.getScene().getWindow();
        stage.hide();

    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        cancelled = true;
        Stage stage = (Stage) btnGuardar.getScene().getWindow();
        stage.hide();
    }

    public void setDetalleComprobanteTv(DetalleComprobanteTv detalle) {
        // Assigned first because setting txtDescuento below fires its listener, and
        // calcularDescuento reads this line.
        detalleComprobanteTv = detalle;

        double original = detalle.getMontoTotal();
        txtMontoOriginal.setText(String.format("%.2f", original));

        lblOriginal.setText(String.format("%.2f", original));
        lblMontoDescuento.setText("0.00");
        lblPrecioFinal.setText(String.format("%.2f", original));
        lblDetalle.setText(detalle.getDetalle().get());
        // Starts from the line's existing discount as a fixed amount, which is why fixed mode is
        // selected next.
        txtDescuento.setText(String.format("%.2f", detalle.getMontoDescuento()));
        cbxFijo.setSelected(true);
        calcularDescuento();
    }

    private void calcularDescuento() {
        double original;
        try {
            original = Double.parseDouble(txtMontoOriginal.getText());
        } catch (NumberFormatException e) {
            original = 0;
        }

        double dato;
        try {
            dato = Double.parseDouble(txtDescuento.getText());
        } catch (NumberFormatException e) {
            dato = 0;
        }

        double montoDescuento = 0.0;

        if (cbxPorcentaje.isSelected()) {
            montoDescuento = original * (dato / 100.0);
            montoDesc = montoDescuento;
        } else {
            montoDescuento = dato;
            montoDesc = montoDescuento;
        }

        // Caps the discount at the original amount. An original of 100 with a fixed 150 gives a
        // discount of 100 and a final price of 0, while 10 percent on 250 gives 25.
        if (montoDescuento > original) {
            montoDescuento = original;
        }

        montoDesc = montoDescuento;

        double precioFinal = original - montoDescuento;
        double monto = precioFinal * detalleComprobanteTv.getIva();
        double totalLinea = precioFinal + monto;

        lblMontoDescuento.setText(String.format("%.2f", montoDesc));
        lblPrecioFinal.setText(String.format("%.2f", precioFinal));

        lblMontoDescuento.getStyleClass().remove("error");
        txtDescuento.getStyleClass().remove("error");
    }

    /**
     * Pairs the stored code with the last computed amount; meant to be read after the dialog is
     * hidden.
     */
    public CodigoDescuentoDto getDescuento() {
        return new CodigoDescuentoDto(codigoDescuento, montoDesc);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void cargarTiposDescuento() {
        TipoDescuentoService descuentoService = (TipoDescuentoService) AppContext.getInstance()
                .get("TipoDescuentoService");

        // The service call runs off the JavaFX thread; the combo is filled inside
        // Platform.runLater because controls may only be changed on that thread.
        new Thread(() -> {
            Respuesta respuesta = descuentoService.getTiposDescuento();
            if (respuesta.getEstado()) {
                listaDescuentos = FXCollections.observableArrayList(
                        (List<CodigoDescuentoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));

                Platform.runLater(() -> {
                    cbxTipoDescuento.getItems().clear();
                    cbxTipoDescuento.setItems(listaDescuentos);

                    // Preselects the type whose code is "06" if the list has one; otherwise no
                    // type is selected and Guardar asks for one.
                    CodigoDescuentoDto descuentoSeleccionado = listaDescuentos.stream()
                            .filter(dto -> "06".equals(dto.getCodigo()))
                            .findFirst()
                            .orElse(null);

                    if (descuentoSeleccionado != null) {
                        cbxTipoDescuento.getSelectionModel().select(descuentoSeleccionado);
                    }

                });
            } else {
                // A failed load only prints the service message, leaving the combo empty.
                Platform.runLater(() -> System.err.println("Error cargando descuentos: " + respuesta.getMensaje()));
            }
        }).start();
    }

    public String getCodigoDescuento() {
        return codigoDescuento;
    }

}
