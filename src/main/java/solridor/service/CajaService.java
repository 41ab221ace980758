/*
 * Wraps the server endpoints for cajas, their movements, and their day and month closings. Each
 * method sends one GET or POST through Request. An error status becomes a failed Respuesta (a
 * fixed connection message for 404, otherwise the body text); a success decodes the typed body
 * into a successful Respuesta with ESTADO.OK.VALUE(). Exceptions inside are logged at SEVERE and
 * returned as a failed Respuesta naming the method. Per the method comments, a caja is opened with
 * abrirCaja, takes movements through saveMovimiento, is previewed with getCierreCaja and is closed
 * with cerrarCaja. A month is previewed with getTotalesMes and stored with cerrarMes; no state is
 * kept between calls.
 */
package solridor.service;

import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
import solridor.model.CierreMesDto;
import solridor.model.MovimientoCajaDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class CajaService {

    /**
     * Decodes one CajaDto from the body of a successful GET. Which caja counts as the latest is
     * chosen by the server, not here.
     */
    public Respuesta getUltimaCaja(Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            // The key idSucursal fills the {idSucursal} placeholder. A null id goes into the map
            // as it is, with no check here.
            Request request = new Request("Caja/ultimaCaja", "/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                // A 404 becomes a fixed connection message. Any other error status returns the
                // server's body text as the message, and no entity is decoded.
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Decoded only after the error check. A body that does not map to CajaDto throws and
            // lands in the catch below.
            CajaDto caja = request.readEntity(CajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), caja);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo la última caja", ex);
            return new Respuesta(false, "Error obteniendo la última caja.", "getUltimaCaja " + ex.getMessage());
        }
    }

    /**
     * The cajas of a branch, opened and closed, oldest first.
     */
    public Respuesta getCajas(Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            // Same path shape as getUltimaCaja but a list resource, so the branch id is the only
            // value sent.
            Request request = new Request("Caja/cajas", "/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // GenericType keeps List<CajaDto> at runtime, so each array element decodes as a
            // CajaDto. Any order comes from the server, because nothing here sorts.
            List<CajaDto> resultado = request.readEntity(new GenericType<List<CajaDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo las cajas", ex);
            return new Respuesta(false, "Error obteniendo las cajas.", "getCajas " + ex.getMessage());
        }
    }

    /**
     * Opens a caja for the branch and user in caja; the server refuses it while the branch has
     * one open. Answers the caja opened (id, estado "A", fechaApertura).
     */
    public Respuesta abrirCaja(CajaDto caja) {
        try {
            Request request = new Request("Caja/abrir");
            // The whole CajaDto goes as the POST body. On success, the opened caja is read from
            // the response into a separate object.
            request.post(caja);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            CajaDto resultado = request.readEntity(CajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error abriendo la caja", ex);
            return new Respuesta(false, "Error abriendo la caja.", "abrirCaja " + ex.getMessage());
        }
    }

    /**
     * The totals of an open caja as the server computes them from the documents sent with it and
     * its movements; nothing is stored.
     */
    public Respuesta getCierreCaja(Integer idCaja) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idCaja", idCaja);
            // Sent as a GET with only the caja id in the path.
            Request request = new Request("Caja/cierre", "/{idCaja}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The preview arrives as a CierreCajaDto, the same type cerrarCaja takes and returns.
            CierreCajaDto resultado = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo los totales de la caja", ex);
            return new Respuesta(false, "Error obteniendo los totales de la caja.", "getCierreCaja " + ex.getMessage());
        }
    }

    /**
     * Closes the caja of cierre with the cash counted in it; the server computes the totals again,
     * stores the closing with its difference and answers it.
     */
    public Respuesta cerrarCaja(CierreCajaDto cierre) {
        try {
            Request request = new Request("Caja/cerrar");
            // The counted cash travels inside the CierreCajaDto body, and the stored closing comes
            // back decoded from the response.
            request.post(cierre);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            CierreCajaDto resultado = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error cerrando la caja", ex);
            return new Respuesta(false, "Error cerrando la caja.", "cerrarCaja " + ex.getMessage());
        }
    }

    /**
     * The movements of a caja of one type ("E", "R" or "I").
     */
    public Respuesta getMovimientos(Integer idCaja, String tipo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idCaja", idCaja);
            parametros.put("tipo", tipo);
            // Two placeholders, filled from idCaja and tipo in that order. tipo is sent as given,
            // so a value outside the three letters in the method comment is not caught here.
            Request request = new Request("Caja/movimientos", "/{idCaja}/{tipo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // An empty JSON array decodes to an empty list, which is still a success.
            List<MovimientoCajaDto> resultado = request.readEntity(new GenericType<List<MovimientoCajaDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos de la caja", ex);
            return new Respuesta(false, "Error obteniendo los movimientos de la caja.", "getMovimientos " + ex.getMessage());
        }
    }

    /**
     * Adds a movement to its open caja; answers it with its id and date.
     */
    public Respuesta saveMovimiento(MovimientoCajaDto movimiento) {
        try {
            Request request = new Request("Caja/movimiento");
            // The movement travels as the POST body. Which caja it joins comes from the object
            // itself, since no id is put in the path.
            request.post(movimiento);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The saved movement is read into a new object carrying the id and date set by the
            // server.
            MovimientoCajaDto resultado = request.readEntity(MovimientoCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de caja", ex);
            return new Respuesta(false, "Error guardando el movimiento de caja.", "saveMovimiento " + ex.getMessage());
        }
    }

    /**
     * The month closings of a branch.
     */
    public Respuesta getCierresMes(Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            // Keyed by branch only, with no year or month to narrow the request.
            Request request = new Request("Caja/cierresMes", "/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // GenericType keeps the CierreMesDto element type through decoding.
            List<CierreMesDto> resultado = request.readEntity(new GenericType<List<CierreMesDto>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo los cierres de mes", ex);
            return new Respuesta(false, "Error obteniendo los cierres de mes.", "getCierresMes " + ex.getMessage());
        }
    }

    /**
     * The totals of the cajas of a branch closed in a month, as a closing of that month would
     * hold them; nothing is stored.
     */
    public Respuesta getTotalesMes(Integer idSucursal, Integer anio, Integer mes) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("anio", anio);
            parametros.put("mes", mes);
            // Three placeholders are filled from idSucursal, anio and mes. Values go as given, so,
            // for example, mes 13 or a null anio is not stopped here.
            Request request = new Request("Caja/totalesMes", "/{idSucursal}/{anio}/{mes}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The preview uses CierreMesDto, the type cerrarMes posts and returns, so the preview
            // and the stored closing carry the same fields.
            CierreMesDto resultado = request.readEntity(CierreMesDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error obteniendo los totales del mes", ex);
            return new Respuesta(false, "Error obteniendo los totales del mes.", "getTotalesMes " + ex.getMessage());
        }
    }

    /**
     * Closes the month (idSucursal, anio, mes) of cierre; the server adds up the cajas closed in it
     * and answers the closing stored.
     */
    public Respuesta cerrarMes(CierreMesDto cierre) {
        try {
            Request request = new Request("Caja/cerrarMes");
            // Branch, year and month travel inside the body rather than the path, unlike in
            // getTotalesMes.
            request.post(cierre);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The stored closing is decoded from the response into a new object.
            CierreMesDto resultado = request.readEntity(CierreMesDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), resultado);
        } catch (Exception ex) {
            // Logged at SEVERE. The failed Respuesta's third argument joins the method name and
            // the exception message, for example "cerrarMes Read timed out".
            Logger.getLogger(CajaService.class.getName()).log(Level.SEVERE, "Error cerrando el mes", ex);
            return new Respuesta(false, "Error cerrando el mes.", "cerrarMes " + ex.getMessage());
        }
    }
}
