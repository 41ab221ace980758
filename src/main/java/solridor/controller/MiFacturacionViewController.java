/*
 * Shows a billing summary for the issuers of the current company. cargarEmisores fills the issuer
 * combo from EmisorService using GlobalApp.idEmpresa. For the selected issuer,
 * getCicloFacturacionActual writes the active billing cycle into the summary labels.
 * getCicloFacturacionAnteriores lists every cycle returned by getCiclosFacturacion as a
 * CicloFacturacionController node in a VBox. Both services are looked up by name in AppContext and
 * answer with a Respuesta whose state decides whether the result is read.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.customcontrol.CicloFacturacionController;
import solridor.model.CicloFacturacionDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.service.CicloFacturacionService;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class MiFacturacionViewController implements Initializable {

    @FXML
    private Label lblEmpresa;

    @FXML
    private Label lblTipoCuenta;

    @FXML
    private JFXButton btnEstado;

    @FXML
    private Label lblComprobantes;

    @FXML
    private Label lblTotal;

    @FXML
    private Label lblFecha;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    VBox vboxCiclosAntiguos;

    ObservableList<EmisorDto> emisoresLista;
    ObservableList<CicloFacturacionDto> ciclosFacturacionLista;

    /**
     * Holds the last active cycle loaded; it is replaced on each successful load and left
     * unchanged when a load fails.
     */
    CicloFacturacionDto cicloFacturacionActualDto;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * Currency format with grouping and two fixed decimals, so 1234567.5 becomes "₡ 1,234,567.50".
     * Because the integer part has only optional digits, 0.5 becomes "₡ .50".
     */
    DecimalFormat df = new DecimalFormat("₡ ###,###.00");

    /**
     * Day, full Spanish month name and four-digit year, joined by hyphens; used for both ends of
     * the cycle period.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", new Locale("es", "ES"));

    /**
     * Order matters: cargarEmisores fills the combo and selects the first issuer, a stored issuer
     * id found among them then overrides that choice, and the cycles load only once a selection
     * exists. Picking another issuer afterwards loads its cycles.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cargarEmisores();

        if (GlobalApp.idEmisor != null) {
            // If the stored id matches no loaded issuer, the first issuer chosen by cargarEmisores
            // stays selected.
            EmisorDto emi = cbxEmisor.getItems().stream().filter(c -> GlobalApp.idEmisor.equals(c.getId())).findAny()
                    .orElse(cbxEmisor.getSelectionModel().getSelectedItem());

            cbxEmisor.getSelectionModel().select(emi);
        }

        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            getCicloFacturacionActual(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            getCicloFacturacionAnteriores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("No existen emisores registrados aún.");
        }
        // Set only now, so the selections above do not load the cycles a second time.
        cbxEmisor.setOnAction(event -> {
            getCicloFacturacionActual(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            getCicloFacturacionAnteriores(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        });
    }

    /**
     * When the service call fails the combo stays empty, so initialize then also shows the
     * no-issuers message after this error.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");

        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            // Gives initialize a default selection; with an empty list nothing is selected.
            cbxEmisor.getSelectionModel().selectFirst();
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los emisores.");
        }
    }

    /**
     * Fills the summary labels from the active cycle and keeps that cycle in
     * cicloFacturacionActualDto. If the call fails, the labels are emptied, so none of another
     * issuer's cycle stays shown.
     */
    private void getCicloFacturacionActual(int idEmisor) {
        CicloFacturacionService service = (CicloFacturacionService) AppContext.getInstance()
                .get("CicloFacturacionService");

        Respuesta respuesta = service.getCicloFacturacionActivo(idEmisor);

        if (respuesta.getEstado()) {
            cicloFacturacionActualDto = (CicloFacturacionDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblTipoCuenta.setText(cicloFacturacionActualDto.getDescripcionPlan());
            lblComprobantes.setText(cicloFacturacionActualDto.getCompProcesados().toString());
            lblTotal.setText(df.format(cicloFacturacionActualDto.getTotal()));
            // The period is shown as start date and end date joined by " - ".
            lblFecha.setText(cicloFacturacionActualDto.getFechaInicio().format(formatter) + " - "
                    + cicloFacturacionActualDto.getFechaFin().format(formatter));
            // The commercial name is preferred; a null or empty one falls back to the legal name.
            if (cicloFacturacionActualDto.getEmisor().getNombreComercial() == null
                    || cicloFacturacionActualDto.getEmisor().getNombreComercial().isEmpty()) {
                lblEmpresa.setText(cicloFacturacionActualDto.getEmisor().getNombre());
            } else {
                lblEmpresa.setText(cicloFacturacionActualDto.getEmisor().getNombreComercial());
            }
        } else {
            List.of(lblEmpresa, lblTipoCuenta, lblComprobantes, lblTotal, lblFecha).forEach(l -> l.setText(""));
            funcionesGenerales.MostrarModalInfo("El emisor seleccionado no tiene ningún ciclo de facturación activo.");
        }
    }

    private void getCicloFacturacionAnteriores(int idEmisor) {
        // Cleared before the call so switching issuers never stacks another issuer's cycles; a
        // failed call or an empty list leaves the box empty.
        vboxCiclosAntiguos.getChildren().clear();
        CicloFacturacionService service = (CicloFacturacionService) AppContext.getInstance()
                .get("CicloFacturacionService");

        Respuesta respuesta = service.getCiclosFacturacion(idEmisor);

        if (respuesta.getEstado()) {
            ciclosFacturacionLista = FXCollections
                    .observableArrayList((List<CicloFacturacionDto>) respuesta.getResultado(ESTADO.OK.VALUE()));

            if (!ciclosFacturacionLista.isEmpty()) {

                // One node per cycle, added in the order the service returns them.
                for (CicloFacturacionDto ciclo : ciclosFacturacionLista) {
                    CicloFacturacionController cicloFacturacionController = new CicloFacturacionController(ciclo);
                    vboxCiclosAntiguos.getChildren().add(cicloFacturacionController);
                }

            }
        }
    }

}
