/*
 * Stand-in routes of the backend for the cash registers (cajas): opening, movements, closing with
 * the totals of the documents sent with a caja, and month closings.
 */
package stubs;

import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
import solridor.model.CierreMesDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.MovimientoCajaDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasCajas {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Caja/ultimaCaja", p -> ultimaCaja(datos, p.entero(0)));
        servidor.ruta("GET", "Caja/cajas", p -> datos.cajas.stream()
                .filter(c -> c.getIdSucursal().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("POST", "Caja/abrir", p -> {
            CajaDto caja = p.cuerpo(CajaDto.class);
            CajaDto ultima = ultimaCaja(datos, caja.getIdSucursal());
            if (ultima != null && "A".equals(ultima.getEstado())) {
                throw new ErrorStub(400, "Ya existe una caja abierta, debe cerrar la caja actual para continuar.");
            }
            caja.setId(Datos.siguienteId(datos.cajas));
            caja.setEstado("A");
            caja.setFechaApertura(LocalDateTime.now());
            caja.setMontoApertura(cero(caja.getMontoApertura()));
            datos.cajas.add(caja);
            return caja;
        });
        servidor.ruta("GET", "Caja/cierre", p -> totales(datos, abierta(datos, p.entero(0))));
        servidor.ruta("POST", "Caja/cerrar", p -> {
            CierreCajaDto enviado = p.cuerpo(CierreCajaDto.class);
            CajaDto caja = abierta(datos, enviado.getIdCaja());
            CierreCajaDto cierre = totales(datos, caja);
            cierre.setId(Datos.siguienteId(datos.cierresCaja));
            cierre.setFechaCierre(LocalDateTime.now());
            cierre.setMontoContado(cero(enviado.getMontoContado()));
            cierre.setDiferencia(cierre.getMontoContado().subtract(cierre.getEfectivoEsperado()));
            datos.cierresCaja.add(cierre);
            caja.setEstado("C");
            caja.setFechaCierre(cierre.getFechaCierre());
            caja.setMontoCierre(cierre.getMontoContado());
            caja.setTotalVentas(cierre.getMontoEfectivo().add(cierre.getMontoTarjeta()).add(cierre.getMontoTransferencia()));
            caja.setDiferencia(cierre.getDiferencia());
            return cierre;
        });
        servidor.ruta("GET", "Caja/movimientos", p -> datos.movimientosCaja.stream()
                .filter(m -> m.getIdCaja().equals(p.entero(0)) && m.getTipo().equals(p.params.get(1)))
                .collect(Collectors.toList()));
        servidor.ruta("POST", "Caja/movimiento", p -> {
            MovimientoCajaDto movimiento = p.cuerpo(MovimientoCajaDto.class);
            abierta(datos, movimiento.getIdCaja());
            movimiento.setId(Datos.siguienteId(datos.movimientosCaja));
            movimiento.setFecha(LocalDateTime.now());
            datos.movimientosCaja.add(movimiento);
            return movimiento;
        });
        servidor.ruta("GET", "Caja/cierresMes", p -> datos.cierresMes.stream()
                .filter(c -> c.getIdSucursal().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "Caja/totalesMes", p -> totalesMes(datos, p.entero(0), p.entero(1), p.entero(2)));
        servidor.ruta("POST", "Caja/cerrarMes", p -> {
            CierreMesDto enviado = p.cuerpo(CierreMesDto.class);
            boolean cerrado = datos.cierresMes.stream().anyMatch(c -> c.getIdSucursal().equals(enviado.getIdSucursal())
                    && c.getAnio().equals(enviado.getAnio()) && c.getMes().equals(enviado.getMes()));
            if (cerrado) {
                throw new ErrorStub(400, "El mes ya fue cerrado.");
            }
            CierreMesDto cierre = totalesMes(datos, enviado.getIdSucursal(), enviado.getAnio(), enviado.getMes());
            if (cierre.getCantidadCajas() == 0) {
                throw new ErrorStub(400, "No hay cajas cerradas en el mes.");
            }
            cierre.setId(Datos.siguienteId(datos.cierresMes));
            cierre.setFechaCierre(LocalDateTime.now());
            datos.cierresMes.add(cierre);
            return cierre;
        });
    }

    /** The branch's last caja, or null. */
    private static CajaDto ultimaCaja(Datos datos, Integer idSucursal) {
        CajaDto ultima = null;
        for (CajaDto caja : datos.cajas) {
            if (caja.getIdSucursal().equals(idSucursal)) {
                ultima = caja;
            }
        }
        return ultima;
    }

    private static CajaDto abierta(Datos datos, Integer idCaja) {
        return datos.cajas.stream().filter(c -> c.getId().equals(idCaja) && "A".equals(c.getEstado()))
                .findFirst().orElseThrow(() -> new ErrorStub(400, "Debe existir una caja abierta para continuar."));
    }

    private static BigDecimal cero(BigDecimal monto) {
        return monto == null ? BigDecimal.ZERO : monto;
    }

    private static <T> BigDecimal suma(List<T> lista, Function<T, BigDecimal> monto) {
        return lista.stream().map(monto).map(RutasCajas::cero).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal movimientos(Datos datos, Integer idCaja, String tipo) {
        return suma(datos.movimientosCaja.stream().filter(m -> m.getIdCaja().equals(idCaja) && m.getTipo().equals(tipo))
                .collect(Collectors.toList()), MovimientoCajaDto::getMonto);
    }

    /** A document's amount; a credit note ("03") carries its original's amounts and reverses them. */
    private static Function<ComprobanteElectronicoDto, BigDecimal> neto(Function<ComprobanteElectronicoDto, BigDecimal> monto) {
        return c -> "03".equals(c.getTipoCom()) ? cero(monto.apply(c)).negate() : monto.apply(c);
    }

    /**
     * The totals of a caja: the documents sent with it by payment method, less its credit notes, and its
     * movements. The cash expected is the opening amount plus cash sales and ingresos, less egresos and retiros.
     */
    private static CierreCajaDto totales(Datos datos, CajaDto caja) {
        List<ComprobanteElectronicoDto> comprobantes = datos.comprobantes.stream()
                .filter(c -> caja.getId().equals(c.getIdCaja())).collect(Collectors.toList());
        CierreCajaDto cierre = new CierreCajaDto();
        cierre.setIdCaja(caja.getId());
        cierre.setMontoApertura(cero(caja.getMontoApertura()));
        cierre.setMontoEfectivo(suma(comprobantes, neto(ComprobanteElectronicoDto::getMontoEfectivo)));
        cierre.setMontoTarjeta(suma(comprobantes, neto(ComprobanteElectronicoDto::getMontoTarjeta)));
        cierre.setMontoTransferencia(suma(comprobantes, neto(ComprobanteElectronicoDto::getMontoTransferencia)));
        cierre.setTotalIngresos(movimientos(datos, caja.getId(), "I"));
        cierre.setTotalEgresos(movimientos(datos, caja.getId(), "E"));
        cierre.setTotalRetiros(movimientos(datos, caja.getId(), "R"));
        cierre.setEfectivoEsperado(cierre.getMontoApertura().add(cierre.getMontoEfectivo()).add(cierre.getTotalIngresos())
                .subtract(cierre.getTotalEgresos()).subtract(cierre.getTotalRetiros()));
        return cierre;
    }

    /** The closings of the branch's cajas closed in that month, added up. */
    private static CierreMesDto totalesMes(Datos datos, Integer idSucursal, Integer anio, Integer mes) {
        List<Integer> cajas = datos.cajas.stream()
                .filter(c -> c.getIdSucursal().equals(idSucursal) && "C".equals(c.getEstado())
                        && c.getFechaCierre().getYear() == anio && c.getFechaCierre().getMonthValue() == mes)
                .map(CajaDto::getId).collect(Collectors.toList());
        List<CierreCajaDto> cierres = datos.cierresCaja.stream()
                .filter(c -> cajas.contains(c.getIdCaja())).collect(Collectors.toList());
        CierreMesDto cierre = new CierreMesDto();
        cierre.setIdSucursal(idSucursal);
        cierre.setAnio(anio);
        cierre.setMes(mes);
        cierre.setCantidadCajas(cierres.size());
        cierre.setMontoEfectivo(suma(cierres, CierreCajaDto::getMontoEfectivo));
        cierre.setMontoTarjeta(suma(cierres, CierreCajaDto::getMontoTarjeta));
        cierre.setMontoTransferencia(suma(cierres, CierreCajaDto::getMontoTransferencia));
        cierre.setTotalIngresos(suma(cierres, CierreCajaDto::getTotalIngresos));
        cierre.setTotalEgresos(suma(cierres, CierreCajaDto::getTotalEgresos));
        cierre.setTotalRetiros(suma(cierres, CierreCajaDto::getTotalRetiros));
        cierre.setDiferencia(suma(cierres, CierreCajaDto::getDiferencia));
        return cierre;
    }
}
