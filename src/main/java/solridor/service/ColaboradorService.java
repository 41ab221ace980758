package solridor.service;

import solridor.model.Colaborador;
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
}
