/*
 * Stand-in data: what the backend stand-in holds in memory, seeded from stubs/datos.json.
 */
package stubs;

import solridor.model.ActividadDto;
import solridor.model.CajaDto;
import solridor.model.CantonDto;
import solridor.model.CicloFacturacionDto;
import solridor.model.CierreCajaDto;
import solridor.model.CierreMesDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.Colaborador;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.CondicionVentaDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.MovimientoCajaDto;
import solridor.model.InstitucionExoneracionDto;
import solridor.model.MonedaDto;
import solridor.model.MovimientoInventarioDto;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.ProductoServicioDto;
import solridor.model.IdentificacionDto;
import solridor.model.MovimientoCreditoDto;
import solridor.model.ProvinciaDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TipoExoneracionDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoCodigoPsDto;
import solridor.model.TipoImpuestoDto;
import solridor.model.UnidadMedidaDto;
import solridor.model.UsuarioMenuDto;
import solridor.model.UsuarioDto;
import solridor.model.VBarrioDto;
import solridor.model.VDistritoDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Datos {
    public ParametrosGeneralesDto parametros;
    public List<EmpresaDto> empresas = new ArrayList<>();
    public List<UsuarioDto> usuarios = new ArrayList<>();
    public List<EmisorDto> emisores = new ArrayList<>();
    public List<SucursalDto> sucursales = new ArrayList<>();
    public List<SucursalEmisorDto> sucursalesEmisor = new ArrayList<>();
    public List<CajaDto> cajas = new ArrayList<>();
    public List<CierreCajaDto> cierresCaja = new ArrayList<>();
    public List<MovimientoCajaDto> movimientosCaja = new ArrayList<>();
    public List<CierreMesDto> cierresMes = new ArrayList<>();
    public List<UsuarioMenuDto> menusUsuario = new ArrayList<>();
    /** Billing status of each company, by its id. */
    public Map<String, EmpresaFacturacion> estadosFacturacion = new HashMap<>();
    /** Each emitter's plan: its description, monthly total and the start of its first cycle. */
    public List<CicloFacturacionDto> planes = new ArrayList<>();
    public List<ComprobanteElectronicoDto> comprobantes = new ArrayList<>();
    /** Suppliers' documents received by the emitters, with their answer. */
    public List<ComprobanteRecepcionDto> recepciones = new ArrayList<>();
    public List<ComprobanteProformaDto> proformas = new ArrayList<>();
    /** Invoicing catalogues (Hacienda's codes). */
    public List<CondicionVentaDto> condicionesVenta = new ArrayList<>();
    public List<MonedaDto> monedas = new ArrayList<>();
    public List<CodigoDescuentoDto> tiposDescuento = new ArrayList<>();
    public List<TipoExoneracionDto> tiposExoneracion = new ArrayList<>();
    public List<InstitucionExoneracionDto> institucionesExoneracion = new ArrayList<>();
    /** Products and services; existencia is the base that movements and sales change (RutasProductos). */
    public List<ProductoServicioDto> productosServicios = new ArrayList<>();
    public List<MovimientoInventarioDto> movimientosInventario = new ArrayList<>();
    public List<UnidadMedidaDto> unidadesMedida = new ArrayList<>();
    public List<TipoCodigoPsDto> tiposCodigoPs = new ArrayList<>();
    public List<TipoImpuestoDto> tiposImpuesto = new ArrayList<>();
    public List<TarifaImpuestoDto> tarifasImpuesto = new ArrayList<>();
    /** Hacienda's catalogue of economic activities. */
    public List<ActividadDto> actividades = new ArrayList<>();
    /** Each emitter's uploaded .p12, by the emitter's id. */
    public Map<String, byte[]> certificados = new HashMap<>();
    /** The emitters' clients (RutasClientes). */
    public List<ReceptorDto> receptores = new ArrayList<>();
    public List<IdentificacionDto> tiposIdentificacion = new ArrayList<>();
    public List<ProvinciaDto> provincias = new ArrayList<>();
    public List<CantonDto> cantones = new ArrayList<>();
    public List<VDistritoDto> distritos = new ArrayList<>();
    public List<VBarrioDto> barrios = new ArrayList<>();
    /** Sales on credit (recorded from the documents sent on credit), payments and returns. */
    public List<MovimientoCreditoDto> movimientosCredito = new ArrayList<>();
    /** Ids of the documents on credit whose sales are already in movimientosCredito. */
    public List<Integer> comprobantesCredito = new ArrayList<>();
    /** The companies' collaborators (RutasColaboradores). */
    public List<Colaborador> colaboradores = new ArrayList<>();

    public EmpresaDto empresa(Integer id) {
        return empresas.stream().filter(e -> e.getId().equals(id)).findFirst().orElse(null);
    }

    public EmisorDto emisor(Integer id) {
        return emisores.stream().filter(e -> e.getId().equals(id)).findFirst().orElse(null);
    }

    public SucursalDto sucursal(Integer id) {
        return sucursales.stream().filter(s -> s.getId().equals(id)).findFirst().orElse(null);
    }

    /** The next id for a list whose items are numbered from 1. */
    public static int siguienteId(List<?> lista) {
        return lista.size() + 1;
    }
}
