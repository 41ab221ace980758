/*
 * Stand-in routes of the backend for the company's collaborators: the list, adding and editing one,
 * and the salary report computed from the stored documents (each line keeps the collaborator and
 * percentage it was sent with).
 */
package stubs;

import solridor.model.Colaborador;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.ReporteColaboradorDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasColaboradores {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Colaborador/colaboradoresEmpresa", p -> colaboradores(datos, p.entero(0)));
        servidor.ruta("POST", "Colaborador/colaborador", p -> guardar(datos, p.cuerpo(Colaborador.class)));
        servidor.ruta("GET", "Colaborador/reporteColaboradores", p -> reporte(datos, p.entero(0),
                LocalDate.parse(p.params.get(1)).atStartOfDay(), LocalDate.parse(p.params.get(2)).plusDays(1).atStartOfDay()));
    }

    private static List<Colaborador> colaboradores(Datos datos, Integer idEmpresa) {
        return datos.colaboradores.stream().filter(c -> c.getEmpresa().getId().equals(idEmpresa)).collect(Collectors.toList());
    }

    /** Adds a collaborator (no id) or replaces the one with its id; a name and a percentage from 0 to 100 are required. */
    private static Colaborador guardar(Datos datos, Colaborador recibido) {
        if (recibido.getNombre() == null || recibido.getNombre().isBlank()) {
            throw new ErrorStub(400, "El nombre del colaborador es obligatorio.");
        }
        if (recibido.getPorcentaje() == null || recibido.getPorcentaje().signum() < 0
                || recibido.getPorcentaje().compareTo(new BigDecimal(100)) > 0) {
            throw new ErrorStub(400, "El porcentaje del colaborador debe estar entre 0 y 100.");
        }
        if (recibido.getEmpresa() == null || datos.empresa(recibido.getEmpresa().getId()) == null) {
            throw new ErrorStub(400, "La empresa del colaborador no existe.");
        }
        if (recibido.getEstado() == null) {
            recibido.setEstado("A");
        }
        if (recibido.getId() == null) {
            recibido.setId(Datos.siguienteId(datos.colaboradores));
            datos.colaboradores.add(recibido);
            return recibido;
        }
        for (int i = 0; i < datos.colaboradores.size(); i++) {
            if (datos.colaboradores.get(i).getId().equals(recibido.getId())) {
                datos.colaboradores.set(i, recibido);
                return recibido;
            }
        }
        throw new ErrorStub(404, "El colaborador no existe.");
    }

    /**
     * Per collaborator of the company: its lines in the invoices, tickets and internal records
     * (types 01 and 04, drafts included, not reversed) issued in [desde, hasta), their line totals
     * and what it earned on them (line total × the line's percentage / 100).
     */
    private static List<ReporteColaboradorDto> reporte(Datos datos, Integer idEmpresa, LocalDateTime desde, LocalDateTime hasta) {
        List<ReporteColaboradorDto> filas = new ArrayList<>();
        for (Colaborador colaborador : colaboradores(datos, idEmpresa)) {
            ReporteColaboradorDto fila = new ReporteColaboradorDto();
            fila.setIdColaborador(colaborador.getId());
            fila.setNombre(colaborador.getNombre());
            fila.setLineas(0);
            fila.setMontoLineas(BigDecimal.ZERO);
            fila.setMontoGanado(BigDecimal.ZERO);
            filas.add(fila);
        }
        for (ComprobanteElectronicoDto c : datos.comprobantes) {
            if (!c.getEmpresa().getId().equals(idEmpresa) || !("01".equals(c.getTipoCom()) || "04".equals(c.getTipoCom()))
                    || "S".equals(c.getReversadoTotal()) || c.getFechaEmision().isBefore(desde) || !c.getFechaEmision().isBefore(hasta)) {
                continue;
            }
            for (DetalleComElectronicoDto d : c.getListaDetalleComprobantes()) {
                if (d.getIdColaborador() == null || d.getPorcentajeColaborador() == null) {
                    continue;
                }
                for (ReporteColaboradorDto fila : filas) {
                    if (fila.getIdColaborador().equals(d.getIdColaborador())) {
                        fila.setLineas(fila.getLineas() + 1);
                        fila.setMontoLineas(fila.getMontoLineas().add(d.getMontoTotalLinea()));
                        fila.setMontoGanado(fila.getMontoGanado().add(d.getMontoTotalLinea().multiply(d.getPorcentajeColaborador())
                                .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)));
                    }
                }
            }
        }
        return filas;
    }
}
