package solridor.model;

import java.util.List;

/**
 * Answer of a CABYS search by description: the matches are under cabys.
 */
public class CabysQueryDto {

    private List<CabysDto> cabys;

    public List<CabysDto> getCabys() {
        return cabys;
    }

    public void setCabys(List<CabysDto> cabys) {
        this.cabys = cabys;
    }
}
