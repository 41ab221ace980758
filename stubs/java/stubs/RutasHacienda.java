/*
 * Stand-in routes of the backend for the documents sent to Hacienda and the suppliers' documents
 * received: an emitter's issued documents by type, and the receptions (save, list, expenses by dates).
 */
package stubs;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.ComprobanteResumenDto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasHacienda {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Comprobante/comprobantesEmisor", p -> datos.comprobantes.stream()
                .filter(c -> c.getEmisor().getId().equals(p.entero(0)) && c.getTipoCom().equals(p.params.get(1)))
                .sorted(Comparator.comparing(ComprobanteElectronicoDto::getFechaEmision).reversed())
                .map(RutasHacienda::resumen).collect(Collectors.toList()));
        servidor.ruta("POST", "ComprobanteRecepcion/comprobanteRecepcion", p -> recibir(datos, p.cuerpo(ComprobanteRecepcionDto.class)));
        servidor.ruta("GET", "ComprobanteRecepcion/comprobanteRecepcionIdEmisor", p -> datos.recepciones.stream()
                .filter(r -> r.getEmisor().getId().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "ComprobanteRecepcion/gastos", p -> gastos(datos, p.entero(0),
                LocalDate.parse(p.params.get(1)), LocalDate.parse(p.params.get(2))));
    }

    static ComprobanteResumenDto resumen(ComprobanteElectronicoDto c) {
        ComprobanteResumenDto r = new ComprobanteResumenDto();
        r.setId(c.getId());
        r.setClave(c.getClave());
        r.setConsecutivo(c.getConsecutivo());
        r.setTipoCom(c.getTipoCom());
        r.setFechaEmision(c.getFechaEmision());
        r.setNombreReceptor(c.getReceptor() == null ? "" : c.getReceptor().getNombre());
        r.setEstado(c.getEstado());
        r.setTotalComprobanteResumen(c.getTotalComprobanteResumen());
        return r;
    }

    /** Stores the emitter's answer to a supplier's document, once per document, as sent. */
    static ComprobanteRecepcionDto recibir(Datos datos, ComprobanteRecepcionDto recepcion) {
        if (recepcion.getClave() == null || recepcion.getMensaje() == null || !recepcion.getMensaje().matches("[123]")) {
            throw new ErrorStub(400, "El comprobante recibido no tiene clave o mensaje válidos.");
        }
        boolean repetido = datos.recepciones.stream().anyMatch(r -> r.getEmisor().getId().equals(recepcion.getEmisor().getId())
                && r.getClave().equals(recepcion.getClave()));
        if (repetido) {
            throw new ErrorStub(400, "El comprobante con la clave " + recepcion.getClave() + " ya fue recibido.");
        }
        recepcion.setId(Datos.siguienteId(datos.recepciones));
        recepcion.setFechaRecepcion(LocalDateTime.now());
        recepcion.setEstado("Enviado");
        datos.recepciones.add(recepcion);
        return recepcion;
    }

    /** The emitter's accepted (fully or partly) received documents dated from inicio to fin. */
    static List<ComprobanteRecepcionResumenDto> gastos(Datos datos, Integer idEmisor, LocalDate inicio, LocalDate fin) {
        return datos.recepciones.stream()
                .filter(r -> r.getEmisor().getId().equals(idEmisor) && !"3".equals(r.getMensaje())
                        && !r.getFechaEmision().toLocalDate().isBefore(inicio) && !r.getFechaEmision().toLocalDate().isAfter(fin))
                .map(r -> {
                    ComprobanteRecepcionResumenDto g = new ComprobanteRecepcionResumenDto();
                    g.setId(r.getId());
                    g.setConsecutivo(r.getConsecutivo());
                    g.setTipoCom(r.getTipoCom());
                    g.setNombreEmisor(r.getNombreEmisor());
                    g.setFechaFactura(r.getFechaEmision());
                    g.setFechaRecepcion(r.getFechaRecepcion());
                    g.setTotalImpuesto(r.getTotalImpuesto());
                    g.setTotalComprobante(r.getTotalComprobante());
                    return g;
                }).collect(Collectors.toList());
    }
}
