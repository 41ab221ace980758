/*
 * Holds one invoice line for display and editing. Quantities, prices, discount and tax amounts
 * live in JavaFX properties that table columns can bind, while exoneration data, net tax, taxable
 * base and the collaborator stay in plain fields. The full constructor seeds every amount from the
 * caller and derives the tax rate from the product's tariff percentage. The no-argument
 * constructor allocates every property but leaves iva, ivaDefecto, colaborador and the BigDecimal
 * fields null. Getters for the numeric properties unwrap them to Double, so callers get values
 * rather than observable objects.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class DetalleComprobanteTv {

	/**
	 * Created at declaration, as are unidadMedida and codigoProducto, so both constructors start
	 * with these properties; each constructor creates the other properties itself.
	 */
	public SimpleDoubleProperty cantidad = new SimpleDoubleProperty();
	public SimpleStringProperty unidadMedida = new SimpleStringProperty();
	public SimpleStringProperty detalle;
	public SimpleDoubleProperty precioUnitario;
	public SimpleDoubleProperty montoTotal;
	public SimpleDoubleProperty montoDescuento;
	public SimpleDoubleProperty subTotal;
	public SimpleDoubleProperty montoImpuesto;
	public SimpleDoubleProperty montoTotalLinea;
	public SimpleStringProperty codigoProducto = new SimpleStringProperty();
	public SimpleStringProperty detalleColaborador;
	/**
	 * Tax rate as a fraction rather than a percentage, so a tariff of 13 is stored as 0.13. setIva
	 * can change it later.
	 */
	public Double iva;
	/**
	 * Has no setter, so it keeps the rate derived from the product at construction even after iva
	 * is changed.
	 */
	public Double ivaDefecto;
	public String tipo;
	public String exento;
	public String codigoDescuento;
	public ProductoServicioDto productoServicioDto;
	private String tipoDocumentoExoneracion;
	private String numeroDocumentoExoneracion;
	private String institucionExoneracion;
	/**
	 * The adapter converts this date during JAXB XML binding, which has no built-in mapping for
	 * LocalDateTime.
	 */
	@XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
	private LocalDateTime fechaDocExoneracion;
	private BigDecimal montoImpuestoExoneracion;
	/**
	 * Starts equal to montoImpuesto in the full constructor, and changes only through its setter.
	 */
	private BigDecimal montoImpuestoNeto;
	private BigDecimal impuestoAsumidoEmisor;
	/**
	 * Starts equal to subTotal in the full constructor.
	 */
	private BigDecimal baseImponible;
	private Integer porcentajeCompraExoneracion;
	private Colaborador colaborador;
	
	public DetalleComprobanteTv() {
		this.detalle = new SimpleStringProperty();
		this.precioUnitario = new SimpleDoubleProperty();
		this.montoTotal = new SimpleDoubleProperty();
		this.montoDescuento = new SimpleDoubleProperty();
		this.subTotal = new SimpleDoubleProperty();
		this.montoImpuesto = new SimpleDoubleProperty();
		this.montoTotalLinea = new SimpleDoubleProperty();
		this.detalleColaborador = new SimpleStringProperty();
	}

	/**
	 * psDto and every numeric argument must be non-null: psDto.getTarifaImpuesto() is
	 * dereferenced, and each Double is unboxed by the property setters and by new
	 * BigDecimal(double).
	 */
	public DetalleComprobanteTv(Double cantidad, String unidadMedida, String detalle, Double precioUnitario, Double montoTotal, Double montoDescuento, Double subTotal, Double montoImpuesto, Double montoTotalLinea, String codigoProducto, ProductoServicioDto psDto) {
		this.detalle = new SimpleStringProperty();
		this.precioUnitario = new SimpleDoubleProperty();
		this.montoTotal = new SimpleDoubleProperty();
		this.montoDescuento = new SimpleDoubleProperty();
		this.subTotal = new SimpleDoubleProperty();
		this.montoImpuesto = new SimpleDoubleProperty();
		this.montoTotalLinea = new SimpleDoubleProperty();
		this.detalleColaborador = new SimpleStringProperty();
		this.cantidad.set(cantidad);
		this.unidadMedida.set(unidadMedida);
		this.detalle.set(detalle);
		this.precioUnitario.set(precioUnitario);
		this.montoTotal.set(montoTotal);
		this.montoDescuento.set(montoDescuento);
		this.subTotal.set(subTotal);
		this.montoImpuesto.set(montoImpuesto);
		this.montoTotalLinea.set(montoTotalLinea);
		this.codigoProducto.set(codigoProducto);
		// Turns the percentage tariff into a fraction, for example 13 / 100 = 0.13.
		this.iva = psDto.getTarifaImpuesto().doubleValue() / 100;
		this.ivaDefecto = iva;
		this.productoServicioDto = psDto;
		// The collaborator text starts as a dash; setDetalleColaborador replaces it.
		this.detalleColaborador.set("-");
		// The exoneration fields below start null and stay that way until their setters are
		// called.
		this.tipoDocumentoExoneracion = null;
		this.numeroDocumentoExoneracion = null;
		this.institucionExoneracion = null;
		this.fechaDocExoneracion = null;
		this.montoImpuestoExoneracion = null;
		// new BigDecimal(double) keeps the exact binary value of the double, so 0.1 arrives as
		// 0.1000000000000000055…; anything comparing or printing it may need to set a scale.
		this.montoImpuestoNeto = new BigDecimal(montoImpuesto);
		this.porcentajeCompraExoneracion = null;
		this.codigoDescuento = null;
		// Starts at zero rather than null, unlike the exoneration amounts.
		this.impuestoAsumidoEmisor = BigDecimal.ZERO;
		this.baseImponible = new BigDecimal(subTotal);
		// Built from null, null and an empty string, so getColaborador does not return null right
		// after this constructor.
		this.colaborador = new Colaborador(null, null, "");
	}

	public ProductoServicioDto getProductoServicioDto() {
		return productoServicioDto;
	}

	public void setProductoServicioDto(ProductoServicioDto productoServicioDto) {
		this.productoServicioDto = productoServicioDto;
	}

	public BigDecimal getBaseImponible() {
		return baseImponible;
	}

	public void setBaseImponible(BigDecimal baseImponible) {
		this.baseImponible = baseImponible;
	}
	
	/**
	 * getValue boxes the primitive value, so this returns 0.0 rather than null while cantidad is
	 * unset.
	 */
	public Double getCantidad() {
		return cantidad.getValue();
	}

	public void setCantidad(Double cantidad) {
		this.cantidad.set(cantidad);
	}

	/**
	 * Null after the no-argument constructor, because only the full constructor sets iva.
	 */
	public Double getIva() {
		return iva;
	}
	
	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getExento() {
		return exento;
	}

	public void setExento(String exento) {
		this.exento = exento;
	}

	/**
	 * Changes only the rate; montoImpuesto, montoTotalLinea and the other amounts are not
	 * recomputed here.
	 */
	public void setIva(Double iva) {
		this.iva = iva;
	}
	
	public SimpleStringProperty getUnidadMedida() {
		return unidadMedida;
	}
	
	/**
	 * Swaps the whole property object, so cells bound to the previous one stop following this
	 * line; setDetalle behaves the same way.
	 */
	public void setUnidadMedida(SimpleStringProperty unidadMedida) {
		this.unidadMedida = unidadMedida;
	}

	public SimpleStringProperty getDetalle() {
		return detalle;
	}

	public void setDetalle(SimpleStringProperty detalle) {
		this.detalle = detalle;
	}

	public Double getPrecioUnitario() {
		return precioUnitario.getValue();
	}

	/**
	 * Writes into the existing property, so bound cells update, but subTotal, montoImpuesto and
	 * the totals are not recomputed.
	 */
	public void setPrecioUnitario(Double precioUnitario) {
		this.precioUnitario.set(precioUnitario);
	}


	public Double getMontoTotal() {
		return montoTotal.getValue();
	}


	public void setMontoTotal(Double montoTotal) {
		this.montoTotal.set(montoTotal);
	}


	public Double getMontoDescuento() {
		return montoDescuento.getValue();
	}


	public void setMontoDescuento(Double montoDescuento) {
		this.montoDescuento.set(montoDescuento);
	}


	public Double getSubTotal() {
		return subTotal.getValue();
	}


	public void setSubTotal(Double subTotal) {
		this.subTotal.set(subTotal);
	}


	public Double getMontoImpuesto() {
		return montoImpuesto.getValue();
	}


	public void setMontoImpuesto(Double montoImpuesto) {
		this.montoImpuesto.set(montoImpuesto);
	}


	public Double getMontoTotalLinea() {
		return montoTotalLinea.getValue();
	}


	public void setMontoTotalLinea(Double montoTotalLinea) {
		this.montoTotalLinea.set(montoTotalLinea);
	}


	public String getCodigoProducto() {
		return codigoProducto.getValue();
	}


	public void setCodigoProducto(String codigoProducto) {
		this.codigoProducto.set(codigoProducto);
	}
	
	
	public String getTipoDocumentoExoneracion() {
		return tipoDocumentoExoneracion;
	}

	public void setTipoDocumentoExoneracion(String tipoDocumentoExoneracion) {
		this.tipoDocumentoExoneracion = tipoDocumentoExoneracion;
	}

	public String getNumeroDocumentoExoneracion() {
		return numeroDocumentoExoneracion;
	}

	public void setNumeroDocumentoExoneracion(String numeroDocumentoExoneracion) {
		this.numeroDocumentoExoneracion = numeroDocumentoExoneracion;
	}

	public String getInstitucionExoneracion() {
		return institucionExoneracion;
	}

	public void setInstitucionExoneracion(String institucionExoneracion) {
		this.institucionExoneracion = institucionExoneracion;
	}

	public LocalDateTime getFechaDocExoneracion() {
		return fechaDocExoneracion;
	}

	public void setFechaDocExoneracion(LocalDateTime fechaDocExoneracion) {
		this.fechaDocExoneracion = fechaDocExoneracion;
	}

	public BigDecimal getMontoImpuestoExoneracion() {
		return montoImpuestoExoneracion;
	}

	public void setMontoImpuestoExoneracion(BigDecimal montoImpuestoExoneracion) {
		this.montoImpuestoExoneracion = montoImpuestoExoneracion;
	}

	public Integer getPorcentajeCompraExoneracion() {
		return porcentajeCompraExoneracion;
	}

	public void setPorcentajeCompraExoneracion(Integer porcentajeCompraExoneracion) {
		this.porcentajeCompraExoneracion = porcentajeCompraExoneracion;
	}

	public Double getIvaDefecto() {
		return ivaDefecto;
	}

	public BigDecimal getMontoImpuestoNeto() {
		return montoImpuestoNeto;
	}

	/**
	 * Kept separate from montoImpuesto, and neither is derived from the other after construction.
	 */
	public void setMontoImpuestoNeto(BigDecimal montoImpuestoNeto) {
		this.montoImpuestoNeto = montoImpuestoNeto;
	}

	public Colaborador getColaborador() {
		return colaborador;
	}

	public void setColaborador(Colaborador colaborador) {
		this.colaborador = colaborador;
	}

	public String getDetalleColaborador() {
		return detalleColaborador.get();
	}

	/**
	 * Writes into the existing property, unlike setColaborador, which only replaces the plain
	 * field; the two are not kept in step here.
	 */
	public void setDetalleColaborador(String detalleColaborador) {
		this.detalleColaborador.set(detalleColaborador);
	}

	public String getCodigoDescuento() {
		return codigoDescuento;
	}

	public void setCodigoDescuento(String codigoDescuento) {
		this.codigoDescuento = codigoDescuento;
	}

	public BigDecimal getImpuestoAsumidoEmisor() {
		return impuestoAsumidoEmisor;
	}

	public void setImpuestoAsumidoEmisor(BigDecimal impuestoAsumidoEmisor) {
		this.impuestoAsumidoEmisor = impuestoAsumidoEmisor;
	}

}
