/*
 * Builds the JavaFX panel that drives one StreamingService through three nested phases: connect,
 * then stream, then record. Each phase's button is enabled only once the phase before it has
 * succeeded, and each phase locks the inputs it has consumed. The screens array and the
 * audioMixers list are index-aligned with the entries of their combo boxes, and handleStream turns
 * the selected index back into a device. Callbacks registered on the service in setupListeners
 * wrap their label and canvas updates in Platform.runLater, so those updates run on the JavaFX
 * application thread.
 */
package me.valvavo.streamingclient.ui;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

import javax.sound.sampled.Mixer;

import me.valvavo.streamingclient.capture.AudioCapture;
import me.valvavo.streamingclient.capture.QualityPreset;
import me.valvavo.streamingclient.capture.ScreenCapture;
import me.valvavo.streamingclient.capture.StreamingService;
import me.valvavo.streamingclient.recording.VideoRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streamer tab for the main window.
 * Contains controls for streaming, recording, connection settings, and preview.
 */
public class StreamerTab {
    
    /**
     * Records connection, streaming and recording failures, and the mixer count found on each
     * audio device refresh.
     */
    private static final Logger logger = LoggerFactory.getLogger(StreamerTab.class);
    
    /**
     * Created in the constructor and owned by this tab. Every connect, stream and record action,
     * and every figure in the stats line, goes through it, and cleanup disconnects it.
     */
    private final StreamingService streamingService;
    /**
     * Root node returned by getContent. The Browse handler also uses its scene to find the owner
     * window for the dialog, so the tab must be shown in a scene before Browse is clicked.
     */
    private VBox content;
    
    // UI Components - Connection
    private TextField serverUrlField;
    /**
     * Pre-filled with the first 8 characters of a random UUID string, which are hex digits. The
     * Generate button replaces it the same way, and nothing checks the value for uniqueness.
     */
    private TextField streamIdField;
    
    // UI Components - Quality
    private ComboBox<QualityPreset> qualityPresetCombo;
    /**
     * Holds every CompressionMode value, defaults to MEDIUM, and is passed to the service only
     * when streaming starts.
     */
    private ComboBox<ScreenCapture.CompressionMode> compressionCombo;
    /**
     * Item i is the label built for screens[i], so the selected index can be used to look up the
     * device directly.
     */
    private ComboBox<String> screenCombo;
    /**
     * The three custom spinners are only enabled while the preset is CUSTOM; under any other
     * preset the listener overwrites them with that preset's values.
     */
    private Spinner<Integer> customWidthSpinner;
    private Spinner<Integer> customHeightSpinner;
    private Spinner<Integer> customFpsSpinner;
    
    // UI Components - Controls
    private Button connectButton;
    /**
     * Disabled until a connect succeeds. Its text toggles between start and stop according to
     * streamingService.isStreaming().
     */
    private Button streamButton;
    /**
     * Enabled only after streaming starts, and disabled again on stop streaming or on disconnect.
     */
    private Button recordButton;
    private Label statusLabel;
    /**
     * Rewritten on every frame-count callback with frames, megabytes sent and, while audio is
     * enabled, the audio packet count.
     */
    private Label statsLabel;
    
    // UI Components - Preview
    private Canvas previewCanvas;
    /**
     * Read each time the service delivers a preview frame. Unticking it stops further draws but
     * leaves the last frame on the canvas.
     */
    private CheckBox showPreviewCheck;
    
    // UI Components - Recording
    private ComboBox<VideoRecorder.VideoFormat> formatCombo;
    /**
     * Its trimmed text, not recordingDirectory, is what handleRecord passes to the service.
     */
    private TextField recordingPathField;
    
    // UI Components - Audio
    private CheckBox audioEnabledCheck;
    private RadioButton microphoneRadio;
    private RadioButton desktopAudioRadio;
    /**
     * Entry i describes audioMixers[i] while devices exist. The placeholder entry used when no
     * devices exist has no mixer behind it.
     */
    private ComboBox<String> audioDeviceCombo;
    private Label audioStatusLabel;
    
    // Graphics devices backing the entries of screenCombo
    private GraphicsDevice[] screens;
    private File recordingDirectory;
    /**
     * Replaced on every refresh and rebuilt together with audioDeviceCombo's items, so the two
     * stay index-aligned.
     */
    private List<Mixer.Info> audioMixers;
    
    /**
     * The UI is built before setupListeners because the listeners attach to buttons that the
     * section builders create. streamingService is assigned first because the audio checkbox
     * listener, registered inside initializeUI, calls it.
     */
    public StreamerTab() {
        this.streamingService = new StreamingService();
        initializeUI();
        setupListeners();
    }
    
    /**
     * Each section builder assigns the fields it owns. Later code assumes every field is non-null
     * once this method returns.
     */
    private void initializeUI() {
        content = new VBox(15);
        content.setPadding(new Insets(15));
        
        // Connection section
        TitledPane connectionPane = createConnectionSection();
        
        // Quality settings section
        TitledPane qualityPane = createQualitySection();
        
        // Audio settings section
        TitledPane audioPane = createAudioSection();
        
        // Recording section
        TitledPane recordingPane = createRecordingSection();
        
        // Preview section
        TitledPane previewPane = createPreviewSection();
        
        // Status and controls
        HBox statusBox = createStatusSection();
        
        // The order of this list fixes the top-to-bottom order of the sections on screen.
        content.getChildren().addAll(connectionPane, qualityPane, audioPane, recordingPane, previewPane, statusBox);
    }
    
    private TitledPane createConnectionSection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        
        // Server URL
        serverUrlField = new TextField("https://streaming.example/stream");
        serverUrlField.setPrefWidth(300);
        
        // Stream ID
        streamIdField = new TextField(UUID.randomUUID().toString().substring(0, 8));
        streamIdField.setPrefWidth(200);
        
        Button generateIdButton = new Button("Generate");
        // Each click takes the 8-character prefix of a new random UUID. The field is disabled
        // while connected, but this button is not.
        generateIdButton.setOnAction(e -> {
            streamIdField.setText(UUID.randomUUID().toString().substring(0, 8));
        });
        
        // Connect button
        connectButton = new Button("Connect");
        
        // Stream button
        streamButton = new Button("Start Streaming");
        streamButton.setDisable(true);
        
        grid.add(new Label("Server URL:"), 0, 0);
        // The URL spans columns 1 and 2, so it lines up with the ID field plus the Generate button
        // in the row below.
        grid.add(serverUrlField, 1, 0, 2, 1);
        
        grid.add(new Label("Stream ID:"), 0, 1);
        grid.add(streamIdField, 1, 1);
        grid.add(generateIdButton, 2, 1);
        
        HBox buttonBox = new HBox(10, connectButton, streamButton);
        grid.add(buttonBox, 1, 2, 2, 1);
        
        TitledPane pane = new TitledPane("Connection", grid);
        pane.setCollapsible(false);
        
        return pane;
    }
    
    private TitledPane createQualitySection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        
        // Quality preset
        qualityPresetCombo = new ComboBox<>();
        qualityPresetCombo.getItems().addAll(QualityPreset.values());
        // This is set before the preset listener is registered, so MEDIUM's own size and fps are
        // not copied into the spinners. They keep their constructor values, 1920x1080 at 30 fps,
        // until the preset is first changed.
        qualityPresetCombo.setValue(QualityPreset.MEDIUM);
        
        // Compression mode
        compressionCombo = new ComboBox<>();
        compressionCombo.getItems().addAll(ScreenCapture.CompressionMode.values());
        compressionCombo.setValue(ScreenCapture.CompressionMode.MEDIUM);
        
        // Screen selection
        screenCombo = new ComboBox<>();
        // Labels are 1-based and show each device's default-configuration bounds, for example
        // "Screen 1 (1920x1080)" for the first device.
        screens = ScreenCapture.getAvailableScreens();
        for (int i = 0; i < screens.length; i++) {
            Rectangle bounds = screens[i].getDefaultConfiguration().getBounds();
            screenCombo.getItems().add(String.format("Screen %d (%dx%d)", i + 1, bounds.width, bounds.height));
        }
        // With no screens the combo stays empty and its selected index is -1, so handleStream
        // passes no screen to the service.
        if (screenCombo.getItems().size() > 0) {
            screenCombo.setValue(screenCombo.getItems().get(0));
        }
        
        // Custom resolution spinners
        customWidthSpinner = new Spinner<>(320, 7680, 1920, 100);
        customWidthSpinner.setEditable(true);
        customWidthSpinner.setPrefWidth(100);
        
        customHeightSpinner = new Spinner<>(240, 4320, 1080, 100);
        customHeightSpinner.setEditable(true);
        customHeightSpinner.setPrefWidth(100);
        
        customFpsSpinner = new Spinner<>(1, 144, 30, 5);
        customFpsSpinner.setEditable(true);
        customFpsSpinner.setPrefWidth(80);
        
        HBox customBox = new HBox(5, 
            new Label("W:"), customWidthSpinner,
            new Label("H:"), customHeightSpinner,
            new Label("FPS:"), customFpsSpinner);
        customBox.setAlignment(Pos.CENTER_LEFT);
        // Starts disabled to match the default MEDIUM preset.
        customBox.setDisable(true);
        
        // Enable/disable custom box based on preset
        qualityPresetCombo.valueProperty().addListener((obs, old, val) -> {
            // Leaving CUSTOM copies the chosen preset's width, height and fps into the spinners,
            // so custom values are lost. Switching to CUSTOM keeps the last preset's numbers as
            // the starting point.
            customBox.setDisable(val != QualityPreset.CUSTOM);
            if (val != QualityPreset.CUSTOM) {
                customWidthSpinner.getValueFactory().setValue(val.getWidth());
                customHeightSpinner.getValueFactory().setValue(val.getHeight());
                customFpsSpinner.getValueFactory().setValue(val.getFps());
            }
        });
        
        grid.add(new Label("Quality Preset:"), 0, 0);
        grid.add(qualityPresetCombo, 1, 0);
        
        grid.add(new Label("Compression:"), 0, 1);
        grid.add(compressionCombo, 1, 1);
        
        grid.add(new Label("Screen:"), 0, 2);
        grid.add(screenCombo, 1, 2);
        
        grid.add(new Label("Custom:"), 0, 3);
        grid.add(customBox, 1, 3);
        
        TitledPane pane = new TitledPane("Quality Settings", grid);
        pane.setCollapsible(false);
        
        return pane;
    }
    
    private TitledPane createAudioSection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        
        // Audio enable checkbox
        audioEnabledCheck = new CheckBox("Enable Audio");
        // Audio starts enabled, but the service is only told through the checkbox listener, which
        // fires on later changes and not for this initial state.
        audioEnabledCheck.setSelected(true);
        
        // Audio source selection
        ToggleGroup audioSourceGroup = new ToggleGroup();
        microphoneRadio = new RadioButton("Microphone");
        desktopAudioRadio = new RadioButton("Desktop Audio (WASAPI Loopback)");
        
        microphoneRadio.setToggleGroup(audioSourceGroup);
        desktopAudioRadio.setToggleGroup(audioSourceGroup);
        // Desktop audio is the default source, which is why the device combo starts disabled just
        // above.
        desktopAudioRadio.setSelected(true); // Default to desktop audio
        
        HBox sourceBox = new HBox(15, microphoneRadio, desktopAudioRadio);
        sourceBox.setPadding(new Insets(5, 0, 5, 0));
        
        // Audio device selection (for microphone)
        audioDeviceCombo = new ComboBox<>();
        audioDeviceCombo.setPrefWidth(300);
        audioDeviceCombo.setDisable(true);
        
        // Populate available audio devices
        audioMixers = AudioCapture.getAvailableInputMixers();
        // With no input mixers, a placeholder entry is shown and audio is switched off and locked.
        // The checkbox listener is not yet registered at this point, so the service is not
        // notified of this change.
        if (audioMixers.isEmpty()) {
            audioDeviceCombo.getItems().add("No audio devices found");
            audioDeviceCombo.setValue("No audio devices found");
            audioEnabledCheck.setSelected(false);
            audioEnabledCheck.setDisable(true);
            audioDeviceCombo.setDisable(true);
        } else {
            // Adds one entry per mixer, keeping index alignment. A name or description containing
            // "stereo mix", "loopback" (description only) or "what u hear" (name only), compared
            // case-insensitively, gets a "(Desktop Audio)" suffix on its display name.
            for (Mixer.Info mixerInfo : audioMixers) {
                String displayName = mixerInfo.getName();
                String desc = mixerInfo.getDescription();
                if (desc.toLowerCase().contains("stereo mix") || 
                    desc.toLowerCase().contains("loopback") ||
                    displayName.toLowerCase().contains("stereo mix") ||
                    displayName.toLowerCase().contains("what u hear")) {
                    displayName += " (Desktop Audio)";
                }
                audioDeviceCombo.getItems().add(displayName);
            }
            
            // Try to select desktop audio by default
            Mixer.Info desktopAudio = AudioCapture.findDesktopAudioMixer();
            if (desktopAudio != null) {
                int index = audioMixers.indexOf(desktopAudio);
                if (index >= 0) {
                    audioDeviceCombo.setValue(audioDeviceCombo.getItems().get(index));
                }
            } else if (!audioDeviceCombo.getItems().isEmpty()) {
                audioDeviceCombo.setValue(audioDeviceCombo.getItems().get(0));
            }
        }
        
        // Audio status indicator
        audioStatusLabel = new Label("Audio: Not started");
        audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");
        
        // Enable/disable based on radio selection
        microphoneRadio.selectedProperty().addListener((obs, old, val) -> {
            // Because the radios share a toggle group, this listener also fires when desktop audio
            // is chosen (val false), so it covers both directions. The combo is enabled only when
            // microphone is chosen and audio is enabled.
            audioDeviceCombo.setDisable(!val || !audioEnabledCheck.isSelected());
        });
        
        // Only disables the combo. Re-enabling happens in the microphone listener, which fires on
        // the same toggle.
        desktopAudioRadio.selectedProperty().addListener((obs, old, val) -> {
            if (val) {
                audioDeviceCombo.setDisable(true);
            }
        });
        
        // Toggle all controls based on checkbox
        audioEnabledCheck.selectedProperty().addListener((obs, old, val) -> {
            // Pushes the flag to the service and gates both radios. The device combo is usable
            // only when audio is on and microphone is the source.
            streamingService.setAudioEnabled(val);
            microphoneRadio.setDisable(!val);
            desktopAudioRadio.setDisable(!val);
            audioDeviceCombo.setDisable(!val || !microphoneRadio.isSelected());
        });
        
        // Refresh button
        Button refreshButton = new Button("Refresh");
        // Rescans input mixers on demand, for example after plugging in a device.
        refreshButton.setOnAction(e -> refreshAudioDevices());
        
        HBox deviceBox = new HBox(5, audioDeviceCombo, refreshButton);
        deviceBox.setAlignment(Pos.CENTER_LEFT);
        
        // The checkbox and source row span both columns. The device row has its own label in
        // column 0.
        grid.add(audioEnabledCheck, 0, 0, 2, 1);
        grid.add(sourceBox, 0, 1, 2, 1);
        
        grid.add(new Label("Microphone Device:"), 0, 2);
        grid.add(deviceBox, 1, 2);
        
        grid.add(audioStatusLabel, 0, 3, 2, 1);
        
        TitledPane pane = new TitledPane("Audio Settings", grid);
        pane.setCollapsible(false);
        
        return pane;
    }
    
    /**
     * Refresh available audio input devices.
     */
    private void refreshAudioDevices() {
        // The old display text is read before the items are cleared, so it can be matched against
        // the rebuilt list. This branch reproduces the labelling from createAudioSection but,
        // unlike it, does not try to select the desktop audio mixer.
        audioMixers = AudioCapture.getAvailableInputMixers();
        String currentSelection = audioDeviceCombo.getValue();
        
        audioDeviceCombo.getItems().clear();
        if (audioMixers.isEmpty()) {
            audioDeviceCombo.getItems().add("No audio devices found");
            audioDeviceCombo.setValue("No audio devices found");
            audioEnabledCheck.setSelected(false);
            audioEnabledCheck.setDisable(true);
            audioDeviceCombo.setDisable(true);
        } else {
            // Finding devices unlocks the checkbox but does not tick it again, so audio stays off
            // until the user re-enables it.
            audioEnabledCheck.setDisable(false);
            for (Mixer.Info mixerInfo : audioMixers) {
                String displayName = mixerInfo.getName();
                String desc = mixerInfo.getDescription();
                if (desc.toLowerCase().contains("stereo mix") || 
                    desc.toLowerCase().contains("loopback") ||
                    displayName.toLowerCase().contains("stereo mix") ||
                    displayName.toLowerCase().contains("what u hear")) {
                    displayName += " (Desktop Audio)";
                }
                audioDeviceCombo.getItems().add(displayName);
            }
            
            // The previous choice is restored by display text, which follows a device to its new
            // index. If two mixers share a name, the first matching entry is selected. Otherwise
            // the first entry is used.
            if (currentSelection != null && audioDeviceCombo.getItems().contains(currentSelection)) {
                audioDeviceCombo.setValue(currentSelection);
            } else if (!audioDeviceCombo.getItems().isEmpty()) {
                audioDeviceCombo.setValue(audioDeviceCombo.getItems().get(0));
            }
        }
        
        // Logs the count of mixers returned, even when it is zero.
        logger.info("Refreshed audio devices, found {} mixers", audioMixers.size());
    }
    
    private TitledPane createRecordingSection() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        
        // Recording path
        recordingPathField = new TextField(System.getProperty("user.home") + File.separator + "StreamingRecordings");
        recordingPathField.setPrefWidth(350);
        
        Button browseButton = new Button("Browse...");
        browseButton.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Select Recording Directory");
            // The dialog blocks until it is closed and returns null on cancel, in which case the
            // field and recordingDirectory keep their previous values.
            File dir = chooser.showDialog(content.getScene().getWindow());
            if (dir != null) {
                recordingPathField.setText(dir.getAbsolutePath());
                recordingDirectory = dir;
            }
        });
        
        // Video format
        formatCombo = new ComboBox<>();
        formatCombo.getItems().addAll(VideoRecorder.VideoFormat.values());
        formatCombo.setValue(VideoRecorder.VideoFormat.MP4);
        
        // Record button
        recordButton = new Button("Start Recording");
        // Stays disabled until streaming starts, so recording is only possible while streaming.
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
    
    private TitledPane createPreviewSection() {
        VBox previewBox = new VBox(10);
        previewBox.setPadding(new Insets(10));
        
        showPreviewCheck = new CheckBox("Show Preview");
        showPreviewCheck.setSelected(true);
        
        // Fixed 640x360 (16:9) canvas. drawPreview scales every frame to fit inside it, so these
        // two numbers define the preview area.
        previewCanvas = new Canvas(640, 360);
        GraphicsContext gc = previewCanvas.getGraphicsContext2D();
        gc.setFill(Color.web("#1e1e1e"));
        gc.fillRect(0, 0, 640, 360);
        gc.setFill(Color.web("#808080"));
        // Text is drawn left-aligned from x=250 on the baseline at y=180, roughly centred in the
        // placeholder.
        gc.fillText("Preview will appear here", 250, 180);

        StackPane canvasContainer = new StackPane(previewCanvas);
        canvasContainer.setStyle("-fx-border-color: #3c3c3c; -fx-border-width: 1;");
        
        previewBox.getChildren().addAll(showPreviewCheck, canvasContainer);
        
        TitledPane pane = new TitledPane("Preview", previewBox);
        // Preview is the only section that can collapse. Collapsing it does not stop frames being
        // drawn; only the checkbox does that.
        pane.setCollapsible(true);
        
        return pane;
    }
    
    private HBox createStatusSection() {
        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-font-weight: bold;");
        
        // Same format as the string the frame-count listener builds, so the first update does not
        // change the layout.
        statsLabel = new Label("Frames: 0 | Sent: 0 MB");
        
        Region spacer = new Region();
        // The spacer takes all spare width, pushing statsLabel to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        HBox box = new HBox(20, statusLabel, spacer, statsLabel);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #252526; -fx-background-radius: 5;");
        
        return box;
    }
    
    private void setupListeners() {
        connectButton.setOnAction(e -> handleConnect());
        
        streamButton.setOnAction(e -> handleStream());
        
        recordButton.setOnAction(e -> handleRecord());

        // Status text from the service replaces statusLabel, including the "Recording to:" message
        // set by handleRecord.
        streamingService.setStatusListener(status -> {
            Platform.runLater(() -> statusLabel.setText(status));
        });

        streamingService.setFrameCountListener(frames -> {
            // Byte and packet counts are read when the runnable runs, so they may be newer than
            // the frame count passed in.
            Platform.runLater(() -> {
                long bytes = streamingService.getBytesSent();
                // Converts bytes to mebibytes with two decimals, for example 5,242,880 bytes gives
                // "5.00".
                String mbSent = String.format("%.2f", bytes / (1024.0 * 1024.0));
                long audioPackets = streamingService.getAudioPacketsSent();
                String stats = "Frames: " + frames + " | Sent: " + mbSent + " MB";
                
                if (audioEnabledCheck.isSelected()) {
                    stats += " | Audio: " + audioPackets + " packets";
                    // Any packets turn the label green. With none after more than 30 frames it
                    // turns red. Up to 30 frames it is left as handleStream set it, giving capture
                    // time to start.
                    if (audioPackets > 0) {
                        audioStatusLabel.setText("Audio: Capturing ✓ (" + audioPackets + " packets)");
                        audioStatusLabel.setStyle("-fx-font-style: normal; -fx-text-fill: green;");
                    } else if (frames > 30) {
                        audioStatusLabel.setText("Audio: No data captured (check device)");
                        audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: red;");
                    }
                }
                statsLabel.setText(stats);
            });
        });

        streamingService.setPreviewListener(frame -> {
            // The checkbox is read when the frame arrives, before posting, so unticked frames are
            // never queued.
            if (showPreviewCheck.isSelected()) {
                Platform.runLater(() -> drawPreview(frame));
            }
        });
        
        streamingService.setErrorListener(ex -> {
            Platform.runLater(() -> {
                // Errors open a blocking dialog and are also kept in the status label once it
                // closes.
                showAlert("Error", ex.getMessage());
                statusLabel.setText("Error: " + ex.getMessage());
            });
        });
    }
    
    private void handleConnect() {
        // Disconnecting stops streaming and recording, re-enables the connection fields and the
        // quality controls, and resets and disables both stream and record.
        if (streamingService.isConnected()) {
            streamingService.disconnect();
            connectButton.setText("Connect");
            streamButton.setText("Start Streaming");
            streamButton.setDisable(true);
            recordButton.setText("Start Recording");
            recordButton.setStyle("");
            recordButton.setDisable(true);
            qualityPresetCombo.setDisable(false);
            compressionCombo.setDisable(false);
            screenCombo.setDisable(false);
            serverUrlField.setDisable(false);
            streamIdField.setDisable(false);
        } else {
            // Both inputs are trimmed, so whitespace-only input counts as empty.
            String serverUrl = serverUrlField.getText().trim();
            String streamId = streamIdField.getText().trim();
            
            if (serverUrl.isEmpty() || streamId.isEmpty()) {
                showAlert("Error", "Please enter server URL and stream ID");
                return;
            }
            
            try {
                // If connect throws, nothing below it runs. The button stays "Connect" and the
                // fields stay editable. Quality controls are not locked here, only when streaming
                // starts.
                streamingService.connect(serverUrl, streamId);
                connectButton.setText("Disconnect");
                streamButton.setDisable(false);
                serverUrlField.setDisable(true);
                streamIdField.setDisable(true);
            } catch (Exception ex) {
                showAlert("Connection Error", ex.getMessage());
                logger.error("Connection failed", ex);
            }
        }
    }
    
    private void handleStream() {
        if (streamingService.isStreaming()) {
            streamingService.stopStreaming();
            streamButton.setText("Start Streaming");
            recordButton.setDisable(true);
            qualityPresetCombo.setDisable(false);
            compressionCombo.setDisable(false);
            screenCombo.setDisable(false);
            audioStatusLabel.setText("Audio: Not started");
            audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");
        } else {
            // Apply quality settings
            QualityPreset preset = qualityPresetCombo.getValue();
            streamingService.setQualityPreset(preset);
            
            if (preset == QualityPreset.CUSTOM) {
                // Spinner values are sent only for CUSTOM. Other presets carry their own size and
                // fps.
                streamingService.setCustomResolution(
                    customWidthSpinner.getValue(),
                    customHeightSpinner.getValue(),
                    customFpsSpinner.getValue()
                );
            }
            
            streamingService.setCompressionMode(compressionCombo.getValue());
            
            // A selected index of -1 (empty screen list) skips setScreen. The bounds check also
            // guards against screens and combo ever differing in length.
            int screenIndex = screenCombo.getSelectionModel().getSelectedIndex();
            if (screenIndex >= 0 && screenIndex < screens.length) {
                try {
                    streamingService.setScreen(screens[screenIndex]);
                } catch (AWTException ex) {
                    // Aborts before streaming starts. The preset and compression already sent to
                    // the service keep the values set above.
                    showAlert("Error", "Failed to set screen: " + ex.getMessage());
                    return;
                }
            }
            
            // Handle audio settings
            boolean useDesktopAudio = audioEnabledCheck.isSelected() && desktopAudioRadio.isSelected();
            Mixer.Info selectedAudioMixer = null;
            
            if (audioEnabledCheck.isSelected()) {
                if (useDesktopAudio) {
                    audioStatusLabel.setText("Audio: Desktop Audio (WASAPI Loopback)");
                    audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: orange;");
                } else if (microphoneRadio.isSelected() && audioDeviceCombo.getValue() != null) {
                    int audioIndex = audioDeviceCombo.getSelectionModel().getSelectedIndex();
                    // The index is only valid because audioMixers and the combo items are rebuilt
                    // together. The check rejects the placeholder entry when the list is empty.
                    if (audioIndex >= 0 && audioIndex < audioMixers.size()) {
                        selectedAudioMixer = audioMixers.get(audioIndex);
                        audioStatusLabel.setText("Audio: Attempting to capture from " + selectedAudioMixer.getName());
                        audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: orange;");
                    }
                }
            } else {
                audioStatusLabel.setText("Audio: Disabled");
                audioStatusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");
            }
            
            try {
                // Only AWTException is caught here. On that failure the buttons and controls stay
                // in the not-streaming state.
                streamingService.startStreaming(selectedAudioMixer, useDesktopAudio);
                streamButton.setText("Stop Streaming");
                recordButton.setDisable(false);
                qualityPresetCombo.setDisable(true);
                compressionCombo.setDisable(true);
                screenCombo.setDisable(true);
            } catch (AWTException ex) {
                showAlert("Streaming Error", ex.getMessage());
                logger.error("Streaming failed", ex);
            }
        }
    }
    
    private void handleRecord() {
        // Toggles on the service's own flag rather than the button text.
        if (streamingService.isRecording()) {
            streamingService.stopRecording();
            recordButton.setText("Start Recording");
            recordButton.setStyle("");
        } else {
            String path = recordingPathField.getText().trim();
            // Only emptiness is checked. Whether the path exists or is writable is left to
            // startRecording, whose failure is reported by the catch below.
            if (path.isEmpty()) {
                showAlert("Error", "Please select a recording directory");
                return;
            }
            
            try {
                // startRecording returns the file path it chose, which is shown so the user knows
                // where the recording goes.
                String outputPath = streamingService.startRecording(path, formatCombo.getValue());
                recordButton.setText("Stop Recording");
                recordButton.setStyle("-fx-background-color: #ff6666;");
                statusLabel.setText("Recording to: " + outputPath);
            } catch (Exception ex) {
                showAlert("Recording Error", ex.getMessage());
                logger.error("Recording failed", ex);
            }
        }
    }
    
    private void drawPreview(BufferedImage frame) {
        // A null frame leaves the previous image on the canvas.
        if (frame == null) return;
        
        GraphicsContext gc = previewCanvas.getGraphicsContext2D();
        // Passing null makes SwingFXUtils allocate a new WritableImage for every frame.
        WritableImage fxImage = SwingFXUtils.toFXImage(frame, null);
        
        double canvasWidth = previewCanvas.getWidth();
        double canvasHeight = previewCanvas.getHeight();
        double scaleX = canvasWidth / frame.getWidth();
        double scaleY = canvasHeight / frame.getHeight();
        // Taking the smaller ratio fits the whole frame while keeping its aspect ratio. For a
        // 1280x1024 frame, scaleX is 0.5 and scaleY is 0.3515625, giving 450x360 drawn at x=95,
        // y=0.
        double scale = Math.min(scaleX, scaleY);
        
        double scaledWidth = frame.getWidth() * scale;
        double scaledHeight = frame.getHeight() * scale;
        double x = (canvasWidth - scaledWidth) / 2;
        double y = (canvasHeight - scaledHeight) / 2;
        
        gc.setFill(Color.BLACK);
        // Black fill clears the previous frame and leaves black bars wherever the scaled frame
        // does not cover the canvas.
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        gc.drawImage(fxImage, x, y, scaledWidth, scaledHeight);
    }
    
    private void showAlert(String title, String message) {
        // Every message, including validation prompts, uses the ERROR type. showAndWait blocks its
        // caller, which is always a UI handler or a runLater task.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Returns the VBox built in the constructor so the window can place it in a tab.
     */
    public VBox getContent() {
        return content;
    }
    
    public void cleanup() {
        // Makes the same disconnect call as the Disconnect button, but leaves the controls
        // untouched.
        streamingService.disconnect();
    }
}
