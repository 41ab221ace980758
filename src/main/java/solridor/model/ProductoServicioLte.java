/*
 * Row model for a product or service in JavaFX tables. Each attribute is a property, and its
 * getters and setters read and write plain values inside that property, so bound cells refresh
 * when a setter is called. setTipo turns a one-letter type code into a display word. Nothing here
 * derives one amount from another; each is stored as given.
 */
package solridor.model;

import java.io.Serializable;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class ProductoServicioLte implements Serializable{

	private static final long serialVersionUID = 1L;
	public Integer id;
	public SimpleStringProperty tipo = new SimpleStringProperty();
	public SimpleStringProperty codigo = new SimpleStringProperty();
	public SimpleStringProperty unidadMedida = new SimpleStringProperty();
	public SimpleStringProperty descripcion = new SimpleStringProperty();
	public SimpleDoubleProperty montoImpuesto = new SimpleDoubleProperty();
	public SimpleDoubleProperty precioUnidad = new SimpleDoubleProperty();
	/**
	 * Created in the constructor rather than at declaration; either way every property is non-null
	 * after construction.
	 */
	public SimpleDoubleProperty existencia;
	public SimpleDoubleProperty precioConImp = new SimpleDoubleProperty();

	public ProductoServicioLte() {
		this.existencia = new SimpleDoubleProperty();
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTipo() {
		return this.tipo.get();
	}

	public void setTipo(String tipo) {
		// Only "S", in either case, becomes Servicio; every other code, including an empty one,
		// becomes Producto, and a null tipo throws NullPointerException.
		if (tipo.equalsIgnoreCase("S")) {
			this.tipo.set("Servicio");
		} else {
			this.tipo.set("Producto");
		}

	}

	public String getCodigo() {
		return this.codigo.get();
	}

	public void setCodigo(String codigo) {
		this.codigo.set(codigo);
	}

	public String getUnidadMedida() {
		return this.unidadMedida.get();
	}

	public void setUnidadMedida(String unidadMedida) {
		this.unidadMedida.set(unidadMedida);
	}

	public String getDescripcion() {
		return this.descripcion.get();
	}

	public void setDescripcion(String descripcion) {
		this.descripcion.set(descripcion);
	}

	public Double getMontoImpuesto() {
		// Returns 0.0 until a value is set, because a new SimpleDoubleProperty starts at zero.
		return this.montoImpuesto.doubleValue();
	}

	public void setMontoImpuesto(Double montoImpuesto) {
		this.montoImpuesto.set(montoImpuesto);
	}

	public Double getPrecioUnidad() {
		return this.precioUnidad.doubleValue();
	}

	public void setPrecioUnidad(Double precioUnidad) {
		this.precioUnidad.set(precioUnidad);
	}

	public Double getPrecioConImp() {
		return this.precioConImp.doubleValue();
	}

	/**
	 * Stored as given; it is not computed from precioUnidad and montoImpuesto.
	 */
	public void setPrecioConImp(Double precioConImp) {
		this.precioConImp.set(precioConImp);
	}

	public Double getExistencia() {
		return this.existencia.doubleValue();
	}

	public void setExistencia(Double existencia) {
		this.existencia.set(existencia);
	}

}
