/*
 * Records twenty frames in every VideoFormat and probes each written file, then checks that frames
 * still queued when one recording stops are not written into the next recording made by the same
 * recorder. TestSupport.probe returns, in order, width, height, frame count and frame rate.
 */
package me.valvavo.streamingclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import me.valvavo.streamingclient.recording.VideoRecorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoRecorderTest {

    @Test
    void eachFormatRecordsAPlayableFile(@TempDir File dir) throws Exception {
        for (VideoRecorder.VideoFormat format : VideoRecorder.VideoFormat.values()) {
            VideoRecorder recorder = new VideoRecorder();
            // The returned path is the given base path with the format's extension added, which
            // the assertion after stopping checks.
            String path = recorder.startRecording(new File(dir, format.name()).getPath(), 320, 240, 10, 300_000, format);
            for (int i = 0; i < 20; i++) {
                // Frames of another size are scaled to the recording's size.
                BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                // The red channel is i * 12, so it runs from 0 to 228 over the twenty frames and
                // stays within Color's 0 to 255 range.
                g.setColor(new Color(i * 12, 100, 200));
                g.fillRect(0, 0, 640, 480);
                g.dispose();
                // Every frame must be accepted, so each call must return true.
                assertTrue(recorder.addFrame(frame));
            }
            recorder.stopRecording();

            assertTrue(path.endsWith("." + format.getExtension()), path);
            // Expects 320x240, 20 frames at 10 fps, within 0.01, with the format name as the
            // failure message.
            assertArrayEquals(new double[] {320, 240, 20, 10}, TestSupport.probe(new File(path)), 0.01, format.name());
        }
    }

    @Test
    void aBacklogLeftAtStopNeverReachesTheNextRecording(@TempDir File dir) throws Exception {
        // VP9 takes longer than stop's five-second wait to encode a full queue of busy 1080p frames.
        VideoRecorder recorder = new VideoRecorder();
        recorder.startRecording(new File(dir, "first").getPath(), 1920, 1080, 30, 6_220_800, VideoRecorder.VideoFormat.WEBM);
        // The fixed seed draws the same busy frames on every run.
        Random random = new Random(1);
        BufferedImage[] busy = new BufferedImage[10];
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = busy[i].createGraphics();
            // Two hundred random 200x100 rectangles in random colours make each frame costly to
            // encode.
            for (int r = 0; r < 200; r++) {
                g.setColor(new Color(random.nextInt()));
                g.fillRect(random.nextInt(1900), random.nextInt(1060), 200, 100);
            }
            g.dispose();
        }
        // The 300 frames cycle through the ten busy images.
        for (int i = 0; i < 300; i++) {
            recorder.addFrame(busy[i % busy.length]);
        }
        recorder.stopRecording();

        // The same recorder is reused right after the stop that left its backlog.
        String path = recorder.startRecording(new File(dir, "second").getPath(), 320, 240, 10, 300_000, VideoRecorder.VideoFormat.MP4);
        for (int i = 0; i < 5; i++) {
            recorder.addFrame(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR));
        }
        recorder.stopRecording();
        // Exactly five frames means no leftover frame from the first recording reached this file.
        assertEquals(5, TestSupport.probe(new File(path))[2]);
    }
}
