/*
 * Stand-in routes of the backend for the invoicing screen's variants: storing a proforma (listed,
 * fetched and removed by RutasDocumentos) and the sales report, an emitter's invoices and tickets
 * per day computed from the documents held. Purchase invoices, POS tickets and simplified documents
 * are stored by RutasFacturacion's routes.
 */
package stubs;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.VentaDiaDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.ServidorStub.ErrorStub;

public class RutasVariantes {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("POST", "Proforma/proforma", p -> {
            ComprobanteProformaDto proforma = p.cuerpo(ComprobanteProformaDto.class);
            if (proforma.getEmisor() == null || datos.emisor(proforma.getEmisor().getId()) == null) {
                throw new ErrorStub(400, "El emisor de la proforma no existe.");
            }
            if (proforma.getSucursal() == null || datos.sucursal(proforma.getSucursal().getId()) == null) {
                throw new ErrorStub(400, "La sucursal de la proforma no existe.");
            }
            if (proforma.getListaDetalleComprobantes() == null || proforma.getListaDetalleComprobantes().isEmpty()) {
                throw new ErrorStub(400, "La proforma no tiene líneas de detalle.");
            }
            // Removed proformas leave gaps, so the next id follows the highest one held.
            proforma.setId(datos.proformas.stream().mapToInt(ComprobanteProformaDto::getId).max().orElse(0) + 1);
            if (proforma.getFechaEmision() == null) {
                proforma.setFechaEmision(LocalDateTime.now());
            }
            datos.proformas.add(proforma);
            return proforma;
        });
        servidor.ruta("GET", "Stats/reporteVentas", p -> ventas(datos, p.entero(0),
                LocalDate.parse(p.params.get(1)), LocalDate.parse(p.params.get(2))));
    }

    /**
     * The emitter's invoices and tickets (01, 04) of the range, not internal records, grouped by
     * day in date order: how many, their taxes and their total.
     */
    static List<VentaDiaDto> ventas(Datos datos, Integer idEmisor, LocalDate ini, LocalDate fin) {
        Map<LocalDate, VentaDiaDto> dias = new TreeMap<>();
        for (ComprobanteElectronicoDto c : datos.comprobantes) {
            LocalDate dia = c.getFechaEmision() == null ? null : c.getFechaEmision().toLocalDate();
            if (dia == null || dia.isBefore(ini) || dia.isAfter(fin) || !c.getEmisor().getId().equals(idEmisor)
                    || "S".equals(c.getBorrador()) || !List.of("01", "04").contains(c.getTipoCom())) {
                continue;
            }
            VentaDiaDto venta = dias.computeIfAbsent(dia, d -> {
                VentaDiaDto v = new VentaDiaDto();
                v.setFecha(d.toString());
                v.setCantidad(0);
                v.setImpuestos(BigDecimal.ZERO);
                v.setTotal(BigDecimal.ZERO);
                return v;
            });
            venta.setCantidad(venta.getCantidad() + 1);
            venta.setImpuestos(venta.getImpuestos().add(cero(c.getMontoImpuestoResumen())));
            venta.setTotal(venta.getTotal().add(cero(c.getTotalComprobanteResumen())));
        }
        return new ArrayList<>(dias.values());
    }

    private static BigDecimal cero(BigDecimal monto) {
        return monto == null ? BigDecimal.ZERO : monto;
    }
}
