/*
 * Builds the application window: a padded BorderPane holding a TabPane with two non-closable tabs,
 * one wrapping a StreamerTab and one wrapping a ViewerTab, in a 1000x750 scene with a 900x700
 * minimum. The constructor does all setup, so show() only displays the stage. Closing the window
 * calls cleanup on both tab objects, streamer first.
 */
package me.valvavo.streamingclient.ui;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class MainWindow {
  private final Stage stage;
  private TabPane tabPane;
  private StreamerTab streamerTab;
  private ViewerTab viewerTab;

  public MainWindow(Stage stage) {
    this.stage = stage;
    initializeUI();
  }

  private void initializeUI() {
    stage.setTitle("Streaming Client");
    stage.setMinWidth(900);
    stage.setMinHeight(700);

    BorderPane root = new BorderPane();
    root.setPadding(new Insets(10));

    // Create tab pane
    tabPane = new TabPane();
    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    // Create tabs
    streamerTab = new StreamerTab();
    viewerTab = new ViewerTab();

    Tab streamTab = new Tab("Streamer", streamerTab.getContent());
    Tab viewTab = new Tab("Viewer", viewerTab.getContent());

    tabPane.getTabs().addAll(streamTab, viewTab);

    root.setCenter(tabPane);

    // Create scene
    Scene scene = new Scene(root, 1000, 750);

    // Load CSS stylesheet
    scene.getStylesheets().add(getClass().getResource("/styles.css") != null
        ? getClass().getResource("/styles.css").toExternalForm()
        : "");

    stage.setScene(scene);

    // Cleanup on close
    stage.setOnCloseRequest(e -> {
      streamerTab.cleanup();
      viewerTab.cleanup();
    });
  }

  public void show() {
    stage.show();
  }
}
