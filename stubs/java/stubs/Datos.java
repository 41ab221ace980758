/*
 * Stand-in data: what the backend stand-in holds in memory, seeded from stubs/datos.json.
 */
package stubs;

import solridor.model.CajaDto;
import solridor.model.CicloFacturacionDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioMenuDto;
import solridor.model.UsuarioDto;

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
    public List<UsuarioMenuDto> menusUsuario = new ArrayList<>();
    /** Billing status of each company, by its id. */
    public Map<String, EmpresaFacturacion> estadosFacturacion = new HashMap<>();
    /** Each emitter's plan: its description, monthly total and the start of its first cycle. */
    public List<CicloFacturacionDto> planes = new ArrayList<>();
    public List<ComprobanteElectronicoDto> comprobantes = new ArrayList<>();
    public List<ComprobanteProformaDto> proformas = new ArrayList<>();
    /** Documents received from suppliers (expenses). */
    public List<ComprobanteRecepcionDto> comprobantesRecepcion = new ArrayList<>();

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
