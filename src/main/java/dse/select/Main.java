/*
 * JavaFX entry point: loads the main.fxml layout from this class's package, applies the
 * PrimerLight theme and the icon from the classpath root, and shows the window. Closing the window
 * ends the whole process.
 */
package dse.select;

import atlantafx.base.theme.PrimerLight;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws IOException {
    	// Replaces the host's default locale for everything in this JVM before the UI is built.
    	Locale.setDefault(Locale.of("C"));

    	FXMLLoader fxmlLoader = new FXMLLoader(Main.class.getResource("main.fxml"));
        Scene scene = new Scene(fxmlLoader.load());

        scene.setUserAgentStylesheet(new PrimerLight().getUserAgentStylesheet());

		// Create the Application Icon collection.
		stage.getIcons().add(new Image(Objects.requireNonNull(Main.class.getResourceAsStream("/icon.png"))));

		stage.setTitle("DSE Optical Displacement Sensor - Select Programming Utility");

        stage.setScene(scene);
        stage.show();

		// System.exit also ends any threads still running.
		stage.setOnCloseRequest(event -> {
			Platform.exit();
			System.exit(0);
		});
    }

    public static void main(String[] args) {
        launch();
    }
}
