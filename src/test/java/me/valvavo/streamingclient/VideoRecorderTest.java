package me.valvavo.streamingclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import me.valvavo.streamingclient.recording.VideoRecorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoRecorderTest {

    @Test
    void eachFormatRecordsAPlayableFile(@TempDir File dir) throws Exception {
        for (VideoRecorder.VideoFormat format : VideoRecorder.VideoFormat.values()) {
            VideoRecorder recorder = new VideoRecorder();
            String path = recorder.startRecording(new File(dir, format.name()).getPath(), 320, 240, 10, 300_000, format);
            for (int i = 0; i < 20; i++) {
                // Frames of another size are scaled to the recording's size.
                BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(new Color(i * 12, 100, 200));
                g.fillRect(0, 0, 640, 480);
                g.dispose();
                assertTrue(recorder.addFrame(frame));
            }
            recorder.stopRecording();

            assertTrue(path.endsWith("." + format.getExtension()), path);
            assertArrayEquals(new double[] {320, 240, 20, 10}, TestSupport.probe(new File(path)), 0.01, format.name());
        }
    }
}
