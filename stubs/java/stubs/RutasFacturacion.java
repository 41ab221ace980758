/*
 * Stand-in routes of the backend for invoicing: the catalogues the invoicing screens read, storing
 * documents (checked, numbered with Hacienda's 20-digit consecutive and 50-digit clave, recorded as
 * sent; sending on to Hacienda is not rebuilt), drafts, lookups by clave or id, and each document's
 * report rendered by JasperReports from stubs/comprobante.jrxml. Also Hacienda's public exemption
 * lookup (fe/ex, from stubs/exoneraciones.json) and dollar rate (indicadores/tc/dolar, from
 * stubs/tipocambio.json).
 */
package stubs;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import stubs.ServidorStub.ErrorStub;

public class RutasFacturacion {

    private static final List<String> TIPOS = Arrays.asList("01", "02", "03", "04", "08", "09");
    private static JasperReport plantilla;

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "CondicionVenta/condicionesVenta", p -> datos.condicionesVenta);
        servidor.ruta("GET", "Moneda/monedas", p -> datos.monedas);
        servidor.ruta("GET", "TipoDescuento/tiposDescuento", p -> datos.tiposDescuento);
        servidor.ruta("GET", "TipoExoneracion/tiposExoneracion", p -> datos.tiposExoneracion);
        servidor.ruta("GET", "InstitucionExoneracion/instituciones", p -> datos.institucionesExoneracion);

        servidor.ruta("POST", "Comprobante/comprobanteElectronico", p -> reporte(datos, emitir(datos, p.cuerpo(ComprobanteElectronicoDto.class))));
        servidor.ruta("POST", "Comprobante/simplificado", p -> reporte(datos, emitir(datos, p.cuerpo(ComprobanteElectronicoDto.class))));
        servidor.ruta("POST", "Comprobante/borrador", p -> {
            ComprobanteElectronicoDto borrador = p.cuerpo(ComprobanteElectronicoDto.class);
            revisar(datos, borrador);
            borrador.setId(Datos.siguienteId(datos.comprobantes));
            borrador.setBorrador("S");
            borrador.setEstado("borrador");
            if (borrador.getFechaEmision() == null) {
                borrador.setFechaEmision(LocalDateTime.now());
            }
            datos.comprobantes.add(borrador);
            return "";
        });
        servidor.ruta("GET", "Comprobante/comprobanteclave", p -> datos.comprobantes.stream()
                .filter(c -> p.params.get(0).equals(c.getClave())).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "No existe un comprobante con la clave indicada.")));
        servidor.ruta("GET", "Comprobante/comprobanteId", p -> datos.comprobantes.stream()
                .filter(c -> c.getId().equals(p.entero(0))).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "El comprobante no existe.")));

        servidor.ruta("GET", "fe/ex", p -> {
            List<Map<String, Object>> exoneraciones = Arrays.asList(ServidorStub.GENSON.deserialize(ServidorStub.leer("stubs/exoneraciones.json"), Map[].class));
            String autorizacion = p.query.getOrDefault("autorizacion", "").trim();
            return exoneraciones.stream().filter(e -> autorizacion.equalsIgnoreCase(String.valueOf(e.get("autorizacion"))))
                    .findFirst().orElseThrow(() -> new ErrorStub(404, "La autorización de exoneración no existe."));
        });
        // Every call answers the same stored figures from stubs/tipocambio.json, so the rate never
        // changes from day to day, unlike Hacienda's public service, which gives the current rate.
        servidor.ruta("GET", "indicadores/tc/dolar", p -> ServidorStub.GENSON.deserialize(ServidorStub.leer("stubs/tipocambio.json"), Map.class));
    }

    /** Refuses a document the backend would not take: unpaid company, unknown emitter or branch, bad type. */
    private static void revisar(Datos datos, ComprobanteElectronicoDto c) {
        EmpresaDto empresa = c.getEmpresa() == null ? null : datos.empresa(c.getEmpresa().getId());
        if (empresa == null || !"A".equalsIgnoreCase(empresa.getEstado())) {
            throw new ErrorStub(409, "La empresa no está al día con el pago del servicio; no se pueden emitir comprobantes.");
        }
        EmisorDto emisor = c.getEmisor() == null ? null : datos.emisor(c.getEmisor().getId());
        if (emisor == null || !emisor.getEmpresa().getId().equals(empresa.getId())) {
            throw new ErrorStub(400, "El emisor del comprobante no existe.");
        }
        if (c.getSucursal() == null || datos.sucursal(c.getSucursal().getId()) == null) {
            throw new ErrorStub(400, "La sucursal del comprobante no existe.");
        }
        if (c.getTipoCom() == null || !TIPOS.contains(c.getTipoCom())) {
            throw new ErrorStub(400, "El tipo de comprobante no es válido.");
        }
        if (c.getListaDetalleComprobantes() == null || c.getListaDetalleComprobantes().isEmpty()) {
            throw new ErrorStub(400, "El comprobante no tiene líneas de detalle.");
        }
    }

    /**
     * Checks and stores a document: id, the next consecutive of its emitter, branch, terminal and
     * type, its clave, estado "enviado" and the emission date when missing.
     */
    static ComprobanteElectronicoDto emitir(Datos datos, ComprobanteElectronicoDto c) {
        revisar(datos, c);
        if ("01".equals(c.getTipoCom()) && c.getReceptor() == null) {
            throw new ErrorStub(400, "La factura electrónica requiere un receptor.");
        }
        EmisorDto emisor = datos.emisor(c.getEmisor().getId());
        if (c.getFechaEmision() == null) {
            c.setFechaEmision(LocalDateTime.now());
        }
        String terminal = emisor.getTerminalDefecto() == null ? "00001" : emisor.getTerminalDefecto();
        String prefijo = String.format("%03d", c.getSucursal().getId()) + terminal + c.getTipoCom();
        long numero = 1;
        for (ComprobanteElectronicoDto otro : datos.comprobantes) {
            if (otro.getConsecutivo() != null && otro.getConsecutivo().startsWith(prefijo)
                    && otro.getEmisor().getId().equals(emisor.getId())) {
                numero = Math.max(numero, Long.parseLong(otro.getConsecutivo().substring(10)) + 1);
            }
        }
        c.setConsecutivo(prefijo + String.format("%010d", numero));
        String identificacion = emisor.getNumeroIdentificacion().replaceAll("\\D", "");
        c.setClave("506" + c.getFechaEmision().format(DateTimeFormatter.ofPattern("ddMMyy"))
                + "0".repeat(Math.max(0, 12 - identificacion.length())) + identificacion
                + c.getConsecutivo() + "1" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000)));
        c.setId(Datos.siguienteId(datos.comprobantes));
        c.setEstado("enviado");
        c.setBorrador("N");
        datos.comprobantes.add(c);
        return c;
    }

    /**
     * The document rendered from stubs/comprobante.jrxml as a JasperPrint, serialized as
     * ComprobanteService.readReporte reads it.
     */
    public static byte[] reporte(Datos datos, ComprobanteElectronicoDto c) throws JRException, IOException {
        EmisorDto emisor = c.getEmisor() == null ? null : datos.emisor(c.getEmisor().getId());
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("TITULO", titulo(c.getTipoCom()));
        parametros.put("EMISOR", emisor == null ? "" : emisor.getNombre());
        parametros.put("IDENTIFICACION_EMISOR", emisor == null ? "" : emisor.getNumeroIdentificacion());
        parametros.put("CONSECUTIVO", c.getConsecutivo() == null ? "" : c.getConsecutivo());
        parametros.put("CLAVE", c.getClave() == null ? "" : c.getClave());
        parametros.put("FECHA", c.getFechaEmision() == null ? "" : c.getFechaEmision().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        parametros.put("RECEPTOR", c.getReceptor() == null ? "Sin cliente"
                : c.getReceptor().getNombre() + " (" + c.getReceptor().getNumeroIdentificacion() + ")");
        String condicion = datos.condicionesVenta.stream().filter(cv -> cv.getCodigo().equals(c.getCondicionVenta()))
                .map(CondicionVentaDto::getDescripcion).findFirst().orElse(String.valueOf(c.getCondicionVenta()));
        if ("02".equals(c.getCondicionVenta())) {
            condicion += " a " + c.getPlazoCredito() + " días";
        }
        parametros.put("CONDICION_VENTA", condicion);
        parametros.put("MEDIO_PAGO", mediosPago(c));
        parametros.put("MONEDA", c.getCodigoMonedaResumen() + (c.getTipoCambioResumen() == null ? ""
                : " (tipo de cambio " + c.getTipoCambioResumen().stripTrailingZeros().toPlainString() + ")"));
        parametros.put("OBSERVACIONES", c.getDocumentoReferencia());
        parametros.put("TOTAL_VENTA", c.getTotalVentaResumen());
        parametros.put("TOTAL_DESCUENTOS", c.getTotalDescuentosResumen());
        parametros.put("TOTAL_EXONERADO", c.getTotalExoneradoResumen());
        parametros.put("TOTAL_IMPUESTOS", c.getMontoImpuestoResumen());
        parametros.put("TOTAL_COMPROBANTE", c.getTotalComprobanteResumen());
        List<Map<String, ?>> lineas = new ArrayList<>();
        for (DetalleComElectronicoDto d : c.getListaDetalleComprobantes()) {
            Map<String, Object> linea = new HashMap<>();
            linea.put("linea", d.getNumeroLinea());
            linea.put("codigo", d.getCodigo());
            linea.put("detalle", d.getDetalle());
            linea.put("cantidad", d.getCantidad());
            linea.put("precio", d.getPrecioUnitario());
            linea.put("descuento", d.getMontoDescuento());
            linea.put("impuesto", d.getImpuestoNeto() != null ? d.getImpuestoNeto() : d.getMontoImpuesto());
            linea.put("total", d.getMontoTotalLinea());
            lineas.add(linea);
        }
        JasperPrint print = JasperFillManager.fillReport(plantilla(), parametros, new JRMapCollectionDataSource(lineas));
        print.setName(titulo(c.getTipoCom()) + " " + parametros.get("CONSECUTIVO"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(print);
        }
        return bytes.toByteArray();
    }

    private static synchronized JasperReport plantilla() throws JRException {
        if (plantilla == null) {
            plantilla = JasperCompileManager.compileReport("stubs/comprobante.jrxml");
        }
        return plantilla;
    }

    private static String titulo(String tipo) {
        Map<String, String> titulos = Map.of("01", "Factura electrónica", "02", "Nota de débito electrónica",
                "03", "Nota de crédito electrónica", "04", "Tiquete electrónico", "08", "Factura electrónica de compra",
                "09", "Factura electrónica de exportación");
        return titulos.getOrDefault(tipo, "Comprobante");
    }

    /** "Efectivo 1,000.00, Tarjeta" from medioPago1..4 ("código:monto", or a bare code without its amount). */
    private static String mediosPago(ComprobanteElectronicoDto c) {
        Map<String, String> nombres = new LinkedHashMap<>();
        nombres.put("01", "Efectivo");
        nombres.put("02", "Tarjeta");
        nombres.put("03", "Cheque");
        nombres.put("04", "Transferencia");
        nombres.put("05", "Recaudado por terceros");
        nombres.put("06", "SINPE Móvil");
        nombres.put("07", "Plataforma digital");
        List<String> medios = new ArrayList<>();
        for (String medio : Arrays.asList(c.getMedioPago1(), c.getMedioPago2(), c.getMedioPago3(), c.getMedioPago4())) {
            if (medio != null && medio.contains(":")) {
                String[] partes = medio.split(":", 2);
                medios.add(nombres.getOrDefault(partes[0], "Otros") + " "
                        + String.format(Locale.ROOT, "%,.2f", new BigDecimal(partes[1])));
            } else if (medio != null && !medio.isEmpty()) {
                medios.add(nombres.getOrDefault(medio, "Otros"));
            }
        }
        return String.join(", ", medios);
    }

}
