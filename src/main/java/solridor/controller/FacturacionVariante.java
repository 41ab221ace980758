package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.GlobalApp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

/**
 * The invoicing screen as the base of its variants (compra, proforma, POS): the base builds and
 * checks the document; a variant only says what is done with it (entregar) and where its fresh
 * copy goes afterwards (mostrar). Each variant's view is FacturacionView's with its own controller.
 */
abstract class FacturacionVariante extends FacturacionViewController {

    /**
     * Sends or saves the document the base built. True when it was handed over; false leaves the
     * screen as it is, lines included.
     */
    abstract boolean entregar(ComprobanteElectronicoDto comprobante);

    /** The base's hand-over: the waiting view sends the document and shows its report. */
    boolean enviar(ComprobanteElectronicoDto comprobante) {
        return super.mostrarComprobanteHilo(comprobante);
    }

    /** Puts the fresh copy of this screen where it was: the main pane. */
    void mostrar(Parent vista) {
        GlobalApp.panelPrincipalGlobal.getChildren().setAll(vista);
    }

    /**
     * Right after this returns, the base puts a fresh plain FacturacionView into the main pane; it
     * goes into a spare pane instead, and once done this screen starts afresh as itself (when the
     * document was handed over) or stays as it is.
     */
    @Override
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comprobante) {
        AnchorPane principal = GlobalApp.panelPrincipalGlobal;
        GlobalApp.panelPrincipalGlobal = new AnchorPane();
        boolean entregado = entregar(comprobante);
        Platform.runLater(() -> {
            GlobalApp.panelPrincipalGlobal = principal;
            if (entregado) {
                try {
                    String vista = getClass().getSimpleName().replace("Controller", "");
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/" + vista + ".fxml"));
                    Parent root = fxmlLoader.load();
                    FacturacionViewController controller = fxmlLoader.getController();
                    controller.setTipoComprobanteGlobal(getTipoComprobanteGlobal());
                    mostrar(root);
                } catch (IOException ex) {
                    Logger.getLogger(FacturacionVariante.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        return entregado;
    }
}
