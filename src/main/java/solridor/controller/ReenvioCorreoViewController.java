/*
 * Dialog that emails a document to the address typed in txtDestino. The caller sets funcion, and
 * idComprobante or resumenContableDto according to it, before the user presses Enviar.
 * onBtnReenviar picks one of four background tasks by funcion: comprobante, summary report,
 * expense report or proforma. Each task calls its service off the UI path and stores the outcome
 * in the shared correcto field. preExecute clears the message, disables Enviar and shows the
 * loading image, and postExecute reads correcto to show the success or error text and re-enable
 * the button.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.ResumenContableDto;
import solridor.service.ComprobanteService;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ReenvioCorreoViewController implements Initializable {

    @FXML
    private TextField txtDestino;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private JFXButton btnEnviar;

    @FXML
    Text txtRespuesta;
    @FXML
    ImageView imgLoading;

    public boolean modifico = false;

    /**
     * Compared case-insensitively with ESTADO values in onBtnReenviar; it has to be set through
     * setFuncion before Enviar is pressed.
     */
    private String funcion = null;

    /**
     * Used by the comprobante and proforma sends as the id of the document to mail.
     */
    public Integer idComprobante;

    /**
     * Used by the two report sends; its destination address is overwritten with txtDestino before
     * sending.
     */
    private ResumenContableDto resumenContableDto = null;

    //FACTURA ELECTRONICA ENVIO DE CORREO COMPROBANTE
    Boolean correcto = false;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        // Hiding the stage closes the dialog without starting any send.
        Stage stage = (Stage) this.btnCancelar.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnReenviar(ActionEvent event) {
        // A funcion matching none of the four ESTADO values makes the button do nothing.
        if (this.funcion.equalsIgnoreCase(ESTADO.COMPROBANTE.VALUE())) {
            mostrarReenvioCorreoHilo();
        } else if (this.funcion.equalsIgnoreCase(ESTADO.REPORTE.VALUE())) {

            // The destination is copied into the DTO here, before the task starts, since the
            // expense task sends the DTO without setting it again.
            resumenContableDto.setCorreoDestino(txtDestino.getText());

            // Passing resumenContableDto here hands over the same field the task reads.
            mostrarCorreoReporteHilo(resumenContableDto);
        } else if (this.funcion.equalsIgnoreCase(ESTADO.REPORTE_GASTOS.VALUE())) {

            resumenContableDto.setCorreoDestino(txtDestino.getText());

            mostrarCorreoReporteGastosHilo(resumenContableDto);
        } else if (this.funcion.equalsIgnoreCase(ESTADO.PROFORMA.VALUE())) {
            mostrarReenvioCorreoProformaHilo();
        }

    }

    public void mostrarReenvioCorreoHilo() {
        // A new task instance is built for every click.
        ReenvioCorreoViewController.SendCorreoCompTask myAsyncTask = new ReenvioCorreoViewController.SendCorreoCompTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute(new String[]{});
    }

    /**
     * The task reads the resumenContableDto field rather than this parameter; onBtnReenviar passes
     * that same field.
     */
    public void mostrarCorreoReporteHilo(ResumenContableDto resumenContableDto) {
        ReenvioCorreoViewController.SendCorreoResumenContableTask myAsyncTask = new ReenvioCorreoViewController.SendCorreoResumenContableTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute(new String[]{});
    }

    public void mostrarCorreoReporteGastosHilo(ResumenContableDto resumenContableDto) {
        ReenvioCorreoViewController.SendCorreoResumenGastosTask myAsyncTask = new ReenvioCorreoViewController.SendCorreoResumenGastosTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute(new String[]{});
    }

    public void mostrarReenvioCorreoProformaHilo() {
        ReenvioCorreoViewController.SendCorreoProformaTask myAsyncTask = new ReenvioCorreoViewController.SendCorreoProformaTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute(new String[]{});
    }

    /// ****************** Getters y Setters ***************************************************/
    public Integer getIdComprobante() {
        return idComprobante;
    }

    public void setIdComprobante(Integer idComprobante) {
        this.idComprobante = idComprobante;
    }

    public String getFuncion() {
        return funcion;
    }

    public void setFuncion(String funcion) {
        this.funcion = funcion;
    }

    public ResumenContableDto getResumenContableDto() {
        return resumenContableDto;
    }

    public void setResumenContableDto(ResumenContableDto resumenContableDto) {
        this.resumenContableDto = resumenContableDto;
    }
    // ****************CLASES PRIVADA ENVIO DE COMPROBANTE CON MENSAJE DE CARGANDO ********/

    private class SendCorreoResumenContableTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            preExecute();
        }

        @Override
        public Boolean doInBackground(String... params
        ) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            // Copies the destination again, so the address sent is whatever txtDestino holds when
            // the background work runs.
            resumenContableDto.setCorreoDestino(txtDestino.getText());
            Respuesta respuesta = service.getEnviarCorreoResumenContable(resumenContableDto);
            // The outcome travels through correcto, which postExecute reads once this method has
            // finished.
            correcto = respuesta.getEstado();
            // Always returns true; success is carried only by correcto, so onPostExecute ignores
            // its argument.
            return true;
        }

        @Override
        public void progressCallback(Integer... values
        ) {
        }

        @Override
        public void onPostExecute(Boolean success
        ) {
            postExecute();
        }
    }

    private class SendCorreoCompTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            preExecute();
        }

        @Override
        public Boolean doInBackground(String... params
        ) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            // Sends the comprobante with id idComprobante to the typed address.
            Respuesta respuesta = service.getEnviarCorreoComp(idComprobante, txtDestino.getText());
            correcto = respuesta.getEstado();
            return true;
        }

        @Override
        public void progressCallback(Integer... values
        ) {
        }

        @Override
        public void onPostExecute(Boolean success
        ) {
            postExecute();
        }
    }

    public class SendCorreoProformaTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            preExecute();
        }

        @Override
        public Boolean doInBackground(String... params
        ) {
            ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
            // Uses ProformaService with the same idComprobante field as the id of the proforma.
            Respuesta respuesta = service.getEnviarCorreoComp(idComprobante, txtDestino.getText());
            correcto = respuesta.getEstado();
            return true;
        }

        @Override
        public void progressCallback(Integer... values
        ) {
        }

        @Override
        public void onPostExecute(Boolean success
        ) {
            postExecute();
        }
    }

    private class SendCorreoResumenGastosTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            preExecute();
        }

        @Override
        public Boolean doInBackground(String... params
        ) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            // Sends the DTO with the destination set in onBtnReenviar, because this task does not
            // read txtDestino.
            Respuesta respuesta = service.getEnviarCorreoResumenGastos(resumenContableDto);
            correcto = respuesta.getEstado();
            return true;
        }

        @Override
        public void progressCallback(Integer... values
        ) {
        }

        @Override
        public void onPostExecute(Boolean success
        ) {
            postExecute();
        }
    }

    /**
     * Runs before the background work: clears the old message, shows the button as graphic only,
     * blocks further clicks and shows the loading image.
     */
    private void preExecute() {
        this.txtRespuesta.setText("");
        this.btnEnviar.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        this.btnEnviar.setDisable(true);
        this.imgLoading.setVisible(true);
    }

    private void postExecute() {
        // Relies on correcto having been written by the doInBackground of the same task before
        // this runs.
        if (correcto) {
            this.txtRespuesta.setText("Correo enviado exitosamente.");
        } else {
            this.txtRespuesta.setText("Error al enviar el correo.");
        }
        // Restores the text display and enables the button so another send can be started.
        this.btnEnviar.setContentDisplay(ContentDisplay.TEXT_ONLY);
        this.btnEnviar.setDisable(false);
    }
}
