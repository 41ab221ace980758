/*
 * Fills a read-only detail dialog for one electronic document. setClaveComprobante fetches the
 * document through ComprobanteService and passes it to mostrar, which writes the header labels,
 * the line table and the totals. numero, cero and nombreTipo turn null amounts and type codes into
 * displayable values. The view must be loaded before setClaveComprobante is called, since mostrar
 * writes straight to the controls.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.NotificacionType;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.NotificacionHelper;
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
 * One document's detail: its header, client, lines and totals, looked up by clave (by id when it
 * has none, as simplified documents).
 */
public class ComprobanteResumenViewController implements Initializable {

    @FXML
    private Label lblTipo;
    @FXML
    private Label lblConsecutivo;
    @FXML
    private Label lblClave;
    @FXML
    private Label lblFecha;
    @FXML
    private Label lblCliente;
    @FXML
    private Label lblEstado;
    @FXML
    private Label lblReferencia;
    @FXML
    private TableView<DetalleComElectronicoDto> tvDetalle;
    @FXML
    private TableColumn<DetalleComElectronicoDto, String> tbcCodigo;
    @FXML
    private TableColumn<DetalleComElectronicoDto, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComElectronicoDto, Number> tbcCantidad;
    @FXML
    private TableColumn<DetalleComElectronicoDto, Number> tbcPrecio;
    @FXML
    private TableColumn<DetalleComElectronicoDto, Number> tbcTotal;
    @FXML
    private Label lblDescuentos;
    @FXML
    private Label lblImpuesto;
    @FXML
    private Label lblTotal;
    @FXML
    private JFXButton btnCerrar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The numeric columns use DoubleProperty through numero, so the table sorts them as
        // numbers, and a null quantity or amount shows as 0.
        tbcCodigo.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getCodigo()));
        tbcDetalle.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDetalle()));
        tbcCantidad.setCellValueFactory(cd -> numero(cd.getValue().getCantidad()));
        tbcPrecio.setCellValueFactory(cd -> numero(cd.getValue().getPrecioUnitario()));
        tbcTotal.setCellValueFactory(cd -> numero(cd.getValue().getMontoTotalLinea()));
    }

    /**
     * Converts to double for display only, so a very long decimal can lose precision in the cell.
     */
    private static SimpleDoubleProperty numero(BigDecimal valor) {
        return new SimpleDoubleProperty(valor == null ? 0 : valor.doubleValue());
    }

    /** Looks the document up and shows it; a failed lookup leaves the dialog empty with a notice. */
    public void setClaveComprobante(String clave, int id) {
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        // A null or empty clave falls back to the numeric id.
        Respuesta respuesta = clave != null && !clave.isEmpty() ? service.getComprobanteClave(clave) : service.getComprobanteById(id);
        if (respuesta.getEstado()) {
            // The document is read under the key "ComprobanteElectronico", not under the ESTADO.OK
            // key the other screens use.
            mostrar((ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico"));
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al obtener los datos del comprobante.");
        }
    }

    private void mostrar(ComprobanteElectronicoDto comp) {
        DecimalFormat formato = new DecimalFormat("#,##0.00");
        lblTipo.setText(nombreTipo(comp.getTipoCom()));
        lblConsecutivo.setText(comp.getConsecutivo());
        lblClave.setText(comp.getClave());
        lblFecha.setText(comp.getFechaEmision() == null ? "" : comp.getFechaEmision().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        // A document without a receptor is shown as Cliente contado.
        lblCliente.setText(comp.getReceptor() == null ? "Cliente contado" : comp.getReceptor().getNombre());
        lblEstado.setText(comp.getEstado());
        // The reference line appears only when there is a reference number; for example type "01",
        // number 123 and reason Anula give "Factura electrónica 123: Anula".
        lblReferencia.setText(comp.getNumeroDocReferencia() == null ? ""
                : nombreTipo(comp.getTipoDocReferencia()) + " " + comp.getNumeroDocReferencia() + ": " + comp.getRazonReferencia());
        // A null line list leaves the table as it was instead of clearing it.
        if (comp.getListaDetalleComprobantes() != null) {
            tvDetalle.setItems(FXCollections.observableArrayList(comp.getListaDetalleComprobantes()));
        }
        // Each total is prefixed by the currency code, which defaults to CRC; for example a null
        // tax amount shows as CRC 0.00.
        String moneda = comp.getCodigoMonedaResumen() == null ? "CRC" : comp.getCodigoMonedaResumen();
        lblDescuentos.setText(moneda + " " + formato.format(cero(comp.getTotalDescuentosResumen())));
        lblImpuesto.setText(moneda + " " + formato.format(cero(comp.getMontoImpuestoResumen())));
        lblTotal.setText(moneda + " " + formato.format(cero(comp.getTotalComprobanteResumen())));
    }

    private static BigDecimal cero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * An unknown code is shown as the raw code, and a null code as an empty label.
     */
    private static String nombreTipo(String tipoCom) {
        if (tipoCom == null) {
            return "";
        }
        switch (tipoCom) {
            case "01": return "Factura electrónica";
            case "02": return "Nota de débito";
            case "03": return "Nota de crédito";
            case "04": return "Tiquete electrónico";
            case "08": return "Factura de compra";
            default: return tipoCom;
        }
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        btnCerrar.getScene().getWindow().hide();
    }
}
