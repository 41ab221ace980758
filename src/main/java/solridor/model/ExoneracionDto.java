package solridor.model;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An exemption as the Hacienda lookup (/fe/ex) returns it; fechaEmision is ISO text such as
 * "2024-03-01T00:00:00".
 */
public class ExoneracionDto {

    private String nombreInstitucion;
    private String fechaEmision;
    private Integer porcentajeExoneracion;
    private TipoExoneracionDto tipoDocumento;

    public String getNombreInstitucion() {
        return nombreInstitucion;
    }

    public void setNombreInstitucion(String nombreInstitucion) {
        this.nombreInstitucion = nombreInstitucion;
    }

    public String getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(String fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    /**
     * fechaEmision read as a date and time; not part of the JSON.
     */
    @XmlTransient
    public LocalDateTime getFechaEmisionFormat() {
        return LocalDateTime.parse(fechaEmision);
    }

    public Integer getPorcentajeExoneracion() {
        return porcentajeExoneracion;
    }

    public void setPorcentajeExoneracion(Integer porcentajeExoneracion) {
        this.porcentajeExoneracion = porcentajeExoneracion;
    }

    public TipoExoneracionDto getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(TipoExoneracionDto tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }
}
