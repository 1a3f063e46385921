/*
 * Joins a relay stream as a viewer and decodes each binary WebSocket message as an image with
 * ImageIO. Each decoded frame goes to a listener and, while recording, to a local recorder.
 * connect registers on open and sets watching. handleFrame runs once per binary message on the
 * socket's callback thread, updating the latest frame, the tracked resolution and the counters.
 * Recording takes its size from the last decoded frame and its rate from a caller-set estimate, so
 * before any frame arrives it uses the 1920x1080 defaults.
 */
package me.valvavo.streamingclient.capture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import me.valvavo.streamingclient.network.StreamWebSocketClient;
import me.valvavo.streamingclient.recording.VideoRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level viewing service for receiving streams from the relay server.
 * Can connect to a stream, receive frames, and optionally record them.
 */
public class ViewingService {
    private static final Logger logger = LoggerFactory.getLogger(ViewingService.class);

    private StreamWebSocketClient webSocketClient;
    private VideoRecorder videoRecorder;

    // State
    private final AtomicBoolean watching = new AtomicBoolean(false);
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicLong framesReceived = new AtomicLong(0);
    private final AtomicLong framesDropped = new AtomicLong(0);

    // Stream info
    private String serverUrl;
    private String streamId;
    /**
     * Replaced by each successfully decoded frame; null until the first one.
     */
    private BufferedImage latestFrame;
    /**
     * Defaults that hold until the first decoded frame; startRecording uses whatever values are
     * current.
     */
    private int frameWidth = 1920;
    private int frameHeight = 1080;
    /**
     * Not measured from incoming frames; only setEstimatedFps changes it.
     */
    private int estimatedFps = 30;

    // Listeners
    private Consumer<String> statusListener;
    private Consumer<BufferedImage> frameListener;
    private Consumer<Exception> errorListener;
    private Consumer<Long> frameCountListener;

    public ViewingService() {
        this.videoRecorder = new VideoRecorder();
    }

    /**
     * Connects to a stream on the relay server.
     *
     * @param serverUrl The server URL (e.g., http://localhost:8080)
     * @param streamId The stream ID to view
     * @throws Exception if connection fails
     */
    public void connect(String serverUrl, String streamId) throws Exception {
        this.serverUrl = serverUrl;
        this.streamId = streamId;

        // Build WebSocket URL
        String wsUrl = serverUrl
                .replace("http://", "ws://")
                .replace("https://", "wss://");
        if (!wsUrl.endsWith("/stream")) {
            wsUrl += "/stream";
        }

        webSocketClient = new StreamWebSocketClient(new URI(wsUrl));
        webSocketClient.setOnConnected(() -> {
            webSocketClient.registerAsViewer(streamId);
            notifyStatus("Connected and watching stream: " + streamId);
            // Set only once the socket opens; the disconnect callback clears it.
            watching.set(true);
        });
        webSocketClient.setOnTextMessage(message -> {
            logger.debug("Server message: {}", message);
            if (message.startsWith("WATCHING:")) {
                notifyStatus("Server confirmed watching");
            }
        });
        // Every binary message is treated as an encoded image, and one that cannot be decoded is
        // counted as dropped.
        webSocketClient.setOnBinaryMessage(this::handleFrame);
        webSocketClient.setOnDisconnected(reason -> {
            notifyStatus("Disconnected: " + reason);
            watching.set(false);
        });
        webSocketClient.setOnError(e -> {
            if (errorListener != null) {
                errorListener.accept(e);
            }
        });

        webSocketClient.connectBlocking(5, TimeUnit.SECONDS);

        if (!webSocketClient.isOpen()) {
            throw new Exception("Failed to connect to server");
        }
    }

    private void handleFrame(ByteBuffer data) {
        try {
            // Copies exactly the remaining bytes; reading them advances the buffer's position.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);

            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no registered reader recognises the bytes, so that
            // case counts as dropped rather than throwing.
            if (frame != null) {
                // Update resolution when it changes
                if (frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
                    frameWidth = frame.getWidth();
                    frameHeight = frame.getHeight();
                    logger.info("Stream resolution: {}x{}", frameWidth, frameHeight);
                }

                latestFrame = frame;
                framesReceived.incrementAndGet();

                // Notify listener
                if (frameListener != null) {
                    frameListener.accept(frame);
                }

                // Add to recording if active
                if (recording.get()) {
                    // The recorder is fed after the frame listener, only while the recording flag
                    // is set.
                    videoRecorder.addFrame(frame);
                }

                // Update frame count
                if (frameCountListener != null) {
                    frameCountListener.accept(framesReceived.get());
                }
            } else {
                framesDropped.incrementAndGet();
            }

        } catch (Exception e) {
            // Any decode or listener exception is counted and logged, so one bad message does not
            // stop later ones.
            framesDropped.incrementAndGet();
            logger.warn("Failed to decode frame: {}", e.getMessage());
        }
    }

    /**
     * Stops watching and disconnects from the server.
     */
    public void disconnect() {
        watching.set(false);
        // Recording is stopped before the socket is closed.
        stopRecording();

        // The reference is cleared only for an open client, as in StreamingService.
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.close();
            webSocketClient = null;
        }
        notifyStatus("Disconnected from stream");
    }

    /**
     * Starts recording the stream to a local file.
     *
     * @param outputDir The output directory
     * @param format The video format
     * @return The output file path
     * @throws Exception if recording fails to start
     */
    public String startRecording(String outputDir, VideoRecorder.VideoFormat format) throws Exception {
        if (recording.get()) {
            throw new IllegalStateException("Already recording");
        }

        // Uses the current resolution and estimate, e.g. 1280*720*30/10 = 2,764,800.
        int bitrate = frameWidth * frameHeight * estimatedFps / 10;
        String path = videoRecorder.startRecording(outputDir, frameWidth, frameHeight, estimatedFps, bitrate, format);
        // Set only after the recorder returned a path, so a failed start leaves recording off.
        recording.set(true);
        notifyStatus("Recording started: " + path);
        return path;
    }

    /**
     * Stops recording.
     */
    public void stopRecording() {
        if (!recording.get()) {
            return;
        }

        videoRecorder.stopRecording();
        recording.set(false);
        // Reports the recorder's own output path after it has stopped.
        notifyStatus("Recording stopped: " + videoRecorder.getOutputPath());
    }

    private void notifyStatus(String status) {
        if (statusListener != null) {
            statusListener.accept(status);
        }
    }

    // Getters and setters

    public void setStatusListener(Consumer<String> listener) {
        this.statusListener = listener;
    }

    public void setFrameListener(Consumer<BufferedImage> listener) {
        this.frameListener = listener;
    }

    public void setErrorListener(Consumer<Exception> listener) {
        this.errorListener = listener;
    }

    public void setFrameCountListener(Consumer<Long> listener) {
        this.frameCountListener = listener;
    }

    public boolean isWatching() {
        return watching.get();
    }

    public boolean isRecording() {
        return recording.get();
    }

    public boolean isConnected() {
        return webSocketClient != null && webSocketClient.isOpen();
    }

    public long getFramesReceived() {
        return framesReceived.get();
    }

    public long getFramesDropped() {
        return framesDropped.get();
    }

    public long getBytesReceived() {
        return webSocketClient != null ? webSocketClient.getBytesReceived() : 0;
    }

    public BufferedImage getLatestFrame() {
        return latestFrame;
    }

    public String getStreamId() {
        return streamId;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public VideoRecorder getVideoRecorder() {
        return videoRecorder;
    }

    /**
     * Read only by startRecording, so it affects recordings started after the call.
     */
    public void setEstimatedFps(int fps) {
        this.estimatedFps = fps;
    }
}
