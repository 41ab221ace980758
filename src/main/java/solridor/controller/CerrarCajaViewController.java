package solridor.controller;

import solridor.model.CajaDto;

/**
 * Closes the open cash register. Not yet working: only the members its opener calls.
 */
public class CerrarCajaViewController {

    public void setCierreCajaDto(CajaDto cierreCajaDto, CajaDto cajaDto) {
    }
}
