/*
 * JavaFX entry point: main hands control to launch, and start first runs the local storage
 * initializer, then loads the login view from FXML and shows it maximized in the primary stage
 * with the window icon and title.
 */
package solridor;

import solridor.util.LocalStorageService;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SolriDor extends Application {
    
    @Override
    public void start(Stage stage) throws Exception {
        LocalStorageService.localStorageInitializer();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/LoginView.fxml"));
        Parent root = fxmlLoader.load();
        stage.getIcons().add(new Image("/solridor/resources/space.jpg"));
        stage.setTitle("Facturación electrónica");
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setMaximized(true);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
    
}
