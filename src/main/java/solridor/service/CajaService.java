package solridor.service;

import solridor.model.CajaDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CajaService {

    public Respuesta getUltimaCaja(Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            Request request = new Request("Caja/ultimaCaja", "/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            CajaDto caja = request.readEntity(CajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), caja);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo la última caja", ex);
            return new Respuesta(false, "Error obteniendo la última caja.", "getUltimaCaja " + ex.getMessage());
        }
    }
}
