/*
 * Wraps the backend's Comprobante and Reporte endpoints for electronic documents: saving,
 * fetching, listing, reprinting and emailing them. Each public method builds a Request for one
 * path, either fixed or with placeholders filled from a map, sends a POST or GET, and returns a
 * Respuesta. Error statuses and exceptions become failed Respuestas carrying a message. Endpoints
 * that return a report send a Java-serialized JasperPrint, and readReporte rebuilds it while
 * refusing classes outside java.* and net.sf.jasperreports.*. Other endpoints return JSON DTOs or
 * plain text.
 */
package solridor.service;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.ResumenContableDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

import net.sf.jasperreports.engine.JasperPrint;

public class ComprobanteService {

    /**
     * Rebuilds the report object that several endpoints send as a Java-serialized stream, and
     * restricts which classes that stream may name.
     */
    private static JasperPrint readReporte(InputStream stream) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Each class descriptor passes through here before its class is loaded. A name
                // outside the allowed prefixes aborts the whole read with InvalidClassException.
                String name = desc.getName();
                int dims = 0;
                // Counts leading '[' characters to find the array depth. The length check stops
                // the loop on a name made only of brackets.
                while (dims < name.length() && name.charAt(dims) == '[') {
                    dims++;
                }
                if (dims > 0) {
                    name = name.substring(dims);
                    // After the brackets are stripped, a single character is a primitive element
                    // code: "[I" leaves "I", which is resolved without the prefix check.
                    if (name.length() == 1) {
                        return super.resolveClass(desc);
                    }
                    // Drops the leading 'L' and trailing ';' of an object element type:
                    // "[[Ljava.lang.String;" becomes "Ljava.lang.String;" and then
                    // "java.lang.String", which the prefix check below then tests.
                    name = name.substring(1, name.length() - 1);
                }
                // Only classes named under java. or net.sf.jasperreports., or arrays of them, may
                // appear in the stream. Any other class, including this application's own DTOs, is
                // rejected.
                if (!name.startsWith("java.") && !name.startsWith("net.sf.jasperreports.")) {
                    throw new InvalidClassException(desc.getName(), "Clase no permitida en el reporte");
                }
                return super.resolveClass(desc);
            }
        };
        // A top-level object that is not a JasperPrint fails here with ClassCastException and
        // becomes a failed Respuesta. Closing the stream releases the response either way.
        try (in) {
            return (JasperPrint) in.readObject();
        }
    }

    /**
     * Posts the document and expects the response body to be a serialized JasperPrint, which
     * becomes the success payload.
     */
    public Respuesta saveComprobante(ComprobanteElectronicoDto comprobante) {
        try {
            Request request = new Request("Comprobante/comprobanteElectronico");
            request.post(comprobante);
            // On an error status nothing is deserialized. A 404 yields a fixed connection message
            // and any other status yields the body text, and every method in this class repeats
            // this branch.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The body is read as a raw stream and handed to readReporte, which closes it. A body
            // that is not a serialized JasperPrint made of allowed classes throws, and the catch
            // turns that into a failed Respuesta.
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = readReporte(responseStream);
            return new Respuesta(true, "", "",  ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(false, "Error guardando el comprobante electronico.", "saveComprobante "+ex.getMessage());
        }
    }
    
    public Respuesta saveRegistroInterno(ComprobanteElectronicoDto comprobante) {
        try {
            // Posts to the borrador path. The response body is never read, and the success payload
            // is an empty string, so success carries no data.
            Request request = new Request("Comprobante/borrador");
            request.post(comprobante);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), ""); 
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(false, "Error guardando el comprobante electronico.", "saveComprobante "+ex.getMessage());
        }
    }

    public Respuesta saveSimplificado(ComprobanteElectronicoDto comprobante ) {
        try {
            // Same flow as saveComprobante, against the simplificado path, returning the
            // deserialized JasperPrint.
            Request request = new Request("Comprobante/simplificado");
            request.post(comprobante);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = readReporte(responseStream);
            return new Respuesta(true, "", "",  ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(false, "Error guardando el comprobante electronico.", "saveComprobante "+ex.getMessage());
        }
    }
            
    public Respuesta getComprobanteClave(String clave) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("clave", clave);

            // The clave fills the {clave} path segment as given. The success Respuesta passes the
            // literal "ComprobanteElectronico" where most methods here pass ESTADO.OK.VALUE().
            Request request = new Request("Comprobante/comprobanteclave", "/{clave}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ComprobanteElectronicoDto com = request.readEntity(ComprobanteElectronicoDto.class);
            return new Respuesta(true, "", "", "ComprobanteElectronico", com);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con la clave [" + clave + "]", ex);
            return new Respuesta(false, "Error obteniendo el comprobante con la clave [" + clave + "]", "getComprobanteClave "+ex.getMessage());
        }
    }
    
    public Respuesta getComprobanteById(int id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            // Because the parameter is a primitive int, the id can never be null here, unlike the
            // Integer ids of the other lookups.
            parametros.put("id", id);

            Request request = new Request("Comprobante/comprobanteId", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ComprobanteElectronicoDto com = request.readEntity(ComprobanteElectronicoDto.class);
            return new Respuesta(true, "", "", "ComprobanteElectronico", com);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con el id [" + id + "]", ex);
            return new Respuesta(false, "Error obteniendo el comprobante con el [" + id + "]", "getComprobanteClave "+ex.getMessage());
        }
    }

    public Respuesta getInvoiceId(Integer idComp) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idComp);
            // Fetches the report of an existing document by id from the invoice path, and
            // deserializes it through readReporte exactly as after saving.
            Request request = new Request("Comprobante/invoice", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = readReporte(responseStream);
            return new Respuesta(true, "", "",  ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error reimprimiendo el comprobante conel id [" + idComp + "]", ex);
            return new Respuesta(false, "Error reimprimiendo el comprobante con el id [" + idComp + "]", "getInvoiceId "+ex.getMessage());
        }
    }

    public Respuesta getComprobantePDF(Integer idComp) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idComp);
            // Same report flow against the invoicepdf path. The payload is still a JasperPrint
            // object built by readReporte, not raw bytes.
            Request request = new Request("Comprobante/invoicepdf", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = readReporte(responseStream);
            return new Respuesta(true, "", "",  ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de movimientos", ex);
            return new Respuesta(false, "Error obteniendo el reporte de movimientos", "getReporteMovimiento "+ex.getMessage());
        }
    }

    public Respuesta getEnviarCorreoComp(Integer idComprobante,String destino) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idComprobante", idComprobante);
            parametros.put("destino",destino);
            // destino is placed in a path segment rather than a body or query parameter. The
            // server's reply text becomes the success payload.
            Request request = new Request("Comprobante/reenviocomprobantecorreo", "/{idComprobante}/{destino}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), request.readEntity(String.class)); 
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo los comprobantes", "getComprobanteFiltro "+ex.getMessage());
        }
    }
    
    public Respuesta getEnviarCorreoResumenContable(ResumenContableDto resumenContableDto) {
        try {
            // Posts the summary DTO, and the server's plain-text reply becomes the payload.
            Request request = new Request("Reporte/envioresumencontable");
            request.post(resumenContableDto);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                                ? "No se pudo establecer conexión con el servidor."
                                : request.readEntity(String.class), "");
            }
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), request.readEntity(String.class));
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error enviando resumen contable.", ex);
            return new Respuesta(false, "Error enviando resumen contable.","getEnviarCorreoResumenContable " + ex.getMessage());
        }
    }

    public Respuesta getEnviarCorreoResumenGastos(ResumenContableDto resumenContableDto) {
        try {
            // Same DTO type and flow as getEnviarCorreoResumenContable, sent to the gastos report
            // path instead.
            Request request = new Request("Reporte/gastos");
            request.post(resumenContableDto);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                                ? "No se pudo establecer conexión con el servidor."
                                : request.readEntity(String.class), "");
            }
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), request.readEntity(String.class));
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error enviando resumen contable de gastos.", ex);
            return new Respuesta(false, "Error enviando resumen contable de gastos.","getEnviarCorreoResumenGastos " + ex.getMessage());
        }
    }
    
    public Respuesta getComprobanteFiltro(Integer idSucursal, String inicio, String fin,String tipo, String actividad) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("tipo", tipo);
            parametros.put("actividad", actividad);
            // Each of the five map keys matches one placeholder of the template, so renaming
            // either side alone leaves that placeholder unfilled.
            Request request = new Request("Comprobante/comprobantesFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}/{actividad}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ComprobanteResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {} );
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), lista); 
        } catch (Exception ex) {
            Logger.getLogger( ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo los comprobantes", "getComprobanteFiltro "+ex.getMessage());
        }
    }

    /**
     * The emitter's issued documents of one type ("01", "02", "03", "04"), as summaries.
     */
    public Respuesta getComprobantesEmisor(Integer idEmisor, String tipo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("tipo", tipo);
            // tipo travels as the last path segment: tipo "01" gives
            // .../comprobantesEmisor/{idEmisor}/01.
            Request request = new Request("Comprobante/comprobantesEmisor", "/{idEmisor}/{tipo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Returns the same ComprobanteResumenDto summaries as getComprobanteFiltro, selected
            // by emitter and type instead of by branch, dates, type and activity.
            List<ComprobanteResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {} );
            return new Respuesta(Boolean.TRUE, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo los comprobantes", "getComprobantesEmisor " + ex.getMessage());
        }
    }

}
