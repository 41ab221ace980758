/*
 * Reads a company's billing status and saves a company through the server, wrapping each outcome
 * in a Respuesta. The status call fills an {idEmpresa} template and decodes one
 * EmpresaFacturacion. The save posts an EmpresaDto and decodes the EmpresaDto the server answers
 * with. Error statuses and exceptions both come back as a failed Respuesta.
 */
package solridor.service;

import solridor.model.EmpresaDto;
import solridor.model.EmpresaFacturacion;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmpresaService {

    public Respuesta getEmpresaStatus(Integer idEmpresa) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmpresa", idEmpresa);
            Request request = new Request("Empresa/estadoFacturacion", "/{idEmpresa}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            EmpresaFacturacion facturacion = request.readEntity(EmpresaFacturacion.class);
            // On success this method puts ESTADO.OK.VALUE() in the fourth position, while
            // saveEmpresa below puts the literal "Empresa" there.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), facturacion);
        } catch (Exception ex) {
            Logger.getLogger(EmpresaService.class.getName()).log(Level.SEVERE, "Error obteniendo el estado de facturación de la empresa", ex);
            return new Respuesta(false, "Error obteniendo el estado de facturación de la empresa.", "getEmpresaStatus " + ex.getMessage());
        }
    }

    public Respuesta saveEmpresa(EmpresaDto empresa) {
        try {
            Request request = new Request("Empresa/empresa");
            // Sends the company in the POST body; only the service path is given because no path
            // values are needed.
            request.post(empresa);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            EmpresaDto empresaDto = request.readEntity(EmpresaDto.class);
            return new Respuesta(true, "", "", "Empresa", empresaDto);
        } catch (Exception ex) {
            Logger.getLogger(EmpresaService.class.getName()).log(Level.SEVERE, "Error guardando la empresa", ex);
            return new Respuesta(false, "Error guardando la empresa.", "saveEmpresa " + ex.getMessage());
        }
    }
}
