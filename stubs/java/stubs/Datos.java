/*
 * Stand-in data: what the backend stand-in holds in memory, seeded from stubs/datos.json.
 */
package stubs;

import solridor.model.CajaDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;

import java.util.ArrayList;
import java.util.List;

public class Datos {
    public ParametrosGeneralesDto parametros;
    public List<EmpresaDto> empresas = new ArrayList<>();
    public List<UsuarioDto> usuarios = new ArrayList<>();
    public List<EmisorDto> emisores = new ArrayList<>();
    public List<SucursalDto> sucursales = new ArrayList<>();
    public List<SucursalEmisorDto> sucursalesEmisor = new ArrayList<>();
    public List<CajaDto> cajas = new ArrayList<>();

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
