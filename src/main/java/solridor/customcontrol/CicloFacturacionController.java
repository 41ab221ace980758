/*
 * One row of four labels built once from a cycle DTO; nothing updates after construction.
 */
package solridor.customcontrol;

import solridor.model.CicloFacturacionDto;

import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * One past billing cycle of an emitter: its plan, dates, documents processed and total.
 */
public class CicloFacturacionController extends HBox {

    public CicloFacturacionController(CicloFacturacionDto ciclo) {
        // Days and years as digits and the month spelled out in Spanish, joined by hyphens.
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", new Locale("es", "ES"));
        getChildren().addAll(
                new Label(ciclo.getDescripcionPlan()),
                new Label(ciclo.getFechaInicio().format(formato) + " - " + ciclo.getFechaFin().format(formato)),
                new Label(ciclo.getCompProcesados() + " comprobantes"),
                new Label(new DecimalFormat("₡ #,##0.00").format(ciclo.getTotal())));
        setSpacing(20);
        setPadding(new Insets(4));
    }
}
