/*
 * Wraps a ReceptorDto in JavaFX string properties so a client's name and identification can be
 * bound to view cells, while keeping the DTO itself for later use. The values are copied once, at
 * construction, and are not re-read from the DTO afterwards.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class ClienteTv {
	
	public SimpleStringProperty nombre;
	public SimpleStringProperty identificacion;
	private ReceptorDto receptor;
	
	public ClienteTv() {
		this.nombre = new SimpleStringProperty();
		this.identificacion = new SimpleStringProperty();
	}
	
	/**
	 * rec must not be null, since its getters are called right after it is stored.
	 */
	public ClienteTv(ReceptorDto rec) {
		this.receptor = rec;
		this.nombre = new SimpleStringProperty();
		this.identificacion = new SimpleStringProperty();
		this.nombre.set(rec.getNombre());
		this.identificacion.set(rec.getNumeroIdentificacion());
	}

	public SimpleStringProperty getNombre() {
		return nombre;
	}
	
	public ReceptorDto getReceptor() {
		return this.receptor;
	}
	public void setReceptor(ReceptorDto receptor) {
		this.receptor = receptor;
	}
	/**
	 * Replaces the property object itself, so anything bound to the previous property keeps
	 * following the old one.
	 */
	public void setNombre(SimpleStringProperty nombre) {
		this.nombre = nombre;
	}

	public SimpleStringProperty getIdentificacion() {
		return identificacion;
	}

	public void setIdentificacion(SimpleStringProperty identificacion) {
		this.identificacion = identificacion;
	}

}
