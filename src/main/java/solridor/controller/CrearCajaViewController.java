package solridor.controller;

import solridor.model.CajaDto;

/**
 * Opens a cash register. Not yet working: only the members its opener calls.
 */
public class CrearCajaViewController {

    public void setUltimaCaja(CajaDto ultimaCaja) {
    }
}
