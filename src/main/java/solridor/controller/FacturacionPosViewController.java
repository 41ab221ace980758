package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;

import javafx.scene.Parent;

/**
 * Punto de venta: the invoicing screen in its own window, issuing the opener's type ("04",
 * tiquetes) with or without a client.
 */
public class FacturacionPosViewController extends FacturacionVariante {

    @Override
    boolean entregar(ComprobanteElectronicoDto comprobante) {
        comprobante.setTipoCom(getTipoComprobanteGlobal());
        return enviar(comprobante);
    }

    /** The fresh copy replaces this one in its own window. */
    @Override
    void mostrar(Parent vista) {
        btnEnviarFactura.getScene().setRoot(vista);
    }
}
