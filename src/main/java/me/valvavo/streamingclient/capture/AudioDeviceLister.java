package me.valvavo.streamingclient.capture;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to list available audio input devices.
 * Lists DirectShow audio input names with FFmpeg, first from its device listing and then by
 * probing known names.
 */
public class AudioDeviceLister {
    private static final Logger logger = LoggerFactory.getLogger(AudioDeviceLister.class);

    /**
     * List all available audio input devices
     */
    public static List<String> listAudioDevices() {
        List<String> devices = new ArrayList<>();

        try {
            // Use FFmpeg to list available DirectShow devices
            // Windows specific - uses DirectShow API
            avutil.av_log_set_level(avutil.AV_LOG_INFO);

            // Try to capture with empty device to get device list
            FFmpegFrameGrabber grabber = null;
            try {
                logger.info("Attempting to list DirectShow audio devices...");

                // Use FFmpeg's avdevice to query DirectShow devices
                grabber = new FFmpegFrameGrabber("dummy");
                grabber.setFormat("dshow");

                // This will fail but show us logs with device list
                grabber.setOption("list_devices", "true");
                // Only an exception message that contains the listing is parsed; text FFmpeg
                // writes only to its own log is not seen here.
                grabber.start();

            } catch (Exception e) {
                // Expected to fail, but check the error message
                String errorMsg = e.getMessage();
                if (errorMsg != null) {
                    logger.info("FFmpeg output: {}", errorMsg);
                    parseDevicesFromError(errorMsg, devices);
                }
            } finally {
                if (grabber != null) {
                    grabber.close();
                }
            }

            // Alternative: Try common device names
            if (devices.isEmpty()) {
                logger.info("Trying alternative device detection...");
                devices.addAll(tryCommonDeviceNames());
            }

        } catch (Exception e) {
            logger.error("Error listing audio devices", e);
        }

        return devices;
    }

    /**
     * Parse device names from FFmpeg error output
     */
    private static void parseDevicesFromError(String errorMsg, List<String> devices) {
        // Audio device lines contain "(audio)" and the device name in double quotes
        String[] lines = errorMsg.split("\n");
        for (String line : lines) {
            if (line.contains("(audio)") && line.contains("\"")) {
                int start = line.indexOf("\"");
                int end = line.indexOf("\"", start + 1);
                if (start >= 0 && end > start) {
                    String deviceName = line.substring(start + 1, end);
                    devices.add(deviceName);
                    logger.info("Found audio device: {}", deviceName);
                }
            }
        }
    }

    /**
     * Try common audio input device names
     */
    private static List<String> tryCommonDeviceNames() {
        List<String> workingDevices = new ArrayList<>();

        // Common names of loopback and input devices
        String[] commonNames = {
                "Stereo Mix",
                "What U Hear",
                "Wave Out Mix",
                "Rec. Playback",
                "Loopback",
                "Microphone",
                "Line In",
                "CABLE Output",
                "VB-Audio Virtual Cable"
        };

        // Each name is opened and closed once at 44100 Hz, so this can be slow and a device that
        // is in use can show as missing.
        for (String deviceName : commonNames) {
            try (FFmpegFrameGrabber test = new FFmpegFrameGrabber("audio=" + deviceName)) {
                test.setFormat("dshow");
                test.setSampleRate(44100);
                test.start();
                test.stop();

                // If we got here, device exists!
                workingDevices.add(deviceName);
                logger.info("Device '{}' is available", deviceName);

            } catch (Exception e) {
                // Device doesn't exist or error
                logger.debug("Device '{}' not available: {}", deviceName, e.getMessage());
            }
        }

        return workingDevices;
    }

    /**
     * Test/demo method - call this to see available devices
     */
    public static void main(String[] args) {
        // Prints the device names and, when none are found, steps for enabling a loopback device
        // in the sound settings.
        System.out.println("=== Available DirectShow Audio Devices ===");
        List<String> devices = listAudioDevices();

        if (devices.isEmpty()) {
            System.out.println("No audio input devices found!");
            System.out.println("\nTo enable desktop audio capture:");
            System.out.println("1. Right-click sound icon in system tray");
            System.out.println("2. Click 'Sounds' > 'Recording' tab");
            System.out.println("3. Right-click in window > 'Show Disabled Devices'");
            System.out.println("4. Enable 'Stereo Mix' or 'What U Hear'");
        } else {
            System.out.println("\nFound " + devices.size() + " device(s):");
            for (int i = 0; i < devices.size(); i++) {
                System.out.println("  " + (i+1) + ". " + devices.get(i));
            }
        }
    }
}
