/*
 * Stand-in routes of the backend for the documents screens: issued documents by branch, dates, type
 * and activity (one document by clave or id: RutasFacturacion), proformas, and the mails (a
 * document, a proforma, the accounting summary, the expenses summary of RutasHacienda's list)
 * written to the outbox.
 */
package stubs;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.ResumenContableDto;
import solridor.model.SucursalEmisorDto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.ServidorStub.ErrorStub;

/**
 * Serves the documents screens from the shared Datos. The emitidos predicate is used both by the
 * filtered list and by the accounting summary mail, whose net is invoices and tickets plus debit
 * notes minus credit notes. The expenses mail takes its list from RutasHacienda.gastos. Every mail
 * goes through correo, which appends the text and a "----" separator to the outbox file and
 * answers the same text as UTF-8 bytes. A document or proforma id that is not found gives 400, and
 * proformaId answers a copy made by ServidorStub.copia rather than the stored proforma.
 */
public class RutasDocumentos {

    /** The file the mails are appended to: the setting stub.outbox, else target/outbox.txt. */
    public static Path outbox() {
        return Paths.get(System.getProperty("stub.outbox", "target/outbox.txt"));
    }

    static void registrar(ServidorStub servidor) {
        Datos datos = servidor.datos;
        servidor.ruta("GET", "Comprobante/comprobantesFiltro", p -> datos.comprobantes.stream()
                .filter(emitidos(datos, p.entero(0), p.params.get(1), p.params.get(2), p.params.get(3), p.params.get(4)))
                .sorted((a, b) -> a.getFechaEmision().compareTo(b.getFechaEmision()))
                .map(RutasDocumentos::resumen).collect(Collectors.toList()));
        servidor.ruta("GET", "Comprobante/reenviocomprobantecorreo", p -> {
            ComprobanteElectronicoDto c = comprobante(datos, p.entero(0));
            return correo(destino(p.params), "Comprobante electrónico " + c.getConsecutivo(),
                    "Clave: " + c.getClave() + "\nFecha: " + c.getFechaEmision() + "\nCliente: " + cliente(c.getReceptor() == null ? null : c.getReceptor().getNombre())
                    + "\nTotal: " + c.getTotalComprobanteResumen());
        });
        servidor.ruta("POST", "Reporte/envioresumencontable", p -> {
            ResumenContableDto r = p.cuerpo(ResumenContableDto.class);
            List<ComprobanteElectronicoDto> lista = datos.comprobantes.stream()
                    .filter(emitidos(datos, r.getIdSucursal(), r.getFechaIni(), r.getFechaFin(), "01", r.getActividad()))
                    .collect(Collectors.toList());
            BigDecimal facturas = suma(lista, "01", "04");
            BigDecimal debito = suma(lista, "02");
            BigDecimal credito = suma(lista, "03");
            return correo(r.getCorreoDestino(), "Resumen contable del " + r.getFechaIni() + " al " + r.getFechaFin(),
                    "Comprobantes: " + lista.size() + "\nFacturas y tiquetes: " + facturas + "\nNotas de débito: " + debito
                    + "\nNotas de crédito: " + credito + "\nTotal neto: " + facturas.add(debito).subtract(credito));
        });
        servidor.ruta("POST", "Reporte/gastos", p -> {
            ResumenContableDto r = p.cuerpo(ResumenContableDto.class);
            List<ComprobanteRecepcionResumenDto> lista = RutasHacienda.gastos(datos, r.getIdEmisor(),
                    LocalDate.parse(r.getFechaIni()), LocalDate.parse(r.getFechaFin()));
            BigDecimal total = lista.stream().map(ComprobanteRecepcionResumenDto::getTotalComprobante).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal impuesto = lista.stream().map(ComprobanteRecepcionResumenDto::getTotalImpuesto).reduce(BigDecimal.ZERO, BigDecimal::add);
            return correo(r.getCorreoDestino(), "Resumen de gastos del " + r.getFechaIni() + " al " + r.getFechaFin(),
                    "Comprobantes: " + lista.size() + "\nTotal de gastos: " + total + "\nImpuestos: " + impuesto
                    + "\nSubtotal sin impuestos: " + total.subtract(impuesto));
        });
        servidor.ruta("GET", "Proforma/proformasFiltro", p -> {
            SucursalEmisorDto se = sucursalEmisor(datos, p.entero(0));
            LocalDate ini = LocalDate.parse(p.params.get(1));
            LocalDate fin = LocalDate.parse(p.params.get(2));
            String cliente = p.params.size() > 3 ? p.params.get(3).toLowerCase() : "";
            return datos.proformas.stream()
                    .filter(f -> f.getEmisor().getId().equals(se.getEmisor().getId())
                            && f.getSucursal().getId().equals(se.getSucursal().getId())
                            && enRango(f.getFechaEmision(), ini, fin)
                            && cliente(f.getReceptor() == null ? null : f.getReceptor().getNombre()).toLowerCase().contains(cliente))
                    .map(f -> {
                        ComprobanteResumenDto r = new ComprobanteResumenDto();
                        r.setId(f.getId());
                        r.setFechaEmision(f.getFechaEmision());
                        r.setNombreReceptor(cliente(f.getReceptor() == null ? null : f.getReceptor().getNombre()));
                        r.setTotalComprobanteResumen(f.getTotalComprobanteResumen());
                        return r;
                    }).collect(Collectors.toList());
        });
        servidor.ruta("GET", "Proforma/proformaId", p -> ServidorStub.copia(proforma(datos, p.entero(0)), ComprobanteProformaDto.class));
        servidor.ruta("GET", "Proforma/eliminarProforma", p -> datos.proformas.remove(proforma(datos, p.entero(0))));
        servidor.ruta("GET", "Proforma/reenvioproformacorreo", p -> {
            ComprobanteProformaDto f = proforma(datos, p.entero(0));
            return correo(destino(p.params), "Proforma " + f.getId(), "Fecha: " + f.getFechaEmision() + "\nCliente: "
                    + cliente(f.getReceptor() == null ? null : f.getReceptor().getNombre()) + "\nTotal: " + f.getTotalComprobanteResumen());
        });
    }

    private static SucursalEmisorDto sucursalEmisor(Datos datos, Integer id) {
        return datos.sucursalesEmisor.stream().filter(s -> s.getId().equals(id)).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "La sucursal no existe."));
    }

    private static boolean enRango(LocalDateTime fecha, LocalDate ini, LocalDate fin) {
        return fecha != null && !fecha.toLocalDate().isBefore(ini) && !fecha.toLocalDate().isAfter(fin);
    }

    /**
     * The issued documents of the branch (an emitter's branch id) in the date range, of the type and
     * activity ("%" = all). Type "01", the one the Facturas screen asks for, stands for the sales
     * documents it handles: invoices, tickets and their debit and credit notes (01–04). Internal
     * records (borrador "S") are left out.
     */
    static Predicate<ComprobanteElectronicoDto> emitidos(Datos datos, Integer idSucursal, String fechaIni, String fechaFin,
            String tipo, String actividad) {
        SucursalEmisorDto se = sucursalEmisor(datos, idSucursal);
        LocalDate ini = LocalDate.parse(fechaIni);
        LocalDate fin = LocalDate.parse(fechaFin);
        return c -> c.getEmisor().getId().equals(se.getEmisor().getId())
                && c.getSucursal().getId().equals(se.getSucursal().getId())
                && !"S".equals(c.getBorrador())
                && enRango(c.getFechaEmision(), ini, fin)
                && ("01".equals(tipo) ? List.of("01", "02", "03", "04").contains(c.getTipoCom()) : tipo.equals(c.getTipoCom()))
                && ("%".equals(actividad) || actividad.equals(c.getCodigoActividadEmisor()));
    }

    private static BigDecimal suma(List<ComprobanteElectronicoDto> lista, String... tipos) {
        return lista.stream().filter(c -> List.of(tipos).contains(c.getTipoCom()))
                .map(ComprobanteElectronicoDto::getTotalComprobanteResumen).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static ComprobanteElectronicoDto comprobante(Datos datos, Integer id) {
        return datos.comprobantes.stream().filter(c -> id.equals(c.getId())).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "El comprobante no existe."));
    }

    private static ComprobanteProformaDto proforma(Datos datos, Integer id) {
        return datos.proformas.stream().filter(f -> id.equals(f.getId())).findFirst()
                .orElseThrow(() -> new ErrorStub(400, "La proforma no existe."));
    }

    private static String cliente(String nombre) {
        return nombre == null ? "Cliente contado" : nombre;
    }

    private static ComprobanteResumenDto resumen(ComprobanteElectronicoDto c) {
        ComprobanteResumenDto r = new ComprobanteResumenDto();
        r.setId(c.getId());
        r.setClave(c.getClave());
        r.setConsecutivo(c.getConsecutivo());
        r.setTipoCom(c.getTipoCom());
        r.setFechaEmision(c.getFechaEmision());
        r.setNombreReceptor(cliente(c.getReceptor() == null ? null : c.getReceptor().getNombre()));
        r.setEstado(c.getEstado());
        r.setTotalComprobanteResumen(c.getTotalComprobanteResumen());
        return r;
    }

    /** The address travels as the last segment; an empty one leaves it out. */
    private static String destino(List<String> params) {
        if (params.size() < 2 || params.get(1).isBlank()) {
            throw new ErrorStub(400, "Debe indicar el correo destino.");
        }
        return params.get(1);
    }

    /** Appends the mail to the outbox and answers its text. */
    public static byte[] correo(String destino, String asunto, String cuerpo) {
        if (destino == null || destino.isBlank()) {
            throw new ErrorStub(400, "Debe indicar el correo destino.");
        }
        String texto = "Para: " + destino + "\nAsunto: " + asunto + "\n\n" + cuerpo + "\n";
        try {
            Path archivo = outbox();
            if (archivo.getParent() != null) {
                Files.createDirectories(archivo.getParent());
            }
            Files.writeString(archivo, texto + "----\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return texto.getBytes(StandardCharsets.UTF_8);
    }
}
