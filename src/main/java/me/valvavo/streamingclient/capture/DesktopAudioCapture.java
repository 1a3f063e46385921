package me.valvavo.streamingclient.capture;

import me.valvavo.streamingclient.capture.wasapi.WASAPILoopbackCapture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desktop audio capture service using Windows WASAPI loopback capture.
 * Wraps WASAPILoopbackCapture and reuses the AudioDataListener type from AudioCapture.
 */
public class DesktopAudioCapture {
    private static final Logger logger = LoggerFactory.getLogger(DesktopAudioCapture.class);

    private WASAPILoopbackCapture wasapiCapture;
    private boolean capturing = false;
    private AudioCapture.AudioDataListener audioDataListener;

    /**
     * Only takes effect at the next start, because the listener is passed to the loopback capture
     * when it is created.
     */
    public void setAudioDataListener(AudioCapture.AudioDataListener listener) {
        this.audioDataListener = listener;
    }

    /**
     * Start capturing desktop audio
     * Uses WASAPI loopback - plays normally AND captures to stream
     */
    public void startCapture() throws Exception {
        if (capturing) {
            logger.warn("Desktop audio capture already running");
            return;
        }

        logger.info("Starting Windows WASAPI loopback audio capture...");

        try {
            // Use WASAPI loopback capture (plays AND captures simultaneously)
            wasapiCapture = new WASAPILoopbackCapture();
            wasapiCapture.setAudioDataListener(audioDataListener);
            wasapiCapture.startCapture();
            // Set only after a successful start, so a failed start leaves the object ready to try
            // again.
            capturing = true;
            logger.info("WASAPI loopback capture started successfully");
        } catch (Exception e) {
            logger.error("Failed to start WASAPI loopback: {}", e.getMessage());
            wasapiCapture = null;
            // The original exception is not attached, so only its message survives in this
            // wrapper.
            throw new Exception("Failed to start desktop audio capture: " + e.getMessage());
        }
    }

    /**
     * Stop capturing desktop audio
     */
    public void stopCapture() {
        if (!capturing) {
            return;
        }

        // Cleared before stopping, so a failing stop still leaves this object in the stopped
        // state.
        capturing = false;

        if (wasapiCapture != null) {
            try {
                wasapiCapture.stopCapture();
            } catch (Exception e) {
                logger.error("Error stopping WASAPI capture", e);
            }
            wasapiCapture = null;
        }

        logger.info("Desktop audio capture stopped");
    }

    public boolean isCapturing() {
        return capturing;
    }
}
