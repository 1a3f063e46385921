/*
 * Captures PCM audio from a Java Sound mixer and hands each filled buffer to one listener on a
 * daemon thread. The setters rebuild the AudioFormat that startCapture uses to open a
 * TargetDataLine, so they only affect captures started afterwards. startCapture opens and starts
 * the line before it launches captureLoop. stopCapture clears the volatile flag, waits up to two
 * seconds for the loop, then stops and closes the line. findDesktopAudioMixer picks a mixer by
 * keyword match on its name or description and otherwise falls back to the first input mixer.
 */
package me.valvavo.streamingclient.capture;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio capture service for desktop audio streaming.
 * Captures PCM from a Java Sound mixer on a daemon thread and hands each filled buffer to one
 * listener.
 */
public class AudioCapture {
    private static final Logger logger = LoggerFactory.getLogger(AudioCapture.class);

    private TargetDataLine targetLine;
    private AudioFormat audioFormat;
    /**
     * Written by stopCapture and read by the capture thread, so it is volatile.
     */
    private volatile boolean capturing = false;
    private Thread captureThread;
    /**
     * Only one listener is held, so setting another replaces it; it is invoked on the capture
     * thread.
     */
    private AudioDataListener audioDataListener;

    // Audio configuration
    private float sampleRate = 44100.0f;
    private int sampleSizeInBits = 16;
    private int channels = 2; // Stereo
    private boolean signed = true;
    /**
     * With these defaults the format is 16-bit signed little-endian stereo PCM at 44.1 kHz, with a
     * 4-byte frame.
     */
    private boolean bigEndian = false;

    public interface AudioDataListener {
        void onAudioData(byte[] data, int length);
    }

    public AudioCapture() {
        updateAudioFormat();
    }

    private void updateAudioFormat() {
        audioFormat = new AudioFormat(
                sampleRate,
                sampleSizeInBits,
                channels,
                signed,
                bigEndian
        );
    }

    /**
     * Get list of available audio input mixers (devices)
     */
    public static List<Mixer.Info> getAvailableInputMixers() {
        List<Mixer.Info> inputMixers = new ArrayList<>();

        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        for (Mixer.Info mixerInfo : mixerInfos) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            // A mixer with at least one target line info can supply input, so it is listed; mixers
            // offering only source (playback) lines are skipped.
            Line.Info[] targetLineInfos = mixer.getTargetLineInfo();

            // Check if mixer has target (input) lines
            if (targetLineInfos.length > 0) {
                inputMixers.add(mixerInfo);
                logger.debug("Found input mixer: {} - {}", mixerInfo.getName(), mixerInfo.getDescription());
            }
        }

        return inputMixers;
    }

    /**
     * Find desktop audio capture mixer (usually "Stereo Mix" or similar)
     */
    public static Mixer.Info findDesktopAudioMixer() {
        List<Mixer.Info> mixers = getAvailableInputMixers();

        // Common names for desktop audio capture devices
        String[] desktopKeywords = {
                "stereo mix", "stereomix",
                "wave out", "what u hear", "what you hear",
                "loopback", "rec. playback", "recording"
        };

        for (Mixer.Info mixerInfo : mixers) {
            // Matching is case-insensitive because both strings are lowercased, and the first
            // mixer in system order containing any keyword wins.
            String name = mixerInfo.getName().toLowerCase();
            String desc = mixerInfo.getDescription().toLowerCase();

            for (String keyword : desktopKeywords) {
                if (name.contains(keyword) || desc.contains(keyword)) {
                    logger.info("Found desktop audio mixer: {}", mixerInfo.getName());
                    return mixerInfo;
                }
            }
        }

        // If no specific desktop mixer found, return first available input
        if (!mixers.isEmpty()) {
            logger.warn("No desktop audio mixer found, using first available: {}",
                    mixers.get(0).getName());
            return mixers.get(0);
        }

        logger.error("No audio input mixers found");
        // Null is returned only when no input mixer exists; the no-argument startCapture turns
        // that into a LineUnavailableException.
        return null;
    }

    /**
     * Start capturing audio from specified mixer
     */
    public void startCapture(Mixer.Info mixerInfo) throws LineUnavailableException {
        // A call while already capturing opens no second line, so the mixer argument is ignored in
        // that case.
        if (capturing) {
            logger.warn("Audio capture already running");
            return;
        }

        Mixer mixer = AudioSystem.getMixer(mixerInfo);
        DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, audioFormat);

        // The current audioFormat must be supported by the chosen mixer, or no line is opened and
        // the caller gets the exception.
        if (!mixer.isLineSupported(dataLineInfo)) {
            throw new LineUnavailableException("Audio format not supported by mixer: " + mixerInfo.getName());
        }

        targetLine = (TargetDataLine) mixer.getLine(dataLineInfo);
        targetLine.open(audioFormat);
        targetLine.start();

        capturing = true;
        captureThread = new Thread(this::captureLoop, "AudioCapture-Thread");
        // As a daemon, the thread does not keep the JVM alive at exit.
        captureThread.setDaemon(true);
        captureThread.start();

        logger.info("Started audio capture from: {} ({}Hz, {}ch)",
                mixerInfo.getName(), (int)sampleRate, channels);
    }

    /**
     * Start capturing from default desktop audio device
     */
    public void startCapture() throws LineUnavailableException {
        Mixer.Info mixerInfo = findDesktopAudioMixer();
        if (mixerInfo == null) {
            throw new LineUnavailableException("No suitable audio mixer found");
        }
        startCapture(mixerInfo);
    }

    /**
     * Stop audio capture
     */
    public void stopCapture() {
        if (!capturing) {
            return;
        }

        // Clearing the flag first lets the loop exit after its current read returns; the join
        // waits at most 2000 ms for that.
        capturing = false;

        if (captureThread != null) {
            try {
                captureThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }

        // The line is closed even if the join timed out, and a read then interrupted by the close
        // ends the loop without being logged, because capturing is already false.
        if (targetLine != null) {
            targetLine.stop();
            targetLine.close();
            targetLine = null;
        }

        logger.info("Audio capture stopped");
    }

    /**
     * Main capture loop - runs in separate thread
     */
    private void captureLoop() {
        // Buffer size: ~50ms of audio, rounded down to whole frames as the line's read requires
        int bufferSize = (int) (sampleRate * channels * (sampleSizeInBits / 8) * 0.05);
        // Example with the defaults: 44100 * 2 * 2 * 0.05 = 4410 bytes, and 4410 % 4 = 2 is
        // removed, giving 4408. Settings are read once, when the thread starts.
        bufferSize -= bufferSize % audioFormat.getFrameSize();
        byte[] buffer = new byte[bufferSize];

        logger.debug("Audio capture loop started with buffer size: {} bytes", bufferSize);

        while (capturing) {
            try {
                int bytesRead = targetLine.read(buffer, 0, buffer.length);

                // The same buffer is reused by the next read, so a listener that keeps the data
                // must copy the first length bytes before returning.
                if (bytesRead > 0 && audioDataListener != null) {
                    // Send audio data to listeners
                    audioDataListener.onAudioData(buffer, bytesRead);
                }
            } catch (Exception e) {
                if (capturing) {
                    logger.error("Error in audio capture loop", e);
                }
                break;
            }
        }

        logger.debug("Audio capture loop ended");
    }

    /**
     * Returns the raw PCM data unchanged
     */
    public byte[] encodeAudio(byte[] rawAudio) {
        return rawAudio;
    }

    // Configuration setters
    public void setSampleRate(float sampleRate) {
        // The new value does not change an already open line or the running loop's buffer size; it
        // applies to the next startCapture.
        this.sampleRate = sampleRate;
        updateAudioFormat();
    }

    public void setChannels(int channels) {
        this.channels = channels;
        updateAudioFormat();
    }

    public void setSampleSize(int sampleSizeInBits) {
        this.sampleSizeInBits = sampleSizeInBits;
        updateAudioFormat();
    }

    public void setAudioDataListener(AudioDataListener listener) {
        this.audioDataListener = listener;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleSize() {
        return sampleSizeInBits;
    }
}
