/*
 * Stand-in routes of the backend for products, services and inventory: the product catalogue of
 * each emitter, its code catalogues, stock movements and the stock computed from them and from the
 * sold lines of the stored documents; and Hacienda's public CABYS lookup (fe/cabys), answered from
 * stubs/cabys.json.
 */
package stubs;

import solridor.model.CabysDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.MovimientoInventarioDto;
import solridor.model.ProductoServicioDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

public class RutasProductos {

    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "UnidadMedida/unidadesMedida", p -> datos.unidadesMedida.stream()
                .filter(u -> u.getTipo().equalsIgnoreCase(p.params.get(0))).collect(Collectors.toList()));
        servidor.ruta("GET", "TipoCodigoPs/tiposCodigoPs", p -> datos.tiposCodigoPs);
        servidor.ruta("GET", "TipoImpuesto/tiposImpuesto", p -> datos.tiposImpuesto);
        servidor.ruta("GET", "TarifaImpuesto/tarifasImpuesto", p -> datos.tarifasImpuesto);

        servidor.ruta("GET", "ProductoServicio/productoServicioId", p -> conExistencia(datos,
                datos.productosServicios.stream().filter(ps -> ps.getId().equals(p.entero(0))).findFirst()
                        .orElseThrow(() -> new ErrorStub(400, "El producto/servicio no existe."))));
        servidor.ruta("GET", "ProductoServicio/productoServicioCodigo", p -> porCodigo(datos, p.entero(0), null, p.params.get(1)));
        servidor.ruta("GET", "ProductoServicio/productoServicioCodigoSucursal",
                p -> porCodigo(datos, p.entero(0), p.entero(1), p.params.get(2)));
        // {idEmisor}/{tipo}/{activos}/{descripcion}: the description may be absent (no filter).
        servidor.ruta("GET", "ProductoServicio/productosServiciosNombre", p -> lista(datos, p.entero(0), null,
                p.params.get(1), Boolean.parseBoolean(p.params.get(2)), p.params.size() > 3 ? p.params.get(3) : ""));
        servidor.ruta("GET", "ProductoServicio/productosServiciosSucursal", p -> lista(datos, p.entero(0), p.entero(1),
                p.params.get(2), Boolean.parseBoolean(p.params.get(3)), p.params.size() > 4 ? p.params.get(4) : ""));
        servidor.ruta("POST", "ProductoServicio/productoServicio", p -> guardar(datos, p.cuerpo(ProductoServicioDto.class)));
        servidor.ruta("GET", "ProductoServicio/eliminarProductoServicio", p -> {
            if (!datos.productosServicios.removeIf(ps -> ps.getId().equals(p.entero(0)))) {
                throw new ErrorStub(400, "El producto/servicio no existe.");
            }
            return "";
        });

        servidor.ruta("POST", "MovimientoInventario/movimientoInventario", p -> {
            MovimientoInventarioDto movimiento = p.cuerpo(MovimientoInventarioDto.class);
            if (movimiento.getProductoServicio() == null || producto(datos, movimiento.getProductoServicio().getId()) == null) {
                throw new ErrorStub(400, "El producto del movimiento no existe.");
            }
            movimiento.setId(Datos.siguienteId(datos.movimientosInventario));
            if (movimiento.getFecha() == null) {
                movimiento.setFecha(LocalDateTime.now());
            }
            datos.movimientosInventario.add(movimiento);
            return movimiento;
        });
        // {idSucursal}/{fechaIni}/{fechaFin}/{tipo}: tipo "ENT", "SAL", "AJU" or "A" (all).
        servidor.ruta("GET", "MovimientoInventario/movimientosFiltro", p -> {
            LocalDateTime desde = LocalDate.parse(p.params.get(1)).atStartOfDay();
            LocalDateTime hasta = LocalDate.parse(p.params.get(2)).plusDays(1).atStartOfDay();
            String tipo = p.params.get(3);
            return datos.movimientosInventario.stream()
                    .filter(m -> m.getSucursalEmisor().getId().equals(p.entero(0)))
                    .filter(m -> tipo.equalsIgnoreCase("A") || tipo.equalsIgnoreCase(m.getTipo()))
                    .filter(m -> !m.getFecha().isBefore(desde) && m.getFecha().isBefore(hasta))
                    .map(m -> fila(datos, m)).collect(Collectors.toList());
        });

        // Both kinds of lookup search only the entries held in stubs/cabys.json. Hacienda's public
        // service searches the whole published CABYS catalogue, so a code or text it would find
        // can come back empty here.
        servidor.ruta("GET", "fe/cabys", p -> {
            List<CabysDto> catalogo = Arrays.asList(ServidorStub.GENSON.deserialize(ServidorStub.leer("stubs/cabys.json"), CabysDto[].class));
            if (p.query.containsKey("codigo")) {
                return catalogo.stream().filter(c -> c.getCodigo().equals(p.query.get("codigo"))).collect(Collectors.toList());
            }
            String q = p.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            Map<String, Object> respuesta = new LinkedHashMap<>();
            respuesta.put("cabys", catalogo.stream().filter(c -> c.getDescripcion().toLowerCase(Locale.ROOT).contains(q))
                    .collect(Collectors.toList()));
            return respuesta;
        });
    }


    static ProductoServicioDto producto(Datos datos, Integer id) {
        return datos.productosServicios.stream().filter(ps -> ps.getId().equals(id)).findFirst().orElse(null);
    }

    private static boolean compartido(Datos datos, Integer idEmisor) {
        EmisorDto emisor = datos.emisor(idEmisor);
        return emisor != null && "S".equalsIgnoreCase(emisor.getInventarioCompartido());
    }

    /** Same emitter and, when idSucursal is given, same branch. */
    private static boolean de(ProductoServicioDto ps, Integer idEmisor, Integer idSucursal) {
        return ps.getEmisor().getId().equals(idEmisor)
                && (idSucursal == null || ps.getSucursalEmisor() != null && idSucursal.equals(ps.getSucursalEmisor().getId()));
    }

    private static ProductoServicioDto porCodigo(Datos datos, Integer idEmisor, Integer idSucursal, String codigo) {
        return conExistencia(datos, datos.productosServicios.stream()
                .filter(ps -> de(ps, idEmisor, idSucursal) && ps.getCodigo().equalsIgnoreCase(codigo)).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "No existe un producto/servicio con el código " + codigo + ".")));
    }

    /** tipo "P", "S" or "A" (both); the text filters by description or code. */
    private static List<Map<String, Object>> lista(Datos datos, Integer idEmisor, Integer idSucursal, String tipo,
            boolean activos, String texto) {
        String buscado = texto.toLowerCase(Locale.ROOT);
        return datos.productosServicios.stream()
                .filter(ps -> de(ps, idEmisor, idSucursal))
                .filter(ps -> tipo.equalsIgnoreCase("A") || tipo.equalsIgnoreCase(ps.getTipo()))
                .filter(ps -> !activos || "S".equalsIgnoreCase(ps.getActivo()))
                .filter(ps -> ps.getDescripcion().toLowerCase(Locale.ROOT).contains(buscado)
                        || ps.getCodigo().toLowerCase(Locale.ROOT).contains(buscado))
                .map(ps -> {
                    // The row as ProductoServicioLte reads it: tipo as the code, numbers never null.
                    Map<String, Object> fila = new LinkedHashMap<>();
                    fila.put("id", ps.getId());
                    fila.put("tipo", ps.getTipo());
                    fila.put("codigo", ps.getCodigo());
                    fila.put("unidadMedida", ps.getUnidadMedida());
                    fila.put("descripcion", ps.getDescripcion());
                    fila.put("montoImpuesto", numero(ps.getMontoImpuesto()));
                    fila.put("precioUnidad", numero(ps.getPrecioUnidad()));
                    fila.put("precioConImp", numero(ps.getPrecioConImp()));
                    fila.put("existencia", existencia(datos, ps).doubleValue());
                    return fila;
                }).collect(Collectors.toList());
    }

    private static double numero(BigDecimal valor) {
        return valor == null ? 0 : valor.doubleValue();
    }

    /**
     * Stores a product or service. The existencia posted is the stock wanted now, so the base kept
     * is that less what movements and sales have changed.
     */
    private static ProductoServicioDto guardar(Datos datos, ProductoServicioDto ps) {
        Integer idSucursal = compartido(datos, ps.getEmisor().getId()) || ps.getSucursalEmisor() == null
                ? null : ps.getSucursalEmisor().getId();
        boolean repetido = datos.productosServicios.stream().anyMatch(otro -> !otro.getId().equals(ps.getId())
                && de(otro, ps.getEmisor().getId(), idSucursal) && otro.getCodigo().equalsIgnoreCase(ps.getCodigo()));
        if (repetido) {
            throw new ErrorStub(409, "El código del producto/Servicio ya se encuentra registrado.");
        }
        if (ps.getId() == null) {
            ps.setId(datos.productosServicios.stream().mapToInt(ProductoServicioDto::getId).max().orElse(0) + 1);
        } else {
            datos.productosServicios.removeIf(otro -> otro.getId().equals(ps.getId()));
        }
        BigDecimal deseada = ps.getExistencia() == null ? BigDecimal.ZERO : ps.getExistencia();
        ps.setExistencia(deseada.subtract(variacion(datos, ps)));
        datos.productosServicios.add(ps);
        return conExistencia(datos, ps);
    }

    /** A copy of the product whose existencia is its current stock. */
    private static ProductoServicioDto conExistencia(Datos datos, ProductoServicioDto ps) {
        ProductoServicioDto copia = ServidorStub.copia(ps, ProductoServicioDto.class);
        copia.setExistencia(existencia(datos, ps));
        return copia;
    }

    /** Current stock: the base kept with the product plus what movements and sales changed. */
    static BigDecimal existencia(Datos datos, ProductoServicioDto ps) {
        return (ps.getExistencia() == null ? BigDecimal.ZERO : ps.getExistencia()).add(variacion(datos, ps));
    }

    /**
     * Entries and adjustments add, exits subtract; each line of a stored document (not a draft) of
     * the product's emitter that names the product (by id, else by code) subtracts its quantity,
     * except credit notes ("03") and purchases ("08"), which add it back.
     */
    private static BigDecimal variacion(Datos datos, ProductoServicioDto ps) {
        BigDecimal total = BigDecimal.ZERO;
        for (MovimientoInventarioDto m : datos.movimientosInventario) {
            if (ps.getId().equals(m.getProductoServicio().getId())) {
                total = "SAL".equalsIgnoreCase(m.getTipo()) ? total.subtract(m.getCantidad()) : total.add(m.getCantidad());
            }
        }
        for (ComprobanteElectronicoDto c : datos.comprobantes) {
            if ("S".equalsIgnoreCase(c.getBorrador()) || c.getListaDetalleComprobantes() == null
                    || c.getEmisor() == null || !ps.getEmisor().getId().equals(c.getEmisor().getId())) {
                continue;
            }
            for (DetalleComElectronicoDto d : c.getListaDetalleComprobantes()) {
                boolean mismo = d.getProductoServicio() != null && d.getProductoServicio().getId() != null
                        ? ps.getId().equals(d.getProductoServicio().getId())
                        : ps.getCodigo().equalsIgnoreCase(d.getCodigo());
                if (mismo && d.getCantidad() != null) {
                    total = "03".equals(c.getTipoCom()) || "08".equals(c.getTipoCom())
                            ? total.add(d.getCantidad()) : total.subtract(d.getCantidad());
                }
            }
        }
        return total;
    }

    /** A movement as MovimientoInventarioTv reads it. */
    private static Map<String, Object> fila(Datos datos, MovimientoInventarioDto m) {
        ProductoServicioDto ps = producto(datos, m.getProductoServicio().getId());
        Map<String, Object> fila = new LinkedHashMap<>();
        fila.put("id", m.getId());
        fila.put("tipo", m.getTipo());
        fila.put("idSucursal", m.getSucursalEmisor().getId());
        fila.put("codigo", ps != null ? ps.getCodigo() : m.getProductoServicio().getCodigo());
        fila.put("producto", ps != null ? ps.getDescripcion() : m.getProductoServicio().getDescripcion());
        fila.put("cantidad", m.getCantidad().doubleValue());
        fila.put("fechaFormat", m.getFecha().format(FORMATO_FECHA));
        fila.put("observaciones", m.getObservaciones() == null ? "" : m.getObservaciones());
        return fila;
    }
}
