/*
 * Lets the user pick a supplier's electronic-document XML, parses it into a
 * ComprobanteRecepcionDto shown on the labels, and on save adds the chosen answer code, the detail
 * text and the session emitter before passing it to ComprobanteRecepcionService. The field
 * comprobante is the state the handlers share: cargarXml sets it, onBtnGuardar refuses to run
 * without it, and limpiar sets it back to null while blanking every label, the toggle group and
 * the detail field. initialize and a successful save both call limpiar, so each new document
 * starts from an empty screen.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.service.ComprobanteRecepcionService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Receipt of a supplier's electronic document: its XML is read, the emitter accepts it (mensaje
 * "1"), partly accepts it ("2") or rejects it ("3"), and the answer is saved.
 */
public class RecepcionComprobanteViewController implements Initializable {

    @FXML
    private JFXButton btnSeleccionar;

    @FXML
    private Label lblArchivo;

    @FXML
    private Label lblClave;

    @FXML
    private Label lblConsecutivo;

    @FXML
    private Label lblEmisor;

    @FXML
    private Label lblIdentificacion;

    @FXML
    private Label lblFecha;

    @FXML
    private Label lblImpuesto;

    @FXML
    private Label lblTotal;

    @FXML
    private ToggleGroup grupoMensaje;

    @FXML
    private TextField txtDetalle;

    @FXML
    private JFXButton btnGuardar;

    /** The document read from the chosen file; null until a valid one is loaded. */
    private ComprobanteRecepcionDto comprobante;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Always prints two decimals with grouping, using the default locale's symbols; in an English
     * locale 1234.5 shows as 1,234.50 and zero as 0.00.
     */
    DecimalFormat formatoMonto = new DecimalFormat("###,##0.00");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs limpiar before any use, so the file label shows its placeholder and comprobante
        // starts null.
        limpiar();
    }

    /** The text of an answer code as the lists show it. */
    static String descripcionMensaje(String mensaje) {
        // Returns empty text for null, because a switch on a null String would throw a
        // NullPointerException.
        if (mensaje == null) {
            return "";
        }
        switch (mensaje) {
            case "1":
                return "Aceptado";
            case "2":
                return "Aceptado parcialmente";
            case "3":
                return "Rechazado";
            // Any code other than 1, 2 or 3 is shown unchanged.
            default:
                return mensaje;
        }
    }

    @FXML
    private void onBtnSeleccionar() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Seleccionar comprobante electrónico");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML", "*.xml"));
        // showOpenDialog returns null when the user cancels, and nothing is loaded then; the
        // button's window owns the dialog.
        File archivo = fileChooser.showOpenDialog(btnSeleccionar.getScene().getWindow());
        if (archivo != null) {
            cargarXml(archivo);
        }
    }

    /** Reads the chosen file and shows its data, or tells the user it is not a document. */
    void cargarXml(File archivo) {
        // Clears first, so if the read fails no earlier document stays in comprobante or on screen
        // and saving is refused.
        limpiar();
        try {
            comprobante = leerXml(archivo);
        } catch (Exception ex) {
            Logger.getLogger(RecepcionComprobanteViewController.class.getName()).log(Level.INFO, "XML no válido: {0}", ex.getMessage());
            funcionesGenerales.MostrarModalInfo("El archivo seleccionado no es un comprobante electrónico válido.");
            return;
        }
        lblArchivo.setText(archivo.getName());
        lblClave.setText(comprobante.getClave());
        lblConsecutivo.setText(comprobante.getConsecutivo());
        lblEmisor.setText(comprobante.getNombreEmisor());
        lblIdentificacion.setText(comprobante.getNumeroCedulaEmisor());
        lblFecha.setText(comprobante.getFechaEmision().format(formatoFecha));
        lblImpuesto.setText(formatoMonto.format(comprobante.getTotalImpuesto()));
        lblTotal.setText(formatoMonto.format(comprobante.getTotalComprobante()));
    }

    /**
     * The data of a document in Hacienda's XML (FacturaElectronica, TiqueteElectronico, notes...).
     * The document type is the one in its consecutive number (positions 9-10). Throws when a
     * required element is missing or malformed.
     */
    private static ComprobanteRecepcionDto leerXml(File archivo) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this Xerces feature on, parsing a file that declares a DOCTYPE throws, and that
        // error reaches the catch in cargarXml.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document documento = factory.newDocumentBuilder().parse(archivo);
        Element raiz = documento.getDocumentElement();
        // elemento returns the first matching descendant in document order, not only a direct
        // child, and throws when none exists.
        Element emisor = elemento(raiz, "Emisor");
        Element resumen = elemento(raiz, "ResumenFactura");

        ComprobanteRecepcionDto dto = new ComprobanteRecepcionDto();
        dto.setClave(texto(raiz, "Clave"));
        dto.setConsecutivo(texto(raiz, "NumeroConsecutivo"));
        // Requires exactly 50 digits in the clave and 20 in the consecutivo, so spaces, letters or
        // a wrong length reject the whole file.
        if (!dto.getClave().matches("\\d{50}") || !dto.getConsecutivo().matches("\\d{20}")) {
            throw new IllegalArgumentException("Clave o consecutivo no válidos");
        }
        // Takes the 9th and 10th characters (indices 8 and 9). For the consecutivo
        // 00100001010000000001 this gives 01.
        dto.setTipoCom(dto.getConsecutivo().substring(8, 10));
        // ISO_DATE_TIME accepts an optional offset, and LocalDateTime.from keeps only the local
        // part; a time of 10:15:00 with offset -06:00 is stored as 10:15 and the offset is lost.
        dto.setFechaEmision(LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(texto(raiz, "FechaEmision"))));
        dto.setNombreEmisor(texto(emisor, "Nombre"));
        // The number is read from the first Identificacion inside the emitter element.
        dto.setNumeroCedulaEmisor(texto(elemento(emisor, "Identificacion"), "Numero"));
        // TotalImpuesto is optional and becomes zero when absent. TotalComprobante is required,
        // and new BigDecimal throws NumberFormatException on text that is not a number.
        dto.setTotalImpuesto(resumen.getElementsByTagName("TotalImpuesto").getLength() == 0
                ? BigDecimal.ZERO : new BigDecimal(texto(resumen, "TotalImpuesto")));
        dto.setTotalComprobante(new BigDecimal(texto(resumen, "TotalComprobante")));
        return dto;
    }

    /**
     * Throws IllegalArgumentException naming the missing tag, which cargarXml catches as an
     * invalid document.
     */
    private static Element elemento(Element padre, String nombre) {
        NodeList nodos = padre.getElementsByTagName(nombre);
        if (nodos.getLength() == 0) {
            throw new IllegalArgumentException("Falta " + nombre);
        }
        return (Element) nodos.item(0);
    }

    /**
     * Trims the text so whitespace around a value does not break the digit checks or the number
     * parsing.
     */
    private static String texto(Element padre, String nombre) {
        return elemento(padre, nombre).getTextContent().trim();
    }

    @FXML
    private void onBtnGuardar() {
        if (comprobante == null) {
            funcionesGenerales.MostrarModalInfo("Seleccione el archivo XML del comprobante.");
            return;
        }
        if (grupoMensaje.getSelectedToggle() == null) {
            funcionesGenerales.MostrarModalInfo("Indique si acepta, acepta parcialmente o rechaza el comprobante.");
            return;
        }
        // The answer code comes from the selected toggle's userData, which is cast to String, so
        // each toggle must carry a String there.
        comprobante.setMensaje((String) grupoMensaje.getSelectedToggle().getUserData());
        comprobante.setDetalleMensaje(txtDetalle.getText());
        // Only the id of the session emitter is set on a new EmisorDto.
        EmisorDto emisor = new EmisorDto();
        emisor.setId(GlobalApp.idEmisor);
        comprobante.setEmisor(emisor);

        ComprobanteRecepcionService recepcionService = (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
        // On success the screen is cleared. On failure comprobante and the user's choices stay as
        // they were, so the same document can be saved again.
        Respuesta respuesta = recepcionService.saveComprobanteRecepcion(comprobante);
        if (respuesta.getEstado()) {
            limpiar();
            funcionesGenerales.MostrarModalInfo("Comprobante recibido correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }

    private void limpiar() {
        comprobante = null;
        lblArchivo.setText("Ningún archivo seleccionado");
        lblClave.setText("");
        lblConsecutivo.setText("");
        lblEmisor.setText("");
        lblIdentificacion.setText("");
        lblFecha.setText("");
        lblImpuesto.setText("");
        lblTotal.setText("");
        grupoMensaje.selectToggle(null);
        txtDetalle.clear();
    }
}
