/*
 * Runs the JavaFX application. launch starts the toolkit, which calls start to build and show a
 * MainWindow on the primary stage, and calls stop when the application ends.
 */
package me.valvavo.streamingclient;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import me.valvavo.streamingclient.ui.MainWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingClientApp extends Application {
    private static final Logger logger = LoggerFactory.getLogger(StreamingClientApp.class);

    @Override
    public void start(Stage primaryStage) {
        logger.info("Starting Streaming Client application");

        MainWindow mainWindow = new MainWindow(primaryStage);
        mainWindow.show();
    }

    @Override
    public void stop() {
        logger.info("Shutting down Streaming Client application");
        Platform.exit();
        // System.exit ends the JVM even if non-daemon threads are still running after the toolkit
        // exits.
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
