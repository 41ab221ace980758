package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.stage.Stage;

/**
 * Crea o modifica un cliente desde la lista de clientes (ReceptorView). El formulario, la búsqueda
 * en Hacienda y las validaciones son los de ClienteViewController; lo propio de esta pantalla es
 * que al guardar el cliente se registra con ReceptorService y la ventana se cierra.
 */
public class MantReceptorViewController extends ClienteViewController {

    /**
     * The same button as ClienteViewController's btnGuardar (FXMLLoader injects both fields).
     */
    @FXML
    private JFXButton btnGuardar;

    /**
     * The client given to setReceptor, or the registered one the lookup found; what the form does
     * not show (phone, state) is kept from it.
     */
    private ReceptorDto receptorOriginal = new ReceptorDto();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);
        // ClienteViewController's handler validates the form and fills receptorDto only when it
        // is valid (with its name); the save follows it.
        EventHandler<ActionEvent> validarYLlenar = btnGuardar.getOnAction();
        btnGuardar.setOnAction(event -> {
            receptorDto = new ReceptorDto();
            validarYLlenar.handle(event);
            if (receptorDto.getNombre() != null) {
                guardar();
            }
        });
    }

    @Override
    public void setReceptor(ReceptorDto rec) {
        super.setReceptor(rec);
        receptorOriginal = rec;
    }

    private void guardar() {
        ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        if (receptorDto.getId() != 0 && !receptorDto.getId().equals(receptorOriginal.getId())) {
            // The lookup took a registered client's id: what the form doesn't show is kept from it.
            Respuesta registrado = receptorService.getReceptorIdentificacion(idEmisor, receptorDto.getNumeroIdentificacion());
            if (registrado.getEstado()) {
                receptorOriginal = (ReceptorDto) registrado.getResultado(ESTADO.OK.VALUE());
            }
        }
        if (receptorDto.getId().equals(receptorOriginal.getId())) {
            receptorDto.setTelefono(receptorOriginal.getTelefono());
            receptorDto.setEstado(receptorOriginal.getEstado());
            // Without a new lookup the form has no type nor activity: the client keeps its own.
            if (receptorDto.getTipoIdentificacion() == null) {
                receptorDto.setTipoIdentificacion(receptorOriginal.getTipoIdentificacion());
            }
            if (receptorDto.getCodigoActividad() == null) {
                receptorDto.setCodigoActividad(receptorOriginal.getCodigoActividad());
            }
        }
        Respuesta respuesta = receptorService.saveReceptor(receptorDto);
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Cliente guardado correctamente.");
            ((Stage) btnGuardar.getScene().getWindow()).hide();
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, respuesta.getMensaje());
        }
    }
}
