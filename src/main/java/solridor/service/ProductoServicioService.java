/*
 * Looks up, searches, saves and removes products and services through the server. Single lookups
 * go by id, by issuer and code, or by issuer, branch and code, and each decodes one
 * ProductoServicioDto. The two searches decode lists of the lighter ProductoServicioLte rows, and
 * save and delete read no reply body and report only success. Every method builds a Request, runs
 * it, tests isError before decoding, and turns error statuses and exceptions into a failed
 * Respuesta.
 */
package solridor.service;

import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ProductoServicioService {

    public Respuesta getProductoServicioId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            // The id alone fills the path; the reply is decoded as one ProductoServicioDto and
            // returned under the "ProductoServicio" name.
            Request request = new Request("ProductoServicio/productoServicioId", "/{id}", parametros);
            request.get();
            // An error status is handled before any decoding: a 404 becomes the fixed connection
            // message, and any other status passes the server's body text on.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ProductoServicioDto productoServicio = request.readEntity(ProductoServicioDto.class);
            return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error obteniendo el producto/servicio", ex);
            return new Respuesta(false, "Error obteniendo el producto/servicio.", "getProductoServicioId " + ex.getMessage());
        }
    }

    public Respuesta getProductoServicioCodigo(Integer idEmisor, String codigo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("codigo", codigo);
            // The issuer comes before the code in the path, so the same code can be looked up
            // under different issuers.
            Request request = new Request("ProductoServicio/productoServicioCodigo", "/{idEmisor}/{codigo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ProductoServicioDto productoServicio = request.readEntity(ProductoServicioDto.class);
            return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error obteniendo el producto/servicio por código", ex);
            return new Respuesta(false, "Error obteniendo el producto/servicio por código.", "getProductoServicioCodigo " + ex.getMessage());
        }
    }

    public Respuesta getProductoServicioCodigoSucursal(Integer idEmisor, Integer idSucursal, String codigo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idSucursal", idSucursal);
            parametros.put("codigo", codigo);
            // The branch goes between issuer and code, and the three values fill the template in
            // that order.
            Request request = new Request("ProductoServicio/productoServicioCodigoSucursal", "/{idEmisor}/{idSucursal}/{codigo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            ProductoServicioDto productoServicio = request.readEntity(ProductoServicioDto.class);
            return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error obteniendo el producto/servicio de la sucursal por código", ex);
            return new Respuesta(false, "Error obteniendo el producto/servicio de la sucursal por código.", "getProductoServicioCodigoSucursal " + ex.getMessage());
        }
    }

    /**
     * tipo "P", "S" or "A" (both). The description travels last, so an empty one leaves a trailing
     * "/" that the server reads as no filter.
     */
    public Respuesta getProductoServicioNombre(Integer idEmisor, String descripcion, String tipo, boolean activos) {
        // activos is a primitive boolean, so it always has a value for its path segment, unlike
        // the Integer and String parameters.
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("descripcion", descripcion);
            parametros.put("tipo", tipo);
            parametros.put("activos", activos);
            // The four segments are filled in the order idEmisor, tipo, activos, descripcion; for
            // example, issuer 3, tipo "S" and descripcion "cable" put 3, S, the activos flag and
            // cable into successive segments.
            Request request = new Request("ProductoServicio/productosServiciosNombre", "/{idEmisor}/{tipo}/{activos}/{descripcion}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Searches return ProductoServicioLte rows, not full objects; the full
            // ProductoServicioDto comes from the single lookups above.
            List<ProductoServicioLte> productosServicios = request.readEntity(new GenericType<List<ProductoServicioLte>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), productosServicios);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error obteniendo los productos/servicios", ex);
            // Exceptions, including a body that cannot be decoded into the list, are logged at
            // SEVERE and returned as a failed Respuesta that carries the method name and the
            // exception message.
            return new Respuesta(false, "Error obteniendo los productos/servicios.", "getProductoServicioNombre " + ex.getMessage());
        }
    }

    /**
     * Same as getProductoServicioNombre, limited to one branch.
     */
    public Respuesta getProductoServicioSucursal(Integer idEmisor, String descripcion, Integer idSucursal, String tipo, boolean activos) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            // The map is a HashMap with no order of its own, so each value reaches its segment by
            // key name, not by insertion order.
            parametros.put("idEmisor", idEmisor);
            parametros.put("descripcion", descripcion);
            parametros.put("idSucursal", idSucursal);
            parametros.put("tipo", tipo);
            parametros.put("activos", activos);
            // The branch goes in after the issuer, and the description stays the last segment, as
            // in getProductoServicioNombre.
            Request request = new Request("ProductoServicio/productosServiciosSucursal", "/{idEmisor}/{idSucursal}/{tipo}/{activos}/{descripcion}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Decoded the same way as the issuer-wide search.
            List<ProductoServicioLte> productosServicios = request.readEntity(new GenericType<List<ProductoServicioLte>>() {});
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), productosServicios);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error obteniendo los productos/servicios de la sucursal", ex);
            return new Respuesta(false, "Error obteniendo los productos/servicios de la sucursal.", "getProductoServicioSucursal " + ex.getMessage());
        }
    }

    public Respuesta saveProductoServicio(ProductoServicioDto productoServicio) {
        try {
            Request request = new Request("ProductoServicio/productoServicio");
            // The product travels whole in the POST body, so no path values are needed.
            request.post(productoServicio);
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // The reply body is not read and the Respuesta carries an empty string, so a caller
            // that wants the stored product has to look it up again, for example with
            // getProductoServicioCodigo.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error guardando el producto/servicio", ex);
            return new Respuesta(false, "Error guardando el producto/servicio.", "saveProductoServicio " + ex.getMessage());
        }
    }

    /**
     * Request offers only GET and POST, so the removal is a GET on its own route.
     */
    public Respuesta deleteProductoServicio(Integer id) {
        // Because the removal runs as a GET, a repeated call reaches the same route again, and
        // what happens to an id that is already removed is decided by the server.
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            // The id goes into the path of the removal route; nothing is sent in a body.
            Request request = new Request("ProductoServicio/eliminarProductoServicio", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : request.readEntity(String.class), "");
            }
            // Success means only that isError was false; no body is read to confirm what the
            // server removed.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), "");
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error eliminando el producto/servicio", ex);
            return new Respuesta(false, "Error eliminando el producto/servicio.", "deleteProductoServicio " + ex.getMessage());
        }
    }
}
