package me.valvavo.streamingclient;

import static me.valvavo.streamingclient.TestSupport.activeStreams;
import static me.valvavo.streamingclient.TestSupport.await;
import static me.valvavo.streamingclient.TestSupport.field;
import static me.valvavo.streamingclient.TestSupport.onFx;
import static me.valvavo.streamingclient.TestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

import io.javalin.Javalin;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import me.valvavo.streamingclient.capture.AudioDeviceLister;
import me.valvavo.streamingclient.capture.StreamingService;
import me.valvavo.streamingclient.capture.ViewingService;
import me.valvavo.streamingclient.ui.MainWindow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest {
    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    @Test
    void startShowsStyledWindowWithBothTabs() throws Exception {
        Stage stage = onFx(() -> {
            Stage primary = new Stage();
            new StreamingClientApp().start(primary);
            return primary;
        });
        try {
            assertTrue(stage.isShowing());
            assertEquals("Streaming Client", stage.getTitle());
            TabPane tabs = (TabPane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0);
            assertEquals("Streamer,Viewer",
                    tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.joining(",")));
            assertTrue(stage.getScene().getStylesheets().get(0).endsWith("/styles.css"));
            // The dark stylesheet gives labels a light text colour, readable on the dark status bar.
            Label status = TestSupport.find(tabs.getTabs().get(0).getContent(), Label.class, "Ready");
            Color text = onFx(() -> (Color) status.getTextFill());
            assertTrue(text.getBrightness() > 0.6, "status text colour " + text);
        } finally {
            runFx(stage::close);
        }
    }

    @Test
    void closingTheWindowDisconnectsBothTabs() throws Exception {
        Javalin relay = TestSupport.startRelay();
        Stage stage = onFx(Stage::new);
        MainWindow window = onFx(() -> new MainWindow(stage));
        Object streamerTab = field(window, "streamerTab");
        Object viewerTab = field(window, "viewerTab");
        StreamingService streaming = field(streamerTab, "streamingService");
        ViewingService viewing = field(viewerTab, "viewingService");
        try {
            runFx(() -> {
                for (Object tab : new Object[] {streamerTab, viewerTab}) {
                    TestSupport.<TextField>field(tab, "serverUrlField").setText(TestSupport.url(relay));
                    TestSupport.<TextField>field(tab, "streamIdField").setText("closing");
                    TestSupport.<Button>field(tab, "connectButton").fire();
                }
            });
            assertTrue(streaming.isConnected() && viewing.isConnected());
            await("the stream to be listed", () -> activeStreams(relay).contains("closing"));

            runFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));

            assertFalse(streaming.isConnected());
            assertFalse(viewing.isConnected());
            await("the stream to leave the relay", () -> !activeStreams(relay).contains("closing"));
        } finally {
            runFx(stage::close);
            relay.stop();
        }
    }

    @Test
    void audioDeviceListerReportsNoDirectShowDevicesOffWindows() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AudioDeviceLister.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString().contains("No audio input devices found!"), out.toString());
        assertTrue(out.toString().contains("Enable 'Stereo Mix' or 'What U Hear'"));
    }
}
