package me.valvavo.streamingclient;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.javalin.Javalin;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import me.valvavo.streamingclient.capture.ScreenCapture;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

import relay.RelayServer;

/**
 * Runs the JavaFX toolkit, the relay stand-in and a coloured second X screen for the tests.
 */
final class TestSupport {
    private static Frame secondScreenFill;

    private TestSupport() {
    }

    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void runFx(Runnable task) {
        onFx(() -> {
            task.run();
            return null;
        });
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static Javalin startRelay() {
        return RelayServer.start(0);
    }

    static String url(Javalin relay) {
        return "http://localhost:" + relay.port();
    }

    static String activeStreams(Javalin relay) {
        try (InputStream in = new URL(url(relay) + "/api/streams/active").openStream()) {
            return new String(in.readAllBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the labeled control with the given text, looking into titled panes' content too.
     */
    static <T extends Labeled> T find(Node node, Class<T> type, String text) {
        if (type.isInstance(node) && text.equals(((Labeled) node).getText())) {
            return type.cast(node);
        }
        if (node instanceof TitledPane && ((TitledPane) node).getContent() != null) {
            T found = find(((TitledPane) node).getContent(), type, text);
            if (found != null) {
                return found;
            }
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The open alert dialogs' titles, closed with OK once read.
     */
    static String closeAlerts() {
        return onFx(() -> {
            StringBuilder titles = new StringBuilder();
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    titles.append(((Stage) window).getTitle()).append(": ").append(pane.getContentText()).append('\n');
                    Platform.runLater(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
                }
            }
            return titles.toString();
        });
    }

    /**
     * Runs the action on the FX thread without waiting, as it may open a modal alert, and returns
     * the alerts seen up to the one with the expected title.
     */
    static String alertsFrom(Runnable action, String expectedTitle) throws InterruptedException {
        Platform.runLater(action);
        StringBuilder seen = new StringBuilder();
        await("an alert titled " + expectedTitle, () -> seen.append(closeAlerts()).indexOf(expectedTitle + ":") >= 0);
        Thread.sleep(300);
        return seen.append(closeAlerts()).toString();
    }

    static int pixel(Canvas canvas, int x, int y) {
        return onFx(() -> canvas.snapshot(null, null).getPixelReader().getArgb(x, y));
    }

    /**
     * Covers the second X screen with a red window, so frames captured from it can be told apart.
     */
    static void fillSecondScreenRed() throws Exception {
        if (secondScreenFill == null) {
            GraphicsDevice screen = ScreenCapture.getAvailableScreens()[1];
            GraphicsConfiguration config = screen.getDefaultConfiguration();
            secondScreenFill = new Frame(config);
            secondScreenFill.setUndecorated(true);
            secondScreenFill.setBackground(Color.RED);
            secondScreenFill.setBounds(config.getBounds());
            secondScreenFill.setVisible(true);
            ScreenCapture capture = new ScreenCapture(screen);
            await("the red second screen", () -> isRed(capture.captureScreen()));
        }
    }

    static boolean isRed(int rgb) {
        Color color = new Color(rgb);
        return color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60;
    }

    static boolean isRed(BufferedImage image) {
        return isRed(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    }

    /**
     * Width, height, frame count and frame rate of a recorded file, read back with FFmpeg.
     */
    static double[] probe(File video) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            int frames = 0;
            while (grabber.grabImage() != null) {
                frames++;
            }
            return new double[] {grabber.getImageWidth(), grabber.getImageHeight(), frames, grabber.getFrameRate()};
        }
    }

    /**
     * The first frame of a recorded file, decoded with FFmpeg.
     */
    static BufferedImage firstFrame(File video) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            return new Java2DFrameConverter().convert(grabber.grabImage());
        }
    }

    static File onlyFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length != 1) {
            fail("Expected one recording in " + dir);
        }
        return files[0];
    }
}
