/*
 * Carries only a resolution id. For example, new ResolucionHaciendaDto(5) builds a reference by
 * id, while the empty constructor leaves id null.
 */
package solridor.model;

/**
 * The Hacienda resolution a document follows.
 */
public class ResolucionHaciendaDto {

    private Integer id;

    public ResolucionHaciendaDto() {
    }

    public ResolucionHaciendaDto(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
