package me.valvavo.streamingclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import me.valvavo.streamingclient.capture.ScreenCapture;

import org.junit.jupiter.api.Test;

class ScreenCaptureTest {

    @Test
    void capturesAtTheTargetSizeAsPngOnlyWithoutCompression() throws Exception {
        ScreenCapture capture = new ScreenCapture();
        capture.setTargetResolution(200, 150);
        BufferedImage frame = capture.captureScreen();
        assertEquals(200, frame.getWidth());
        assertEquals(150, frame.getHeight());

        for (ScreenCapture.CompressionMode mode : ScreenCapture.CompressionMode.values()) {
            capture.setCompressionMode(mode);
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(capture.encodeImage(frame)))) {
                ImageReader reader = ImageIO.getImageReaders(in).next();
                assertEquals(mode == ScreenCapture.CompressionMode.NONE ? "png" : "jpeg",
                        reader.getFormatName().toLowerCase(), mode.name());
            }
        }
    }
}
