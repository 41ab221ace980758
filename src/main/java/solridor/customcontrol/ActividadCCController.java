/*
 * A row control built from an activity DTO and the VBox that holds it. The check writes "S" or "N"
 * straight into the DTO, so whoever reads getActividadEmisorDto sees the current mark. Ticking it
 * calls GlobalApp.limpiarChecks with this row, and setCheckPrincipal lets outside code change the
 * check, which goes through the same listener.
 */
package solridor.customcontrol;

import solridor.model.ActividadEmisorDto;
import solridor.model.GlobalApp;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * One economic activity of an emitter: its code and description, the "principal" check (only one
 * row keeps it) and a button that takes the row out of its box.
 */
public class ActividadCCController extends HBox {

    private final ActividadEmisorDto actividadEmisorDto;
    private final JFXCheckBox checkPrincipal = new JFXCheckBox("Principal");

    public ActividadCCController(ActividadEmisorDto actividadEmisorDto, VBox contenedor) {
        this.actividadEmisorDto = actividadEmisorDto;
        Label lblActividad = new Label(actividadEmisorDto.getCodigo() + " - " + actividadEmisorDto.getDescripcion());
        // The label takes the free width, which keeps the check and the button at the right edge.
        HBox.setHgrow(lblActividad, Priority.ALWAYS);
        lblActividad.setMaxWidth(Double.MAX_VALUE);
        JFXButton btnQuitar = new JFXButton("Quitar");
        // The row is only removed from its box; the DTO is not changed.
        btnQuitar.setOnAction(e -> contenedor.getChildren().remove(this));
        // The initial state is set before the listener is added, so loading does not write back to
        // the DTO or call limpiarChecks.
        checkPrincipal.setSelected("S".equalsIgnoreCase(actividadEmisorDto.getPrincipal()));
        checkPrincipal.selectedProperty().addListener((obs, antes, ahora) -> {
            actividadEmisorDto.setPrincipal(ahora ? "S" : "N");
            if (ahora) {
                // Only ticking calls limpiarChecks; unticking just writes "N".
                GlobalApp.limpiarChecks(this);
            }
        });
        getChildren().addAll(lblActividad, checkPrincipal, btnQuitar);
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(10);
        setPadding(new Insets(4));
    }

    public ActividadEmisorDto getActividadEmisorDto() {
        return actividadEmisorDto;
    }

    public void setCheckPrincipal(boolean principal) {
        checkPrincipal.setSelected(principal);
    }
}
