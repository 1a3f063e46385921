package me.valvavo.streamingclient;

import static me.valvavo.streamingclient.TestSupport.activeStreams;
import static me.valvavo.streamingclient.TestSupport.alertsFrom;
import static me.valvavo.streamingclient.TestSupport.await;
import static me.valvavo.streamingclient.TestSupport.field;
import static me.valvavo.streamingclient.TestSupport.onFx;
import static me.valvavo.streamingclient.TestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import io.javalin.Javalin;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import me.valvavo.streamingclient.capture.AudioCapture;
import me.valvavo.streamingclient.capture.QualityPreset;
import me.valvavo.streamingclient.capture.StreamingService;
import me.valvavo.streamingclient.capture.ViewingService;
import me.valvavo.streamingclient.network.StreamWebSocketClient;
import me.valvavo.streamingclient.recording.VideoRecorder;
import me.valvavo.streamingclient.ui.StreamerTab;

import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamerTabTest {
    private static Javalin relay;
    private StreamerTab tab;

    @BeforeAll
    static void startRelay() {
        TestSupport.startFx();
        relay = TestSupport.startRelay();
    }

    @AfterAll
    static void stopRelay() {
        relay.stop();
    }

    @BeforeEach
    void createTab() {
        tab = onFx(StreamerTab::new);
    }

    @AfterEach
    void cleanup() {
        runFx(tab::cleanup);
    }

    private void connect(String url, String streamId) {
        TestSupport.<TextField>field(tab, "serverUrlField").setText(url);
        TestSupport.<TextField>field(tab, "streamIdField").setText(streamId);
        TestSupport.<Button>field(tab, "connectButton").fire();
    }

    /**
     * Connects and streams the second screen at 320x240, 10 fps.
     */
    private void streamSecondScreen(String streamId) throws Exception {
        TestSupport.fillSecondScreenRed();
        runFx(() -> {
            connect(TestSupport.url(relay), streamId);
            TestSupport.<ComboBox<QualityPreset>>field(tab, "qualityPresetCombo").setValue(QualityPreset.CUSTOM);
            TestSupport.<Spinner<Integer>>field(tab, "customWidthSpinner").getValueFactory().setValue(320);
            TestSupport.<Spinner<Integer>>field(tab, "customHeightSpinner").getValueFactory().setValue(240);
            TestSupport.<Spinner<Integer>>field(tab, "customFpsSpinner").getValueFactory().setValue(10);
            TestSupport.<ComboBox<String>>field(tab, "screenCombo").getSelectionModel().select(1);
            TestSupport.<Button>field(tab, "streamButton").fire();
        });
    }

    @Test
    void connectIsConfirmedAndDisconnectLeavesTheRelay() throws Exception {
        Button connectButton = field(tab, "connectButton");
        Label status = field(tab, "statusLabel");
        runFx(() -> connect(TestSupport.url(relay), "confirm"));

        assertEquals("Disconnect", connectButton.getText());
        await("the relay's confirmation", () -> onFx(status::getText).equals("Server confirmed streaming"));
        assertTrue(activeStreams(relay).contains("\"confirm\""));

        runFx(connectButton::fire);
        assertEquals("Connect", connectButton.getText());
        await("the stream to leave the relay", () -> !activeStreams(relay).contains("confirm"));
    }

    @Test
    void missingFieldsAndUnreachableServerShowErrors() throws Exception {
        String alerts = alertsFrom(() -> connect(TestSupport.url(relay), "  "), "Error");
        assertTrue(alerts.contains("Please enter server URL and stream ID"), alerts);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        alerts = alertsFrom(() -> connect("http://localhost:" + closedPort, "unreachable"), "Connection Error");
        assertTrue(alerts.contains("Connection Error: Failed to connect to server"), alerts);
        assertEquals("Connect", TestSupport.<Button>field(tab, "connectButton").getText());
    }

    @Test
    void streamsTheChosenScreenAtTheCustomSize() throws Exception {
        ViewingService viewer = new ViewingService();
        List<BufferedImage> frames = new CopyOnWriteArrayList<>();
        viewer.setFrameListener(frames::add);
        viewer.connect(TestSupport.url(relay), "screen");
        try {
            streamSecondScreen("screen");
            await("frames at the viewer", () -> frames.size() >= 3);
            BufferedImage frame = frames.get(frames.size() - 1);
            assertEquals(320, frame.getWidth());
            assertEquals(240, frame.getHeight());
            assertTrue(TestSupport.isRed(frame), "the frame shows the second screen");

            Canvas preview = field(tab, "previewCanvas");
            await("the preview", () -> TestSupport.isRed(TestSupport.pixel(preview, 320, 180)));
            Label stats = field(tab, "statsLabel");
            await("the stats", () -> onFx(stats::getText).matches("Frames: [1-9]\\d* \\| Sent: \\d+[.,]\\d\\d MB \\| Audio: 0 packets"));
        } finally {
            viewer.disconnect();
        }
    }

    @Test
    void microphoneAudioCarriesTheSoundPlayedIntoTheSink() throws Exception {
        List<byte[]> audio = new CopyOnWriteArrayList<>();
        StreamWebSocketClient listener = new StreamWebSocketClient(new URI(TestSupport.url(relay).replace("http", "ws") + "/stream")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                registerAsViewer("mic");
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (bytes.get() == FrameType.AUDIO.ordinal()) {
                    byte[] payload = new byte[bytes.remaining()];
                    bytes.get(payload);
                    audio.add(payload);
                }
            }
        };
        listener.connectBlocking();
        Thread tone = playTone(6);
        try {
            runFx(() -> {
                connect(TestSupport.url(relay), "mic");
                TestSupport.<ComboBox<QualityPreset>>field(tab, "qualityPresetCombo").setValue(QualityPreset.LOW);
                TestSupport.<RadioButton>field(tab, "microphoneRadio").setSelected(true);
                ComboBox<String> devices = field(tab, "audioDeviceCombo");
                devices.setValue(devices.getItems().stream().filter(name -> name.startsWith("default")).findFirst().orElseThrow());
                TestSupport.<Button>field(tab, "streamButton").fire();
            });
            await("audio holding the tone", () -> audio.stream().anyMatch(packet -> peak(packet) > 3000));
            StreamingService service = field(tab, "streamingService");
            assertTrue(service.getAudioPacketsSent() > 0);
        } finally {
            listener.close();
            tone.interrupt();
        }
    }

    @Test
    void microphoneCaptureRunsAtARateWhose50MsAreNoWholeFrames() throws Exception {
        AudioCapture capture = new AudioCapture();
        capture.setSampleRate(22050);
        AtomicLong captured = new AtomicLong();
        capture.setAudioDataListener((data, length) -> captured.addAndGet(length));
        capture.startCapture();
        try {
            await("a second of audio at 22050 Hz", () -> captured.get() >= 22050 * 4);
        } finally {
            capture.stopCapture();
        }
    }

    @Test
    void desktopAudioOffWindowsWarnsAndVideoStillStreams() throws Exception {
        StreamingService service = new StreamingService();
        List<String> statuses = new CopyOnWriteArrayList<>();
        service.setStatusListener(statuses::add);
        service.setQualityPreset(QualityPreset.LOW);
        service.connect(TestSupport.url(relay), "desktop");
        try {
            service.startStreaming(null, true);
            await("frames sent", () -> service.getFramesSent() >= 3);
            assertTrue(statuses.stream().anyMatch(status -> status.startsWith("Warning: Audio capture unavailable")
                    && status.contains("only available on Windows")), statuses.toString());
            assertEquals(0, service.getAudioPacketsSent());
        } finally {
            service.disconnect();
        }
    }

    @Test
    void recordingWhileStreamingWritesTheStreamedFrames(@TempDir File dir) throws Exception {
        streamSecondScreen("recorded");
        Button record = field(tab, "recordButton");
        runFx(() -> {
            TestSupport.<TextField>field(tab, "recordingPathField").setText(dir.getPath());
            TestSupport.<ComboBox<VideoRecorder.VideoFormat>>field(tab, "formatCombo").setValue(VideoRecorder.VideoFormat.MP4);
            record.fire();
        });
        assertEquals("Stop Recording", record.getText());
        StreamingService service = field(tab, "streamingService");
        await("recorded frames", () -> service.getVideoRecorder().getFrameCount() >= 5);
        runFx(record::fire);
        assertFalse(service.isRecording());

        File file = TestSupport.onlyFile(dir);
        double[] video = TestSupport.probe(file);
        assertEquals(320, video[0]);
        assertEquals(240, video[1]);
        assertTrue(video[2] >= 5, "frames: " + video[2]);
        assertTrue(TestSupport.isRed(TestSupport.firstFrame(file)), "the recording shows the red second screen");
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /**
     * Plays a 440 Hz tone into the default output, the PulseAudio null sink.
     */
    private static Thread playTone(int seconds) {
        Thread thread = new Thread(() -> {
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            byte[] samples = new byte[44100 * 4 * seconds];
            for (int i = 0; i < samples.length / 4; i++) {
                short value = (short) (Math.sin(2 * Math.PI * 440 * i / 44100) * 12000);
                samples[4 * i] = samples[4 * i + 2] = (byte) value;
                samples[4 * i + 1] = samples[4 * i + 3] = (byte) (value >> 8);
            }
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                for (int offset = 0; offset < samples.length && !Thread.currentThread().isInterrupted(); offset += 17640) {
                    line.write(samples, offset, Math.min(17640, samples.length - offset));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "Tone");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
