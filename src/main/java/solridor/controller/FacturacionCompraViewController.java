package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.NotificacionType;
import solridor.util.NotificacionHelper;

/**
 * Factura electrónica de compra: the invoicing screen issuing the opener's type ("08") for a
 * purchase, the supplier (chosen as the client) being the other party.
 */
public class FacturacionCompraViewController extends FacturacionVariante {

    @Override
    boolean entregar(ComprobanteElectronicoDto comprobante) {
        if (comprobante.getReceptor() == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de seleccionar el proveedor de la compra.");
            return false;
        }
        comprobante.setTipoCom(getTipoComprobanteGlobal());
        return enviar(comprobante);
    }
}
