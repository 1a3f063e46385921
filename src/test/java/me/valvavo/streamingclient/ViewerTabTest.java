/*
 * Drives a ViewerTab against a local relay, while one streamer shared by all tests publishes the
 * red second screen under the ID "watched". Each test builds a fresh tab on the JavaFX thread,
 * points its server URL field at the relay and reaches private controls through TestSupport.field.
 * Actions run through runFx, and results that arrive asynchronously, such as frames, list contents
 * and status text, are polled with await. The tests cover the active-stream list with double-click
 * watching, drawing and clearing the canvas, recording while watching, and the fullscreen window.
 */
package me.valvavo.streamingclient;

import static me.valvavo.streamingclient.TestSupport.await;
import static me.valvavo.streamingclient.TestSupport.field;
import static me.valvavo.streamingclient.TestSupport.isRed;
import static me.valvavo.streamingclient.TestSupport.onFx;
import static me.valvavo.streamingclient.TestSupport.pixel;
import static me.valvavo.streamingclient.TestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import io.javalin.Javalin;
import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import me.valvavo.streamingclient.capture.ScreenCapture;
import me.valvavo.streamingclient.capture.StreamingService;
import me.valvavo.streamingclient.capture.ViewingService;
import me.valvavo.streamingclient.recording.VideoRecorder;
import me.valvavo.streamingclient.ui.ViewerTab;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerTabTest {
    /**
     * The relay and streamer are static: they start once before all tests and stop after them.
     */
    private static Javalin relay;
    private static StreamingService streamer;
    private ViewerTab tab;
    private ViewingService viewing;
    private Button connectButton;

    @BeforeAll
    static void startStream() throws Exception {
        // The JavaFX toolkit must run before any tab is built, and the relay must run before the
        // streamer connects to its URL.
        TestSupport.startFx();
        // Painting the second screen red lets tests recognise streamed frames with isRed.
        TestSupport.fillSecondScreenRed();
        relay = TestSupport.startRelay();
        streamer = startStreamer("watched");
    }

    @AfterAll
    static void stopStream() {
        streamer.disconnect();
        relay.stop();
    }

    /**
     * Streams the red second screen at 320x240, 10 fps.
     */
    private static StreamingService startStreamer(String streamId) throws Exception {
        StreamingService service = new StreamingService();
        service.setAudioEnabled(false);
        service.setCustomResolution(320, 240, 10);
        // Index 1 needs at least two screens; it is the screen painted red above.
        service.setScreen(ScreenCapture.getAvailableScreens()[1]);
        service.connect(TestSupport.url(relay), streamId);
        // Streaming starts only after connect has registered the ID with the relay.
        service.startStreaming();
        return service;
    }

    @BeforeEach
    void createTab() {
        // Each test gets a new tab, cleaned up after it, so no connection or recording carries
        // over.
        tab = onFx(ViewerTab::new);
        viewing = field(tab, "viewingService");
        connectButton = field(tab, "connectButton");
        runFx(() -> TestSupport.<TextField>field(tab, "serverUrlField").setText(TestSupport.url(relay)));
    }

    @AfterEach
    void cleanup() {
        runFx(tab::cleanup);
    }

    /**
     * Setting the ID and firing connect in one FX task means connect reads the new ID.
     */
    private void watch(String streamId) {
        runFx(() -> {
            TestSupport.<TextField>field(tab, "streamIdField").setText(streamId);
            connectButton.fire();
        });
    }

    @Test
    void activeStreamsAreListedAndDoubleClickWatches() throws Exception {
        StreamingService listed = startStreamer("listed");
        ListView<String> list = field(tab, "activeStreamsList");
        // The checkbox is found by its label text; auto-refresh fills the list without pressing
        // refresh, and it is switched off again so no later refresh changes the list while the
        // test clicks it.
        CheckBox autoRefresh = TestSupport.find(tab.getContent(), CheckBox.class, "Auto-refresh every 5 seconds");
        runFx(() -> autoRefresh.setSelected(true));
        await("the listed streams", () -> onFx(() -> list.getItems().contains("listed") && list.getItems().contains("watched")));
        runFx(() -> autoRefresh.setSelected(false));

        runFx(() -> {
            list.getSelectionModel().select("listed");
            // The click count of 2 makes this a double click on the selected "listed" entry.
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        // The button text is checked right after the click, so it must change synchronously.
        assertEquals("Disconnect", connectButton.getText());
        assertEquals("listed", viewing.getStreamId());
        await("frames of the listed stream", () -> viewing.getFramesReceived() > 0);

        listed.disconnect();
        // The relay's list is JSON text, so the quoted ID is searched; waiting here keeps the
        // refresh below from still seeing the ended stream.
        await("the relay to drop the ended stream", () -> !TestSupport.activeStreams(relay).contains("\"listed\""));
        Button refresh = field(tab, "refreshButton");
        runFx(refresh::fire);
        await("the ended stream to leave the list", () -> onFx(() -> !list.getItems().contains("listed")));
        // Only the ended stream leaves; the shared stream stays listed.
        assertTrue(list.getItems().contains("watched"));
    }

    @Test
    void watchingDrawsFramesAndDisconnectClearsTheCanvas() throws Exception {
        Canvas canvas = field(tab, "viewCanvas");
        Label stats = field(tab, "statsLabel");
        watch("watched");
        await("a frame on the canvas", () -> isRed(pixel(canvas, 200, 100)));
        // Needs at least one frame, a received size with either a dot or a comma as decimal
        // separator, and the streamer's 320x240 resolution.
        await("the stats", () -> onFx(stats::getText)
                .matches("Frames: [1-9]\\d* \\| Received: \\d+[.,]\\d\\d MB \\| Resolution: 320x240"));

        // While connected, the button disconnects; the snapshot in the same FX task reads the
        // canvas straight after that.
        int cleared = onFx(() -> {
            connectButton.fire();
            return canvas.snapshot(null, null).getPixelReader().getArgb(200, 100);
        });
        // The pixel must be opaque 0xFF1E1E1E instead of red, so the canvas has been cleared.
        assertEquals(0xFF1E1E1E, cleared);
        assertFalse(viewing.isConnected());
        await("the socket to close", () -> onFx(() -> TestSupport.<Label>field(tab, "statusLabel").getText()).startsWith("Disconnected: "));
        // The count must stay unchanged over 500 ms, so no frame is counted after disconnecting.
        long received = viewing.getFramesReceived();
        Thread.sleep(500);
        assertEquals(received, viewing.getFramesReceived());
    }

    @Test
    void recordingWhileWatchingWritesReceivedFramesAtEstimatedFps(@TempDir File dir) throws Exception {
        runFx(() -> {
            // The rate is set to 12, unlike the stream's 10 fps, so the probe shows the file takes
            // the spinner's value.
            TestSupport.<Spinner<Integer>>field(tab, "fpsSpinner").getValueFactory().setValue(12);
            TestSupport.<TextField>field(tab, "recordingPathField").setText(dir.getPath());
            TestSupport.<ComboBox<VideoRecorder.VideoFormat>>field(tab, "formatCombo").setValue(VideoRecorder.VideoFormat.MKV);
        });
        watch("watched");
        // Recording starts only once frames are arriving.
        await("the first frame", () -> viewing.getFramesReceived() > 0);
        Button record = field(tab, "recordButton");
        runFx(record::fire);
        assertEquals("Stop Recording", record.getText());
        // Waits until the tab's recorder holds at least five frames; the second fire then stops
        // it.
        await("recorded frames", () -> viewing.getVideoRecorder().getFrameCount() >= 5);
        runFx(record::fire);

        // The recording folder must hold just this one file, sized like the stream at 320x240.
        double[] video = TestSupport.probe(TestSupport.onlyFile(dir));
        assertEquals(320, video[0]);
        assertEquals(240, video[1]);
        assertTrue(video[2] >= 5, "frames: " + video[2]);
        assertEquals(12, video[3], 0.01);
    }

    @Test
    void fullscreenDrawsFramesAndEscapeLeavesIt() throws Exception {
        watch("watched");
        Button fullscreen = field(tab, "fullscreenButton");
        runFx(fullscreen::fire);
        Stage stage = field(tab, "fullscreenStage");
        assertTrue(stage.isShowing());
        assertEquals("Exit Fullscreen", fullscreen.getText());
        Canvas canvas = field(tab, "fullscreenCanvas");
        // The fullscreen canvas must show red at this point once frames are drawn to it.
        await("a frame on the fullscreen canvas", () -> isRed(pixel(canvas, 960, 540)));

        // Escape is fired on the fullscreen scene, and the window closes and the button text
        // resets before runFx returns.
        runFx(() -> Event.fireEvent(stage.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE,
                false, false, false, false)));
        assertFalse(stage.isShowing());
        assertEquals("Fullscreen", fullscreen.getText());
    }
}
