/*
 * Stand-in routes of the backend for clients: an emitter's clients, the location catalogues, the
 * identification types and the movements on a client's credit; and the stand-in for Hacienda's
 * taxpayer lookup (fe/ae), answered from stubs/contribuyentes.json.
 */
package stubs;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.MovimientoCreditoDto;
import solridor.model.ReceptorDto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasClientes {

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Receptor/receptorIdentificacion", p -> datos.receptores.stream()
                .filter(r -> r.getEmisor().getId().equals(p.entero(0)) && r.getNumeroIdentificacion().equals(p.params.get(1)))
                .findFirst().orElseThrow(() -> new ErrorStub(404, "No existe un cliente con esa identificación.")));
        servidor.ruta("GET", "Receptor/receptoresEmisorNombre", p -> {
            String nombre = p.params.size() > 1 ? p.params.get(1).toLowerCase() : "";
            return receptores(datos, p.entero(0)).stream()
                    .filter(r -> r.getNombre().toLowerCase().contains(nombre)).collect(Collectors.toList());
        });
        servidor.ruta("GET", "Receptor/receptoresEmisor", p -> receptores(datos, p.entero(0)));
        servidor.ruta("POST", "Receptor/receptor", p -> guardarReceptor(datos, p.cuerpo(ReceptorDto.class)));

        servidor.ruta("GET", "TipoIdentificacion/tipoIdentificaciones", p -> datos.tiposIdentificacion);
        servidor.ruta("GET", "Provincia/provincias", p -> datos.provincias);
        servidor.ruta("GET", "Canton/cantonesProvincia", p -> datos.cantones.stream()
                .filter(c -> c.getIdProvincia().equals(p.entero(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "Distrito/distritos", p -> datos.distritos.stream()
                .filter(d -> d.getCodigoProvincia().equals(p.params.get(0)) && d.getCodigoCanton().equals(p.params.get(1)))
                .collect(Collectors.toList()));
        servidor.ruta("GET", "Barrio/barrios", p -> datos.barrios.stream()
                .filter(b -> b.getCodigoProvincia().equals(p.params.get(0)) && b.getCodigoCanton().equals(p.params.get(1))
                        && b.getCodigoDistrito().equals(p.params.get(2)))
                .collect(Collectors.toList()));

        servidor.ruta("GET", "MovimientoCredito/movimientos", p -> movimientos(datos, p.entero(0), p.entero(1)));
        servidor.ruta("POST", "MovimientoCredito/movimientoCredito", p -> guardarMovimiento(datos, p.cuerpo(MovimientoCreditoDto.class)));

        servidor.ruta("GET", "fe/ae", p -> {
            Object contribuyente = contribuyentes().get(p.query.getOrDefault("identificacion", ""));
            if (contribuyente == null) {
                throw new ErrorStub(404, "No se encontró el contribuyente.");
            }
            return contribuyente;
        });
    }

    /** The emitter's clients by name. */
    private static List<ReceptorDto> receptores(Datos datos, Integer idEmisor) {
        return datos.receptores.stream().filter(r -> r.getEmisor().getId().equals(idEmisor))
                .sorted(Comparator.comparing(ReceptorDto::getNombre, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /** Stores a new client (id null or 0) or replaces the one with its id; one identification per emitter. */
    private static ReceptorDto guardarReceptor(Datos datos, ReceptorDto receptor) {
        if (receptor.getNumeroIdentificacion() == null || receptor.getNumeroIdentificacion().isBlank()) {
            throw new ErrorStub(400, "Debe de ingresar la identificación del cliente.");
        }
        boolean nuevo = receptor.getId() == null || receptor.getId() == 0;
        if (datos.receptores.stream().anyMatch(r -> r.getEmisor().getId().equals(receptor.getEmisor().getId())
                && r.getNumeroIdentificacion().equals(receptor.getNumeroIdentificacion()) && !r.getId().equals(receptor.getId()))) {
            throw new ErrorStub(409, "Ya existe un cliente con la identificación " + receptor.getNumeroIdentificacion() + ".");
        }
        if (receptor.getEstado() == null) {
            receptor.setEstado("A");
        }
        if (nuevo) {
            receptor.setId(Datos.siguienteId(datos.receptores));
            datos.receptores.add(receptor);
        } else {
            int indice = datos.receptores.indexOf(datos.receptores.stream()
                    .filter(r -> r.getId().equals(receptor.getId())).findFirst()
                    .orElseThrow(() -> new ErrorStub(400, "No existe el cliente a modificar.")));
            datos.receptores.set(indice, receptor);
        }
        return receptor;
    }

    /**
     * The client's movements, newest first, each with the balance after it. The documents sent on
     * credit are recorded first.
     */
    static List<MovimientoCreditoDto> movimientos(Datos datos, Integer idEmisor, Integer idCliente) {
        registrarVentas(datos);
        List<MovimientoCreditoDto> lista = datos.movimientosCredito.stream()
                .filter(m -> m.getEmisor().getId().equals(idEmisor) && m.getCliente().getId().equals(idCliente))
                .sorted(Comparator.comparing(MovimientoCreditoDto::getFecha).thenComparing(MovimientoCreditoDto::getId))
                .collect(Collectors.toList());
        BigDecimal saldo = BigDecimal.ZERO;
        for (MovimientoCreditoDto m : lista) {
            saldo = "V".equals(m.getTipo()) ? saldo.add(monto(m))
                    : saldo.subtract("D".equals(m.getTipo()) ? monto(m) : m.getAbono());
            m.setSaldo(saldo.setScale(2, RoundingMode.HALF_UP));
        }
        List<MovimientoCreditoDto> respuesta = new ArrayList<>();
        for (int i = lista.size() - 1; i >= 0; i--) {
            respuesta.add(lista.get(i));
        }
        return respuesta;
    }

    private static BigDecimal monto(MovimientoCreditoDto m) {
        return m.getCantidadProducto().multiply(m.getPrecio());
    }

    /** One sale per line of each document on credit (sale condition "02") not yet recorded. */
    private static void registrarVentas(Datos datos) {
        for (ComprobanteElectronicoDto c : datos.comprobantes) {
            if (!"02".equals(c.getCondicionVenta()) || c.getReceptor() == null || c.getReceptor().getId() == null
                    || c.getReceptor().getId() == 0 || datos.comprobantesCredito.contains(c.getId())) {
                continue;
            }
            datos.comprobantesCredito.add(c.getId());
            for (DetalleComElectronicoDto d : c.getListaDetalleComprobantes()) {
                MovimientoCreditoDto venta = new MovimientoCreditoDto();
                venta.setId(Datos.siguienteId(datos.movimientosCredito));
                venta.setTipo("V");
                venta.setFecha(c.getFechaEmision());
                venta.setEmisor(c.getEmisor());
                venta.setCliente(c.getReceptor());
                venta.setIdSucursal(c.getSucursal() == null ? null : c.getSucursal().getId());
                venta.setProductoServicio(d.getProductoServicio());
                venta.setCantidadProducto(d.getCantidad());
                // The price carries taxes and discount: quantity times price is the line's total.
                venta.setPrecio(d.getMontoTotalLinea().divide(d.getCantidad(), 5, RoundingMode.HALF_UP));
                venta.setAbono(BigDecimal.ZERO);
                venta.setDevuelto("N");
                venta.setEstado("A");
                datos.movimientosCredito.add(venta);
            }
        }
    }

    /**
     * A payment ("A") up to the balance, or a return ("D") of the sale whose id it carries, which
     * is marked returned.
     */
    private static String guardarMovimiento(Datos datos, MovimientoCreditoDto mov) {
        List<MovimientoCreditoDto> actuales = movimientos(datos, mov.getEmisor().getId(), mov.getCliente().getId());
        if ("D".equals(mov.getTipo())) {
            MovimientoCreditoDto venta = actuales.stream().filter(m -> m.getId().equals(mov.getId()) && "V".equals(m.getTipo()))
                    .findFirst().orElseThrow(() -> new ErrorStub(400, "No existe la venta a devolver."));
            if (!"N".equals(venta.getDevuelto())) {
                throw new ErrorStub(400, "La venta seleccionada ya fue devuelta anteriormente.");
            }
            venta.setDevuelto("S");
        } else if ("A".equals(mov.getTipo())) {
            BigDecimal saldo = actuales.isEmpty() ? BigDecimal.ZERO : actuales.get(0).getSaldo();
            if (mov.getAbono() == null || mov.getAbono().signum() <= 0 || mov.getAbono().compareTo(saldo) > 0) {
                throw new ErrorStub(400, "El abono debe ser mayor a cero y no mayor al saldo de " + saldo + ".");
            }
        } else {
            throw new ErrorStub(400, "Tipo de movimiento no válido.");
        }
        mov.setId(Datos.siguienteId(datos.movimientosCredito));
        mov.setFecha(LocalDateTime.now());
        mov.setDevuelto("N");
        datos.movimientosCredito.add(mov);
        return "";
    }

    /** Hacienda's taxpayers by identification, as its lookup answers them. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> contribuyentes() {
        try {
            return ServidorStub.GENSON.deserialize(Files.readString(Paths.get("stubs/contribuyentes.json"),
                    StandardCharsets.UTF_8), Map.class);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
