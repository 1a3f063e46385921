/*
 * Builds a JavaFX panel that connects to a remote stream through ViewingService, draws its frames
 * scaled onto a canvas, can mirror them into a full-screen window, and starts or stops recording
 * them to a directory. The constructor builds every control first and wires handlers second,
 * because setupListeners uses the buttons the section builders create. Service callbacks are moved
 * onto the FX thread with Platform.runLater, while the active-stream list is fetched over HTTP on
 * a separate thread, by hand or every five seconds. Which canvases receive frames is switched by
 * replacing the service's frame listener when full screen is entered or left.
 */
package me.valvavo.streamingclient.ui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import me.valvavo.streamingclient.capture.ViewingService;
import me.valvavo.streamingclient.recording.VideoRecorder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab for viewing other streams
 */
public class ViewerTab {
    private static final Logger logger = LoggerFactory.getLogger(ViewerTab.class);

    /**
     * One service instance serves every connect and disconnect cycle of this tab; its connection
     * and recording state drive the button labels.
     */
    private final ViewingService viewingService;
    /**
     * A single client is shared by every refresh request, whether manual or scheduled.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;

    private VBox content;
    private TextField serverUrlField;
    private TextField streamIdField;
    private Button connectButton;
    private Button refreshButton;
    private ListView<String> activeStreamsList;
    private Canvas viewCanvas;
    private Button fullscreenButton;
    private Button recordButton;
    private ComboBox<VideoRecorder.VideoFormat> formatCombo;
    private TextField recordingPathField;
    private Label statusLabel;
    private Label statsLabel;
    private Spinner<Integer> fpsSpinner;

    /**
     * Null whenever auto-refresh is off; a fresh executor is created on each start.
     */
    private ScheduledExecutorService refreshExecutor;
    /**
     * Built lazily on the first entry to full screen and reused after that, together with its
     * fixed 1920x1080 canvas.
     */
    private Stage fullscreenStage;
    private Canvas fullscreenCanvas;
    private boolean isFullscreen = false;
    private File recordingDirectory;

    public ViewerTab() {
        this.viewingService = new ViewingService();
        this.httpClient = new OkHttpClient();
        this.gson = new Gson();

        // Must run before setupListeners, which would otherwise dereference null buttons and
        // labels.
        initializeUI();
        setupListeners();
    }

    private void initializeUI() {
        content = new VBox(15);
        content.setPadding(new Insets(15));

        // Connection section
        TitledPane connectionPane = createConnectionSection();

        // Active streams section
        TitledPane streamsPane = createActiveStreamsSection();

        // Recording section
        TitledPane recordingPane = createRecordingSection();

        // View section
        TitledPane viewPane = createViewSection();

        // Status section
        HBox statusBox = createStatusSection();

        content.getChildren().addAll(
                connectionPane,
                streamsPane,
                recordingPane,
                viewPane,
                statusBox
        );
    }

    private TitledPane createConnectionSection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));

        // The refresh request appends "/api/streams/active" to this value exactly as typed.
        serverUrlField = new TextField("https://streaming.host.example/stream");
        serverUrlField.setPrefWidth(300);

        streamIdField = new TextField();
        streamIdField.setPrefWidth(200);
        streamIdField.setPromptText("Enter stream ID to watch");

        connectButton = new Button("Watch Stream");

        // Range 1 to 144, starting at 30 and stepping by 5; the value is only read in
        // handleConnect, so a change while watching takes effect on the next connect.
        fpsSpinner = new Spinner<Integer>(1, 144, 30, 5);
        fpsSpinner.setEditable(true);
        fpsSpinner.setPrefWidth(80);

        grid.add(new Label("Server URL:"), 0, 0);
        grid.add(serverUrlField, 1, 0, 2, 1);

        grid.add(new Label("Stream ID:"), 0, 1);
        grid.add(streamIdField, 1, 1);
        grid.add(connectButton, 2, 1);

        grid.add(new Label("Est. FPS (for recording):"), 0, 2);
        grid.add(fpsSpinner, 1, 2);

        TitledPane pane = new TitledPane("Connection", grid);
        pane.setCollapsible(false);
        return pane;
    }

    private TitledPane createActiveStreamsSection() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));

        refreshButton = new Button("Refresh");
        CheckBox autoRefreshCheck = new CheckBox("Auto-refresh every 5 seconds");

        activeStreamsList = new ListView<>();
        activeStreamsList.setPrefHeight(100);
        activeStreamsList.setPlaceholder(new Label("No active streams. Click Refresh to check."));

        // A primary double-click copies the chosen ID and calls handleConnect, which disconnects
        // instead of switching if a stream is already being watched.
        activeStreamsList.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                String selected = activeStreamsList.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    streamIdField.setText(selected);
                    handleConnect();
                }
            }
        });
        // Ticking starts the five-second schedule and unticking shuts it down; the manual Refresh
        // button works either way.
        autoRefreshCheck.selectedProperty().addListener((obs, old, val) -> {
            if (val) {
                startAutoRefresh();
            } else {
                stopAutoRefresh();
            }
        });

        HBox controlBox = new HBox(10, refreshButton, autoRefreshCheck);
        controlBox.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(controlBox, activeStreamsList);

        TitledPane pane = new TitledPane("Active Streams (double-click to watch)", box);
        pane.setCollapsible(true);
        return pane;
    }

    private TitledPane createRecordingSection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));

        // handleRecord passes this field's trimmed text to the service, so a path typed by hand is
        // used just like one picked with Browse.
        recordingPathField = new TextField(System.getProperty("user.home") + File.separator + "StreamingRecordings");
        recordingPathField.setPrefWidth(350);

        Button browseButton = new Button("Browse...");
        browseButton.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Select Recording Directory");
            File dir = chooser.showDialog(content.getScene().getWindow());
            if (dir != null) {
                recordingPathField.setText(dir.getAbsolutePath());
                recordingDirectory = dir;
            }
        });

        formatCombo = new ComboBox<>();
        formatCombo.getItems().addAll(VideoRecorder.VideoFormat.values());
        // MP4 is preselected so the format passed to startRecording has a value from the start.
        formatCombo.setValue(VideoRecorder.VideoFormat.MP4);

        recordButton = new Button("Start Recording");
        // Recording and full screen stay disabled until a connect succeeds, and are disabled again
        // on disconnect.
        recordButton.setDisable(true);

        grid.add(new Label("Save to:"), 0, 0);
        grid.add(recordingPathField, 1, 0);
        grid.add(browseButton, 2, 0);

        grid.add(new Label("Format:"), 0, 1);
        grid.add(formatCombo, 1, 1);
        grid.add(recordButton, 2, 1);

        TitledPane pane = new TitledPane("Recording", grid);
        pane.setCollapsible(false);
        return pane;
    }

    private TitledPane createViewSection() {
        VBox viewBox = new VBox(10);
        viewBox.setPadding(new Insets(10));

        fullscreenButton = new Button("Fullscreen");
        fullscreenButton.setDisable(true);

        // The preview canvas has a fixed 854x480 size; frames of any size are fitted into it by
        // drawFrameOnCanvas.
        viewCanvas = new Canvas(854, 480);
        GraphicsContext gc = viewCanvas.getGraphicsContext2D();
        gc.setFill(Color.web("#1e1e1e"));
        gc.fillRect(0, 0, 854, 480);
        gc.setFill(Color.web("#808080"));
        gc.fillText("Stream will appear here", 370, 240);

        StackPane canvasContainer = new StackPane(viewCanvas);
        canvasContainer.setStyle("-fx-border-color: #3c3c3c; -fx-border-width: 1;");

        viewBox.getChildren().addAll(fullscreenButton, canvasContainer);

        TitledPane pane = new TitledPane("Stream View", viewBox);
        pane.setCollapsible(true);
        return pane;
    }

    private HBox createStatusSection() {
        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-font-weight: bold;");

        statsLabel = new Label("Frames: 0 | Received: 0 MB");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox box = new HBox(20, statusLabel, spacer, statsLabel);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #252526; -fx-background-radius: 5;");

        return box;
    }

    private void setupListeners() {
        connectButton.setOnAction(e -> handleConnect());
        refreshButton.setOnAction(e -> refreshActiveStreams());
        recordButton.setOnAction(e -> handleRecord());
        fullscreenButton.setOnAction(e -> toggleFullscreen());

        // Setup ViewingService callbacks
        viewingService.setStatusListener(status ->
                Platform.runLater(() -> statusLabel.setText(status)));

        // Bytes are turned into megabytes by dividing by 1024 twice, so 5,242,880 bytes shows as
        // "5.00"; width and height are read from the service when the label updates.
        viewingService.setFrameCountListener(frames ->
                Platform.runLater(() -> {
                    long bytes = viewingService.getBytesReceived();
                    String mbReceived = String.format("%.2f", bytes / (1024.0 * 1024.0));
                    statsLabel.setText("Frames: " + frames + " | Received: " + mbReceived + " MB | Resolution: "
                            + viewingService.getFrameWidth() + "x" + viewingService.getFrameHeight());
                }));

        // By default frames go only to the main canvas; enterFullscreen and exitFullscreen replace
        // this listener.
        viewingService.setFrameListener(frame ->
                Platform.runLater(() -> drawFrame(frame)));

        // The alert opens before the status text is set, and showAndWait blocks until it is
        // dismissed, so the status label only changes after the user closes the dialog.
        viewingService.setErrorListener(ex ->
                Platform.runLater(() -> {
                    showAlert("Error", ex.getMessage());
                    statusLabel.setText("Error: " + ex.getMessage());
                }));
    }

    private void handleConnect() {
        // Disconnecting also leaves full screen, puts every control back in its idle state and
        // repaints the placeholder.
        if (viewingService.isConnected()) {
            viewingService.disconnect();
            exitFullscreen();
            connectButton.setText("Watch Stream");
            recordButton.setText("Start Recording");
            recordButton.setStyle("");
            recordButton.setDisable(true);
            fullscreenButton.setDisable(true);
            serverUrlField.setDisable(false);
            streamIdField.setDisable(false);

            // Clear canvas
            GraphicsContext gc = viewCanvas.getGraphicsContext2D();
            gc.setFill(Color.web("#1e1e1e"));
            // Clears using the canvas's current size, then redraws the same placeholder text as
            // createViewSection.
            gc.fillRect(0, 0, viewCanvas.getWidth(), viewCanvas.getHeight());
            gc.setFill(Color.web("#808080"));
            gc.fillText("Stream will appear here", 370, 240);
        } else {
            String serverUrl = serverUrlField.getText().trim();
            String streamId = streamIdField.getText().trim();

            // Both values are trimmed first, so fields holding only spaces count as empty.
            if (serverUrl.isEmpty() || streamId.isEmpty()) {
                showAlert("Error", "Please enter server URL and stream ID");
                return;
            }

            // The estimated FPS is handed over before connect, so the service has it from the
            // start of the session.
            viewingService.setEstimatedFps(fpsSpinner.getValue());

            try {
                // Controls are locked only if connect returns normally; if it throws, the UI stays
                // in its disconnected state and the error is shown and logged.
                viewingService.connect(serverUrl, streamId);
                connectButton.setText("Disconnect");
                recordButton.setDisable(false);
                fullscreenButton.setDisable(false);
                serverUrlField.setDisable(true);
                streamIdField.setDisable(true);
            } catch (Exception ex) {
                showAlert("Connection Error", ex.getMessage());
                logger.error("Connection failed", ex);
            }
        }
    }

    private void handleRecord() {
        // The service's own recording flag picks the branch, so the button toggles correctly even
        // if its label were out of step.
        if (viewingService.isRecording()) {
            viewingService.stopRecording();
            recordButton.setText("Start Recording");
            recordButton.setStyle("");
        } else {
            String path = recordingPathField.getText().trim();
            if (path.isEmpty()) {
                showAlert("Error", "Please select a recording directory");
                return;
            }

            try {
                // startRecording returns the path of the file it writes, which is shown in the
                // status bar.
                String outputPath = viewingService.startRecording(path, formatCombo.getValue());
                recordButton.setText("Stop Recording");
                recordButton.setStyle("-fx-background-color: #ff6666;");
                statusLabel.setText("Recording to: " + outputPath);
            } catch (Exception ex) {
                showAlert("Recording Error", ex.getMessage());
                logger.error("Recording failed", ex);
            }
        }
    }

    private void refreshActiveStreams() {
        String serverUrl = serverUrlField.getText().trim();
        // With no server URL the refresh quietly does nothing, which includes every scheduled
        // auto-refresh run.
        if (serverUrl.isEmpty()) {
            return;
        }

        // Each call starts its own thread so the blocking HTTP call never holds up the FX thread.
        new Thread(() -> {
            try {
                String apiUrl = serverUrl + "/api/streams/active";
                Request request = new Request.Builder().url(apiUrl).get().build();

                // try-with-resources closes the response; a non-success status leaves the current
                // list unchanged with no message.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        // The body must be a JSON array of strings, such as ["abc","def"];
                        // anything else throws and is handled below.
                        List<String> streams = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());

                        // The list is cleared on the FX thread; a body of JSON null gives a null
                        // list, which leaves it empty.
                        Platform.runLater(() -> {
                            activeStreamsList.getItems().clear();
                            if (streams != null && !streams.isEmpty()) {
                                activeStreamsList.getItems().addAll(streams);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Network and parse failures are logged and shown in the status bar, but the list
                // keeps its old entries.
                logger.warn("Failed to refresh active streams: {}", ex.getMessage());
                Platform.runLater(() ->
                        statusLabel.setText("Failed to fetch streams: " + ex.getMessage()));
            }
        }).start();
    }

    private void startAutoRefresh() {
        // Any running scheduler is shut down first, so a second start never leaves two schedules
        // running.
        stopAutoRefresh();
        // A daemon thread keeps a forgotten scheduler from holding the JVM open on exit.
        refreshExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StreamRefresh-Thread");
            t.setDaemon(true);
            return t;
        });
        // Runs at once (delay 0), then every 5 seconds, on the FX thread as it reads the URL field;
        // each run starts its own HTTP thread, so a slow server can leave several requests in
        // flight whose results land in whatever order they finish.
        refreshExecutor.scheduleAtFixedRate(() -> Platform.runLater(this::refreshActiveStreams),
                0, 5, TimeUnit.SECONDS);
    }

    private void stopAutoRefresh() {
        if (refreshExecutor != null) {
            // shutdown stops later runs, but a refresh already posted with runLater may still run
            // once.
            refreshExecutor.shutdown();
            refreshExecutor = null;
        }
    }

    private void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    private void enterFullscreen() {
        // The stage is built only once; later entries just reattach the listener and show it
        // again.
        if (fullscreenStage == null) {
            fullscreenStage = new Stage();
            fullscreenStage.setTitle("Stream - Fullscreen");

            fullscreenCanvas = new Canvas(1920, 1080);
            StackPane root = new StackPane(fullscreenCanvas);
            root.setStyle("-fx-background-color: black;");

            Scene scene = new Scene(root);
            // Escape goes through exitFullscreen so the flag, button label and frame listener are
            // all restored.
            scene.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    exitFullscreen();
                }
            });

            fullscreenStage.setScene(scene);
            fullscreenStage.setFullScreen(true);
            // Closing the window with the window controls is routed the same way.
            fullscreenStage.setOnCloseRequest(e -> exitFullscreen());
        }

        // Update frame listener for fullscreen canvas
        viewingService.setFrameListener(frame ->
                Platform.runLater(() -> {
                    // While in full screen, every frame is converted and drawn twice, once for
                    // each canvas.
                    drawFrame(frame);
                    drawFrameOnCanvas(fullscreenCanvas, frame);
                }));

        fullscreenStage.show();
        // Set again after show on every entry, because the reused stage has been closed since it
        // was last full screen.
        fullscreenStage.setFullScreen(true);
        isFullscreen = true;
        fullscreenButton.setText("Exit Fullscreen");
    }

    private void exitFullscreen() {
        // The null check is needed because handleConnect calls this on every disconnect, even when
        // full screen was never opened.
        if (fullscreenStage != null) {
            fullscreenStage.close();
        }
        isFullscreen = false;
        fullscreenButton.setText("Fullscreen");

        // Restore frame listener to main canvas
        viewingService.setFrameListener(frame ->
                Platform.runLater(() -> drawFrame(frame)));
    }

    private void drawFrame(BufferedImage frame) {
        drawFrameOnCanvas(viewCanvas, frame);
    }

    private void drawFrameOnCanvas(Canvas canvas, BufferedImage frame) {
        // A null frame is skipped, leaving the last picture on the canvas.
        if (frame == null) return;

        GraphicsContext gc = canvas.getGraphicsContext2D();
        WritableImage fxImage = SwingFXUtils.toFXImage(frame, null);

        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();

        // Calculate scaling to fit canvas while maintaining aspect ratio
        double scaleX = canvasWidth / frame.getWidth();
        double scaleY = canvasHeight / frame.getHeight();
        // The smaller ratio makes the frame fit inside the canvas; a 1280x720 frame on 854x480
        // gives 0.667 and 0.667, about 853x480 at x=0.3, y=0, while a 640x480 frame gives 1.334
        // and 1.0, so it fills 640x480 at x=107.
        double scale = Math.min(scaleX, scaleY);

        double scaledWidth = frame.getWidth() * scale;
        double scaledHeight = frame.getHeight() * scale;
        double x = (canvasWidth - scaledWidth) / 2;
        double y = (canvasHeight - scaledHeight) / 2;

        // Clear canvas
        gc.setFill(Color.BLACK);
        // The black fill wipes the previous frame and forms the bars around a frame whose aspect
        // ratio differs.
        gc.fillRect(0, 0, canvasWidth, canvasHeight);

        // Draw scaled frame
        gc.drawImage(fxImage, x, y, scaledWidth, scaledHeight);
    }

    /**
     * Every alert uses the error type and blocks its caller until dismissed.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Returns the root built in the constructor; the caller places it in a scene or tab.
     */
    public VBox getContent() {
        return content;
    }

    /**
     * Stops the scheduler first so no refresh starts during shutdown, then disconnects the service
     * and closes the full-screen window if one was created.
     */
    public void cleanup() {
        stopAutoRefresh();
        viewingService.disconnect();
        if (fullscreenStage != null) {
            fullscreenStage.close();
        }
    }
}
