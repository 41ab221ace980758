/*
 * Holds application-wide session state in static fields so that any controller can reach it
 * without passing references around. This state includes the company, branch and user identifiers,
 * the logged-in user, system parameters, the current cash register, and the shared JavaFX nodes
 * for the main panel, menus and notifications. Most fields start null and are filled by assignment
 * elsewhere. limpiarChecks relies on vBoxActividades having been set.
 */
package solridor.model;

import solridor.customcontrol.ActividadCCController;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class GlobalApp {
	public static Integer idEmpresa;
	public static Double appVersion = 4.5;
	public static Integer idSucursal;
	public static Integer idUsuario;
	public static UsuarioDto usuarioLogueado;
	public static Boolean usuarioAdmin;
	public static Boolean isCertificadoSeguridadVigente = true;
	public static Integer idEmisor;
	public static String printerDefault;
	public static ParametrosGeneralesDto parametrosSistema;	
	public static AnchorPane panelPrincipalGlobal;
	public static EmpresaDto empresa;
	public static CajaDto cajaActual;
	public static String fechaExpiracionCert;
	/**
	 * Set once, when the class loads, to that moment plus two days.
	 */
	public static LocalDateTime sessionExpirationTime = LocalDateTime.now().plus(2, ChronoUnit.DAYS);
	public static Boolean alDia = true;
	public static Label txtPruebaLabel;
	
	public static VBox vBoxNotificaciones;
	public static VBox vBoxUsu;
	public static VBox vBoxActividades;
	public static StackPane stackMenuGlobal;
	public static Label lblRutaGlobal;
	/**
	 * Starts as an empty list rather than null, so it can be iterated before any menus are
	 * assigned.
	 */
	public static List<UsuarioMenuDto> menusUsuarioGlobal = new ArrayList<UsuarioMenuDto>() ;
	
	/**
	 * Unchecks every activity except seleccionada, leaving one selection. vBoxActividades must be set,
	 * and every child must be an ActividadCCController or the cast fails.
	 */
	public static void limpiarChecks(ActividadCCController seleccionada) {
		for (Node node : vBoxActividades.getChildren()) {
			ActividadCCController cont = (ActividadCCController) node;
			// Compares with equals, which is identity unless ActividadCCController overrides it.
			if(!seleccionada.equals(cont)) {
				cont.setCheckPrincipal(false);
			}
			
		}
	}
	
}
