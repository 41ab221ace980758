/*
 * Table row view of a ReceptorDto. The constructor copies the id, name, identification, email,
 * phone and status into JavaFX string properties and keeps the DTO in receptor. The phone is
 * turned into text and the status code into a word. The properties are filled once and are not
 * refreshed if the DTO changes later.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class ReceptorTv {
	
	private Integer idReceptor;
	public SimpleStringProperty nombre;
	public SimpleStringProperty identificacion;
	public SimpleStringProperty correo;
	public SimpleStringProperty telefono;
	public SimpleStringProperty estado;
	public ReceptorDto receptor;
	
	
	
	public ReceptorTv() {
		this.nombre = new SimpleStringProperty();
		this.identificacion = new SimpleStringProperty();
		this.correo = new SimpleStringProperty();
		this.telefono = new SimpleStringProperty();
		this.estado = new SimpleStringProperty();
	}
	
	/**
	 * rec must not be null, and neither may rec.getEstado().
	 */
	public ReceptorTv(ReceptorDto rec) {
		this.receptor = rec;
		this.nombre = new SimpleStringProperty();
		this.identificacion = new SimpleStringProperty();
		this.correo = new SimpleStringProperty();
		this.telefono = new SimpleStringProperty();
		this.estado = new SimpleStringProperty();		
		
		this.idReceptor = rec.getId();
		this.nombre.set(rec.getNombre());
		this.identificacion.set(rec.getNumeroIdentificacion());
		this.correo.set(rec.getCorreo());
		// Any exception while reading or converting the phone, such as a null telefono, leaves the
		// property null instead of failing the row.
		try {
			this.telefono.set(rec.getTelefono().toString());
		}catch(Exception ex) {
			this.telefono.set(null);
		}
		// A or I, in either case, give Activo or Inactivo. Any other code leaves an empty string,
		// and a null status throws at the first comparison.
		String estado = "";
		if(rec.getEstado().equalsIgnoreCase("A")) {
			estado = "Activo";
		}else if(rec.getEstado().equalsIgnoreCase("I")) {
			estado = "Inactivo";
		}
		this.estado.set(estado);
	}
	
	
	

	public Integer getIdReceptor() {
		return idReceptor;
	}

	public void setIdReceptor(Integer idReceptor) {
		this.idReceptor = idReceptor;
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
	 * Replaces the property object, so bindings to the previous one keep the old value; the other
	 * property setters here behave the same way.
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

	public SimpleStringProperty getCorreo() {
		return correo;
	}

	public void setCorreo(SimpleStringProperty correo) {
		this.correo = correo;
	}

	public SimpleStringProperty getTelefono() {
		return telefono;
	}

	public void setTelefono(SimpleStringProperty telefono) {
		this.telefono = telefono;
	}

	public SimpleStringProperty getEstado() {
		return estado;
	}

	public void setEstado(SimpleStringProperty estado) {
		this.estado = estado;
	}

}
