/*
 * A read-only dialog for one proforma. initialize binds the detail columns. setIdProforma, called
 * after loading, fetches the proforma by id through ProformaService and fills the labels and the
 * table. The close button hides the window. Missing values are shown as blank, zero or "Cliente
 * contado" instead of causing a failure.
 */
package solridor.controller;

import solridor.model.ComprobanteProformaDto;
import solridor.model.DetalleComProformaDto;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import com.jfoenix.controls.JFXButton;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * One proforma's detail: number, date, client, lines and total.
 */
public class ProformaResumenViewController implements Initializable {

    @FXML
    private Label lblNumero;
    @FXML
    private Label lblFecha;
    @FXML
    private Label lblCliente;
    @FXML
    private TableView<DetalleComProformaDto> tvDetalle;
    @FXML
    private TableColumn<DetalleComProformaDto, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComProformaDto, Number> tbcCantidad;
    @FXML
    private TableColumn<DetalleComProformaDto, Number> tbcPrecio;
    @FXML
    private TableColumn<DetalleComProformaDto, Number> tbcTotal;
    @FXML
    private Label lblTotal;
    @FXML
    private JFXButton btnCerrar;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tbcDetalle.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDetalle()));
        // The numeric columns are typed as Number and go through numero, so a null amount shows as
        // 0.
        tbcCantidad.setCellValueFactory(cd -> numero(cd.getValue().getCantidad()));
        tbcPrecio.setCellValueFactory(cd -> numero(cd.getValue().getPrecioUnitario()));
        tbcTotal.setCellValueFactory(cd -> numero(cd.getValue().getMontoTotalLinea()));
    }

    private static SimpleDoubleProperty numero(BigDecimal valor) {
        // This is for display only: doubleValue rounds the BigDecimal to the nearest double.
        return new SimpleDoubleProperty(valor == null ? 0 : valor.doubleValue());
    }

    /** Looks the proforma up and shows it; a failed lookup says so and leaves the dialog empty. */
    public void setIdProforma(Integer idProforma) {
        ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
        Respuesta respuesta = service.getProformaId(idProforma);
        if (!respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos de la proforma.");
            return;
        }
        ComprobanteProformaDto proforma = (ComprobanteProformaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        lblNumero.setText(String.valueOf(proforma.getId()));
        lblFecha.setText(proforma.getFechaEmision() == null ? "" : proforma.getFechaEmision().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        // A receptor without an id is shown as the cash client, the same as having no receptor at
        // all.
        lblCliente.setText(proforma.getReceptor() == null || proforma.getReceptor().getId() == null ? "Cliente contado" : proforma.getReceptor().getNombre());
        // A null detail list leaves the table's items as they are.
        if (proforma.getListaDetalleComprobantes() != null) {
            tvDetalle.setItems(FXCollections.observableArrayList(proforma.getListaDetalleComprobantes()));
        }
        // The total is shown with the colón sign and the default locale's separators. For example,
        // 12500.5 gives "₡ 12,500.50", and a null total shows "₡ 0.00".
        lblTotal.setText(new DecimalFormat("₡ #,##0.00").format(proforma.getTotalComprobanteResumen() == null
                ? BigDecimal.ZERO : proforma.getTotalComprobanteResumen()));
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        // This only hides the window; nothing is saved or released.
        btnCerrar.getScene().getWindow().hide();
    }
}
