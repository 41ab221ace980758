/*
 * Reads and writes a company's collaborators through the server: it lists them, stores one by POST
 * and fetches an earnings report for a date range. Each method follows the same path: build a
 * Request, run it, check isError first, and only then decode the body into the expected type, so a
 * failed call never reaches the decoding step. Results and failures alike come back as a
 * Respuesta, and exceptions are logged at SEVERE and do not escape.
 */
package solridor.service;

import solridor.model.Colaborador;
import solridor.model.ReporteColaboradorDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ColaboradorService {

    public Respuesta getColaboradores(Integer idEmpresa) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmpresa", idEmpresa);
            Request request = new Request("Colaborador/colaboradoresEmpresa", "/{idEmpresa}", parametros);
            request.get();
            // On an error the body is read as plain text for the message, so it is never decoded
            // as a list of collaborators.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<Colaborador> colaboradores = request.readEntity(new GenericType<List<Colaborador>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), colaboradores);
        } catch (Exception ex) {
            Logger.getLogger(ColaboradorService.class.getName()).log(Level.SEVERE, "Error obteniendo los colaboradores", ex);
            return new Respuesta(false, "Error obteniendo los colaboradores.", "getColaboradores " + ex.getMessage());
        }
    }

    /**
     * Adds a collaborator (no id) or updates one; answers the stored one.
     */
    public Respuesta saveColaborador(Colaborador colaborador) {
        try {
            // Only the service path is given, since the collaborator travels whole in the POST
            // body.
            Request request = new Request("Colaborador/colaborador");
            request.post(colaborador);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The fourth Respuesta argument here is the literal "Colaborador", where the list and
            // report methods pass ESTADO.OK.VALUE().
            Colaborador guardado = request.readEntity(Colaborador.class);
            return new Respuesta(true, "", "", "Colaborador", guardado);
        } catch (Exception ex) {
            Logger.getLogger(ColaboradorService.class.getName()).log(Level.SEVERE, "Error guardando el colaborador", ex);
            return new Respuesta(false, "Error guardando el colaborador.", "saveColaborador " + ex.getMessage());
        }
    }

    /**
     * What each collaborator of the company earned on its lines of the documents issued between
     * the two dates (yyyy-MM-dd, both included).
     */
    public Respuesta getReporteColaboradores(Integer idEmpresa, String fechaIni, String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmpresa", idEmpresa);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);
            // The three values fill the path in template order, so idEmpresa comes first and the
            // end date last, whatever order they were put into the map.
            Request request = new Request("Colaborador/reporteColaboradores", "/{idEmpresa}/{fechaIni}/{fechaFin}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            List<ReporteColaboradorDto> reporte = request.readEntity(new GenericType<List<ReporteColaboradorDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            // The third argument puts the method name in front of the exception message, which is
            // how a failure can be traced back to this call.
            Logger.getLogger(ColaboradorService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de colaboradores", ex);
            return new Respuesta(false, "Error obteniendo el reporte de colaboradores.", "getReporteColaboradores " + ex.getMessage());
        }
    }
}
