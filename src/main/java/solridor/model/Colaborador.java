/*
 * Holds a collaborator with plain accessors and no checks; porcentaje is stored as given, with no
 * range enforced.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * A collaborator of the company and the percentage it gets of an invoice line; estado "A" active,
 * "I" inactive.
 */
public class Colaborador {

    private Integer id;
    private BigDecimal porcentaje;
    private String nombre;
    /**
     * The setter accepts any string; only "A" and "I" are named by the class comment.
     */
    private String estado;
    /**
     * The owning company travels as a whole EmpresaDto, and its setter stores the reference it is
     * given.
     */
    private EmpresaDto empresa;

    public Colaborador() {
    }

    /**
     * Sets only id, porcentaje and nombre; estado and empresa stay null until their setters run.
     */
    public Colaborador(Integer id, BigDecimal porcentaje, String nombre) {
        this.id = id;
        this.porcentaje = porcentaje;
        this.nombre = nombre;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BigDecimal getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(BigDecimal porcentaje) {
        this.porcentaje = porcentaje;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }
}
