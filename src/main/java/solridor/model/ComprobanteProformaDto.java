/*
 * Holds one proforma's values with plain accessor pairs and no computation, each field null until
 * set or unmarshalled; under FIELD access JAXB binds the private fields directly. It carries far
 * less than ComprobanteElectronicoDto: no clave, estado, payment or reference fields, and one
 * summary total under the same field name, totalComprobanteResumen.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import solridor.util.LocalDateTimeAdapter;

/**
 * A proforma: the client, its lines and total, for an emitter's branch.
 * Fields are the wire form (FIELD access), so the date adapters on them apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteProformaDto {

    private Integer id;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    private EmisorDto emisor;
    private SucursalDto sucursal;
    private ReceptorDto receptor;
    /**
     * The lines are DetalleComProformaDto, not the electronic document's line type, so a line list
     * cannot be passed between the two classes as it stands.
     */
    private List<DetalleComProformaDto> listaDetalleComprobantes;
    /**
     * Stored as given; the class does not add up the lines to produce it.
     */
    private BigDecimal totalComprobanteResumen;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public SucursalDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalDto sucursal) {
        this.sucursal = sucursal;
    }

    public ReceptorDto getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorDto receptor) {
        this.receptor = receptor;
    }

    public List<DetalleComProformaDto> getListaDetalleComprobantes() {
        return listaDetalleComprobantes;
    }

    public void setListaDetalleComprobantes(List<DetalleComProformaDto> listaDetalleComprobantes) {
        // Keeps the caller's list itself, so later changes to that list change this proforma.
        this.listaDetalleComprobantes = listaDetalleComprobantes;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    public void setTotalComprobanteResumen(BigDecimal totalComprobanteResumen) {
        this.totalComprobanteResumen = totalComprobanteResumen;
    }
}
