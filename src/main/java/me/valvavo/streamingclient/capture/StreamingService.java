/*
 * Captures the screen on a fixed-rate schedule, encodes each frame and sends it as a binary
 * message over a WebSocket to a relay server. It can also forward microphone or desktop audio
 * packets over the same socket and hand raw frames to a local recorder. connect has to open the
 * socket first. startStreaming then builds a ScreenCapture from the current preset, compression
 * mode and device, and schedules captureAndSendFrame on one daemon thread. The atomic streaming
 * flag is shared by that capture tick, the audio callback and stopStreaming, and it gates both
 * senders.
 */
package me.valvavo.streamingclient.capture;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sound.sampled.Mixer;

import me.valvavo.streamingclient.network.StreamWebSocketClient;
import me.valvavo.streamingclient.recording.VideoRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level capture/streaming service.
 * Handles screen capture and WebSocket streaming to the server.
 */
public class StreamingService {
    private static final Logger logger = LoggerFactory.getLogger(StreamingService.class);

    // Components
    private ScreenCapture screenCapture;
    private AudioCapture audioCapture;
    private DesktopAudioCapture desktopAudioCapture;
    private StreamWebSocketClient webSocketClient;
    private VideoRecorder videoRecorder;
    /**
     * Created fresh by each startStreaming and set to null by stopStreaming, because an executor
     * that has been shut down cannot be rescheduled.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> captureTask;
    private GraphicsDevice screenDevice;

    // State
    private final AtomicBoolean streaming = new AtomicBoolean(false);
    private final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Read only when streaming starts, so changing it mid-stream has no effect until the next
     * start.
     */
    private final AtomicBoolean audioEnabled = new AtomicBoolean(true);
    private final AtomicLong framesSent = new AtomicLong(0);
    /**
     * Counts only ticks that threw IOException while capturing, encoding or sending.
     */
    private final AtomicLong framesDropped = new AtomicLong(0);
    private final AtomicLong audioPacketsSent = new AtomicLong(0);

    // Configuration
    private String serverUrl;
    private String streamId;
    private QualityPreset qualityPreset = QualityPreset.HIGH;
    private ScreenCapture.CompressionMode compressionMode = ScreenCapture.CompressionMode.MEDIUM;
    /**
     * The three custom values are used only while qualityPreset is CUSTOM.
     */
    private int customWidth = 1920;
    private int customHeight = 1080;
    private int customFps = 30;

    // Listeners
    private Consumer<String> statusListener;
    private Consumer<Long> frameCountListener;
    private Consumer<Exception> errorListener;
    private Consumer<BufferedImage> previewListener;

    public StreamingService() {
        this.videoRecorder = new VideoRecorder();
    }

    /**
     * Connects to the relay server and registers as a streamer.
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
        // Registration waits for the socket to open and uses the streamId passed to this call.
        webSocketClient.setOnConnected(() -> {
            webSocketClient.registerAsStreamer(streamId);
            notifyStatus("Connected and registered as streamer: " + streamId);
        });
        webSocketClient.setOnTextMessage(message -> {
            logger.debug("Server message: {}", message);
            if (message.startsWith("STREAMING:")) {
                notifyStatus("Server confirmed streaming");
            }
        });
        webSocketClient.setOnDisconnected(reason -> {
            notifyStatus("Disconnected: " + reason);
            // When the socket drops, the capture thread and audio are torn down too, so no ticks
            // keep encoding for a dead connection.
            stopStreaming();
        });
        webSocketClient.setOnError(e -> {
            if (errorListener != null) {
                errorListener.accept(e);
            }
        });

        // The boolean result is ignored; the isOpen check below decides success after at most five
        // seconds.
        webSocketClient.connectBlocking(5, TimeUnit.SECONDS);

        // On failure the field still holds the unopened client, so isConnected reports false
        // rather than throwing.
        if (!webSocketClient.isOpen()) {
            throw new Exception("Failed to connect to server");
        }
    }

    /**
     * Starts screen capture and streaming to the server.
     *
     * @throws AWTException if screen capture fails
     */
    public void startStreaming() throws AWTException {
        startStreaming(null, false);
    }

    /**
     * Starts screen capture and streaming to the server with optional audio.
     *
     * @param audioMixer the audio device to capture from
     * @throws AWTException if screen capture fails
     */
    public void startStreaming(Mixer.Info audioMixer) throws AWTException {
        startStreaming(audioMixer, false);
    }

    /**
     * Starts screen capture and streaming to the server with optional audio.
     *
     * @param audioMixer the audio device to capture from (for microphone)
     * @param useDesktopAudio if true, captures desktop audio via WASAPI loopback
     * @throws AWTException if screen capture fails
     */
    public void startStreaming(Mixer.Info audioMixer, boolean useDesktopAudio) throws AWTException {
        // A second start while streaming is a no-op, so new preset or compression settings apply
        // only after a stop and restart.
        if (streaming.get()) {
            return;
        }

        // Configure screen capture
        screenCapture = screenDevice != null ? new ScreenCapture(screenDevice) : new ScreenCapture();
        screenCapture.setCompressionMode(compressionMode);

        int width, height, fps;
        // Either the custom triple or the preset's values, e.g. CUSTOM after
        // setCustomResolution(1280, 720, 60) gives 1280x720 at 60 fps.
        if (qualityPreset == QualityPreset.CUSTOM) {
            width = customWidth;
            height = customHeight;
            fps = customFps;
        } else {
            width = qualityPreset.getWidth();
            height = qualityPreset.getHeight();
            fps = qualityPreset.getFps();
        }
        screenCapture.setTargetResolution(width, height);

        // Configure audio capture if enabled
        if (audioEnabled.get()) {
            // Audio failure is not fatal: both references are cleared so the status below reports
            // no audio, and video streaming still starts.
            try {
                if (useDesktopAudio) {
                    // Use desktop audio capture (streams audio packets directly)
                    desktopAudioCapture = new DesktopAudioCapture();
                    desktopAudioCapture.setAudioDataListener(this::handleAudioData);
                    desktopAudioCapture.startCapture();
                    logger.info("Desktop audio capture started (WASAPI loopback)");
                } else {
                    // Use microphone capture (streams audio packets directly)
                    audioCapture = new AudioCapture();
                    audioCapture.setAudioDataListener(this::handleAudioData);

                    if (audioMixer != null) {
                        audioCapture.startCapture(audioMixer);
                        logger.info("Audio capture started with device: {}", audioMixer.getName());
                    } else {
                        audioCapture.startCapture();
                        logger.info("Audio capture started with default device");
                    }
                }

                // Reached only when the chosen capture started without throwing; otherwise the
                // count from an earlier session is kept.
                audioPacketsSent.set(0);
            } catch (Exception e) {
                logger.warn("Failed to start audio capture: {}", e.getMessage());
                notifyStatus("Warning: Audio capture unavailable - " + e.getMessage());
                audioCapture = null;
                desktopAudioCapture = null;
            }
        }

        // Create executor for frame capture
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ScreenCapture-Thread");
            t.setDaemon(true);
            return t;
        });

        // Integer division: 30 fps gives 33 ms (about 30.3 ticks a second) and 60 fps gives 16 ms.
        // An fps of 0 throws ArithmeticException here. An fps above 1000 gives 0, which
        // scheduleAtFixedRate rejects with IllegalArgumentException.
        long frameInterval = 1000 / fps;

        // Set before scheduling so the first tick, which runs with zero delay, is not skipped by
        // the guard in captureAndSendFrame.
        streaming.set(true);
        framesSent.set(0);
        framesDropped.set(0);

        // Start capture task
        captureTask = executor.scheduleAtFixedRate(this::captureAndSendFrame, 0, frameInterval, TimeUnit.MILLISECONDS);

        // Audio counts as active only if a capture reference survived the try block above.
        boolean audioActive = audioCapture != null || desktopAudioCapture != null;
        String audioStatus = audioActive ? " with audio" : "";
        notifyStatus("Streaming started at " + width + "x" + height + " @ " + fps + "fps" + audioStatus);
        logger.info("Started streaming: {}x{} @ {}fps, compression: {}, audio: {}", width, height, fps, compressionMode, audioActive);
    }

    /**
     * Stops streaming.
     */
    public void stopStreaming() {
        // Cleared first, in one step with the check so that a stop from the socket thread and one
        // from the UI never both run, and so that any capture tick or audio callback already in
        // flight returns early instead of sending.
        if (!streaming.getAndSet(false)) {
            return;
        }

        if (captureTask != null) {
            // cancel(false) lets a tick that is already running finish rather than interrupting it
            // mid-send.
            captureTask.cancel(false);
            captureTask = null;
        }

        if (executor != null) {
            executor.shutdown();
            try {
                // The result is ignored. After two seconds, stopping carries on even if a tick is
                // still running.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }

        // Stop audio capture
        if (audioCapture != null) {
            // Audio is stopped after the capture thread, so the flag already blocks any packet
            // delivered during shutdown.
            audioCapture.stopCapture();
            audioCapture = null;
        }
        if (desktopAudioCapture != null) {
            desktopAudioCapture.stopCapture();
            desktopAudioCapture = null;
        }

        notifyStatus("Streaming stopped");
        logger.info("Streaming stopped. Frames sent: {}, Frames dropped: {}, Audio packets sent: {}",
                framesSent.get(), framesDropped.get(), audioPacketsSent.get());
    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        // Stopping comes before closing the socket. The close may fire onDisconnected, whose
        // stopStreaming then returns at the getAndSet guard.
        stopStreaming();
        stopRecording();

        // The reference is cleared only for an open client; a client that is already closed stays
        // referenced.
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    /**
     * Starts recording to a local file.
     */
    public String startRecording(String outputDir, VideoRecorder.VideoFormat format) throws Exception {
        if (recording.get()) {
            throw new IllegalStateException("Already recording");
        }

        // Same preset selection as startStreaming, so recorded dimensions match the stream's
        // target resolution.
        int width, height, fps;
        if (qualityPreset == QualityPreset.CUSTOM) {
            width = customWidth;
            height = customHeight;
            fps = customFps;
        } else {
            width = qualityPreset.getWidth();
            height = qualityPreset.getHeight();
            fps = qualityPreset.getFps();
        }

        // Pixels times fps over ten, in int arithmetic, e.g. 1920*1080*30 = 62,208,000, which
        // becomes 6,220,800.
        int bitrate = width * height * fps / 10;
        String path = videoRecorder.startRecording(outputDir, width, height, fps, bitrate, format);
        // Set only after the recorder returned a path; if it throws, the flag stays false and a
        // retry is allowed.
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
        notifyStatus("Recording stopped");
    }

    /**
     * Runs on the capture thread once per tick. The raw frame goes to the preview and the recorder
     * before encoding, so both still get frames while the socket is closed.
     */
    private void captureAndSendFrame() {
        // Catches a tick that was already queued when stopStreaming cleared the flag.
        if (!streaming.get()) {
            return;
        }

        try {
            BufferedImage frame = screenCapture.captureScreen();

            // Notify preview listener
            if (previewListener != null) {
                previewListener.accept(frame);
            }

            // Add to recording if active
            if (recording.get()) {
                videoRecorder.addFrame(frame);
            }

            // Send to server
            byte[] encoded = screenCapture.encodeImage(frame);
            // Frames are encoded even with no open socket, but they are counted and reported only
            // when actually sent.
            if (webSocketClient != null && webSocketClient.isOpen()) {
                webSocketClient.sendFrame(encoded);
                framesSent.incrementAndGet();

                if (frameCountListener != null) {
                    frameCountListener.accept(framesSent.get());
                }
            }

        } catch (IOException e) {
            // Only IOException is counted here. Any other exception escapes the task, and a
            // scheduleAtFixedRate task that throws is not run again.
            framesDropped.incrementAndGet();
            logger.warn("Failed to capture/send frame: {}", e.getMessage());
        }
    }

    /**
     * Handles captured audio data and sends it to the server.
     *
     * @param audioData the captured audio data
     * @param length the number of valid bytes in the array
     */
    private void handleAudioData(byte[] audioData, int length) {
        // Called on the audio component's thread; it drops packets whenever streaming has stopped
        // or the socket is not open.
        if (!streaming.get() || webSocketClient == null || !webSocketClient.isOpen()) {
            return;
        }

        try {
            // Clone the data to avoid issues with buffer reuse
            byte[] dataToSend = new byte[length];
            System.arraycopy(audioData, 0, dataToSend, 0, length);
            // The AUDIO frame type tells these packets apart from the video frames sent by the
            // one-argument sendFrame.
            webSocketClient.sendFrame(dataToSend, StreamWebSocketClient.FrameType.AUDIO);
            // Counts packets, not bytes.
            audioPacketsSent.incrementAndGet();

        } catch (Exception e) {
            logger.warn("Failed to send audio data: {}", e.getMessage());
        }
    }

    /**
     * Listeners run on whichever thread reports the status: the caller, the socket callback or the
     * capture setup.
     */
    private void notifyStatus(String status) {
        if (statusListener != null) {
            statusListener.accept(status);
        }
    }

    // Getters and setters

    public void setQualityPreset(QualityPreset preset) {
        this.qualityPreset = preset;
    }

    public void setCompressionMode(ScreenCapture.CompressionMode mode) {
        this.compressionMode = mode;
    }

    /**
     * Also switches the preset to CUSTOM. A later setQualityPreset overrides this but keeps the
     * stored values.
     */
    public void setCustomResolution(int width, int height, int fps) {
        this.customWidth = width;
        this.customHeight = height;
        this.customFps = fps;
        this.qualityPreset = QualityPreset.CUSTOM;
    }

    /**
     * The device is captured from the next start on, and at once by a ScreenCapture that already
     * exists.
     */
    public void setScreen(GraphicsDevice device) throws AWTException {
        this.screenDevice = device;
        if (screenCapture != null) {
            screenCapture.setDevice(device);
        }
    }

    public void setStatusListener(Consumer<String> listener) {
        this.statusListener = listener;
    }

    public void setFrameCountListener(Consumer<Long> listener) {
        this.frameCountListener = listener;
    }

    public void setErrorListener(Consumer<Exception> listener) {
        this.errorListener = listener;
    }

    public void setPreviewListener(Consumer<BufferedImage> listener) {
        this.previewListener = listener;
    }

    public boolean isStreaming() {
        return streaming.get();
    }

    public boolean isRecording() {
        return recording.get();
    }

    public boolean isConnected() {
        return webSocketClient != null && webSocketClient.isOpen();
    }

    public long getFramesSent() {
        return framesSent.get();
    }

    public long getFramesDropped() {
        return framesDropped.get();
    }

    /**
     * Returns 0 before connect, or after disconnect has cleared the client.
     */
    public long getBytesSent() {
        return webSocketClient != null ? webSocketClient.getBytesSent() : 0;
    }

    public String getStreamId() {
        return streamId;
    }

    public VideoRecorder getVideoRecorder() {
        return videoRecorder;
    }

    /**
     * Applies from the next startStreaming on.
     */
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled.set(enabled);
    }

    public boolean isAudioEnabled() {
        return audioEnabled.get();
    }

    public long getAudioPacketsSent() {
        return audioPacketsSent.get();
    }
}
