/*
 * Saves the invoicing screen's draft as a proforma instead of issuing a document. entregar copies
 * the header's date, emitter, branch, receptor and total, plus each detail line's amounts, into
 * ComprobanteProformaDto objects. It then sends them through ProformaService.saveProforma, and its
 * boolean tells the invoicing screen whether the save succeeded.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.util.ArrayList;
import java.util.List;

/**
 * Crear proforma: the invoicing screen saving a proforma (client, lines, total) through
 * ProformaService instead of sending a document; "Ver proformas" lists it and can invoice it.
 */
public class FacturacionProformaViewController extends FacturacionVariante {

    @Override
    boolean entregar(ComprobanteElectronicoDto comprobante) {
        ComprobanteProformaDto proforma = new ComprobanteProformaDto();
        proforma.setFechaEmision(comprobante.getFechaEmision());
        proforma.setEmisor(comprobante.getEmisor());
        proforma.setSucursal(comprobante.getSucursal());
        // A missing client is replaced by an empty ReceptorDto, so a proforma can be saved without
        // choosing one.
        proforma.setReceptor(comprobante.getReceptor() == null ? new ReceptorDto() : comprobante.getReceptor());
        proforma.setTotalComprobanteResumen(comprobante.getTotalComprobanteResumen());
        List<DetalleComProformaDto> lineas = new ArrayList<>();
        // Each line is copied field by field; any field not set here stays unset on the proforma
        // line.
        for (DetalleComElectronicoDto det : comprobante.getListaDetalleComprobantes()) {
            DetalleComProformaDto linea = new DetalleComProformaDto();
            linea.setProductoServicio(det.getProductoServicio());
            linea.setDetalle(det.getDetalle());
            linea.setCantidad(det.getCantidad());
            linea.setPrecioUnitario(det.getPrecioUnitario());
            linea.setMontoTotal(det.getMontoTotal());
            linea.setMontoDescuento(det.getMontoDescuento());
            linea.setSubTotal(det.getSubTotal());
            linea.setMontoImpuesto(det.getMontoImpuesto());
            linea.setMontoTotalLinea(det.getMontoTotalLinea());
            lineas.add(linea);
        }
        proforma.setListaDetalleComprobantes(lineas);

        ProformaService proformaService = (ProformaService) AppContext.getInstance().get("ProformaService");
        Respuesta respuesta = proformaService.saveProforma(proforma);
        // On failure the server's message is shown and false is returned.
        if (!respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, respuesta.getMensaje());
            return false;
        }
        // The saved proforma's id comes from the server's answer and is shown to the user.
        NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Se guardó la proforma número "
                + ((ComprobanteProformaDto) respuesta.getResultado(ESTADO.OK.VALUE())).getId() + ".");
        return true;
    }
}
