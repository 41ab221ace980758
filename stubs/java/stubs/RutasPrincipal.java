/*
 * Stand-in routes of the backend for the main window: dashboard figures, billing status, a user's
 * menus, the company's emitters, an emitter's branches and its billing cycles, computed from the data held.
 */
package stubs;

import solridor.model.CicloFacturacionDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasPrincipal {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Stats/dashboard", p -> dashboard(datos, p.entero(0), p.entero(1)));
        servidor.ruta("GET", "Empresa/estadoFacturacion", p -> datos.estadosFacturacion.get(p.params.get(0)));
        servidor.ruta("GET", "Usuario/menusUsuario", p -> datos.menusUsuario.stream()
                .filter(m -> m.getIdUsuario().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "Emisor/emisoresEmpresa", p -> datos.emisores.stream()
                .filter(e -> e.getEmpresa().getId().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "SucursalEmisor/sucursalesEmisor", p -> datos.sucursalesEmisor.stream()
                .filter(s -> s.getEmisor().getId().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "CicloFacturacion/cicloActivo", p -> {
            List<CicloFacturacionDto> ciclos = ciclos(datos, p.entero(0));
            if (ciclos.isEmpty()) {
                throw new ErrorStub(400, "El emisor no tiene un ciclo de facturación activo.");
            }
            return ciclos.get(0);
        });
        servidor.ruta("GET", "CicloFacturacion/ciclos", p -> {
            List<CicloFacturacionDto> ciclos = ciclos(datos, p.entero(0));
            return ciclos.isEmpty() ? ciclos : ciclos.subList(1, ciclos.size());
        });
    }

    private static boolean enMes(ComprobanteElectronicoDto c, LocalDateTime inicio) {
        return !c.getFechaEmision().isBefore(inicio) && c.getFechaEmision().isBefore(inicio.plusMonths(1));
    }

    /** This month's sales and documents of the branch against last month's, and the certificate's days left. */
    static DashboardDataDto dashboard(Datos datos, Integer idEmisor, Integer idSucursal) {
        LocalDateTime mes = LocalDate.now().withDayOfMonth(1).atStartOfDay();
        List<ComprobanteElectronicoDto> actuales = new ArrayList<>();
        List<ComprobanteElectronicoDto> anteriores = new ArrayList<>();
        for (ComprobanteElectronicoDto c : datos.comprobantes) {
            if (c.getEmisor().getId().equals(idEmisor) && c.getSucursal().getId().equals(idSucursal)) {
                if (enMes(c, mes)) {
                    actuales.add(c);
                } else if (enMes(c, mes.minusMonths(1))) {
                    anteriores.add(c);
                }
            }
        }
        DashboardDataDto dto = new DashboardDataDto();
        dto.setFecha(LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", new Locale("es", "ES"))));
        dto.setCantidadComprobantes(actuales.size());
        BigDecimal diferencia = diferencia(BigDecimal.valueOf(actuales.size()), BigDecimal.valueOf(anteriores.size()));
        dto.setComprobantesDiferenciaSimbolo(diferencia.signum() < 0 ? "-" : "+");
        dto.setComprobantesDiferencia(diferencia.abs());
        BigDecimal ventas = total(actuales);
        dto.setTotalVentas(ventas);
        diferencia = diferencia(ventas, total(anteriores));
        dto.setVentasDiferenciaSimbolo(diferencia.signum() < 0 ? "-" : "+");
        dto.setVentasDiferencia(diferencia.abs());
        EmisorDto emisor = datos.emisor(idEmisor);
        int dias = -1;
        if (emisor != null && emisor.getFechaExpiracionCert() != null) {
            LocalDateTime expira = LocalDateTime.parse(emisor.getFechaExpiracionCert(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            dias = expira.isBefore(LocalDateTime.now()) ? -1 : (int) ChronoUnit.DAYS.between(LocalDateTime.now(), expira);
        }
        dto.setDiasExpiraCertificado(dias);
        return dto;
    }

    private static BigDecimal total(List<ComprobanteElectronicoDto> comprobantes) {
        return comprobantes.stream().map(ComprobanteElectronicoDto::getTotalComprobanteResumen)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** The change from antes to ahora in percent; 100 when there was nothing before. */
    private static BigDecimal diferencia(BigDecimal ahora, BigDecimal antes) {
        if (antes.signum() == 0) {
            return ahora.signum() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(100);
        }
        return ahora.subtract(antes).multiply(BigDecimal.valueOf(100)).divide(antes, 2, RoundingMode.HALF_UP);
    }

    /**
     * The emitter's monthly cycles from its plan's start to this month, newest (the active one)
     * first, each with the documents it processed.
     */
    static List<CicloFacturacionDto> ciclos(Datos datos, Integer idEmisor) {
        List<CicloFacturacionDto> ciclos = new ArrayList<>();
        for (CicloFacturacionDto plan : datos.planes) {
            if (!plan.getEmisor().getId().equals(idEmisor)) {
                continue;
            }
            LocalDateTime inicio = LocalDate.now().withDayOfMonth(1).atStartOfDay();
            for (; !inicio.isBefore(plan.getFechaInicio().withDayOfMonth(1)); inicio = inicio.minusMonths(1)) {
                CicloFacturacionDto ciclo = ServidorStub.copia(plan, CicloFacturacionDto.class);
                LocalDateTime desde = inicio;
                ciclo.setId(ciclos.size() + 1);
                ciclo.setEmisor(datos.emisor(idEmisor));
                ciclo.setFechaInicio(desde);
                ciclo.setFechaFin(desde.plusMonths(1).minusDays(1));
                ciclo.setCompProcesados((int) datos.comprobantes.stream()
                        .filter(c -> c.getEmisor().getId().equals(idEmisor) && enMes(c, desde)).count());
                ciclos.add(ciclo);
            }
        }
        return ciclos;
    }
}
