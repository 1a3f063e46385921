/*
 * Captures screenshots of one screen device with AWT Robot and encodes them to bytes for
 * streaming. Constructing or choosing a device resets the capture area and the target size to that
 * device's bounds, so setTargetResolution and setCaptureArea must come after setDevice.
 * captureAndEncode calls captureScreen, which scales to the target size when it differs, and then
 * encodeImage, which writes PNG for NONE and JPEG at the mode's quality otherwise.
 */
package me.valvavo.streamingclient.capture;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for capturing screen frames and encoding them for streaming.
 * Takes screenshots with Robot, scales them to a target size when needed, and encodes them as
 * PNG or JPEG.
 */
public class ScreenCapture {
    private static final Logger logger = LoggerFactory.getLogger(ScreenCapture.class);

    /**
     * setDevice changes the device and the area, but this Robot stays the one built in the
     * constructor.
     */
    private final Robot robot;
    private Rectangle captureArea;
    private int targetWidth;
    private int targetHeight;
    private CompressionMode compressionMode = CompressionMode.MEDIUM;
    private GraphicsDevice selectedDevice;

    public enum CompressionMode {
        /**
         * encodeImage uses quality only for the JPEG modes; NONE is written as PNG without it.
         */
        NONE("png", 1.0f),
        LOW("jpg", 0.95f),
        MEDIUM("jpg", 0.85f),
        HIGH("jpg", 0.70f);

        private final String format;
        private final float quality;

        CompressionMode(String format, float quality) {
            this.format = format;
            this.quality = quality;
        }

        public String getFormat() { return format; }
        public float getQuality() { return quality; }
    }

    public ScreenCapture() throws AWTException {
        this.robot = new Robot();
        this.selectedDevice = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        updateCaptureArea();
    }

    public ScreenCapture(GraphicsDevice device) throws AWTException {
        this.robot = new Robot(device);
        this.selectedDevice = device;
        updateCaptureArea();
    }

    private void updateCaptureArea() {
        // Also discards any earlier setTargetResolution, since the target is reset to the device's
        // full width and height.
        Rectangle bounds = selectedDevice.getDefaultConfiguration().getBounds();
        this.captureArea = bounds;
        this.targetWidth = bounds.width;
        this.targetHeight = bounds.height;
    }

    public void setTargetResolution(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    public void setDevice(GraphicsDevice device) throws AWTException {
        this.selectedDevice = device;
        updateCaptureArea();
    }

    public void setCaptureArea(Rectangle area) {
        // The target size is left unchanged, so a smaller area is stretched to the current target
        // in captureScreen.
        this.captureArea = area;
    }

    public void setCompressionMode(CompressionMode mode) {
        this.compressionMode = mode;
    }

    /**
     * Capture current screen as BufferedImage
     */
    public BufferedImage captureScreen() {
        BufferedImage screenshot = robot.createScreenCapture(captureArea);

        // When the sizes already match, the Robot image is returned as is, with no copy or type
        // conversion.
        if (screenshot.getWidth() == targetWidth && screenshot.getHeight() == targetHeight) {
            return screenshot;
        }

        // Example: a 2560x1440 area with a 1280x720 target is drawn into a new RGB image, halving
        // each side with bilinear filtering.
        BufferedImage resized = new BufferedImage(targetWidth, targetHeight,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED);
        g.drawImage(screenshot, 0, 0, targetWidth, targetHeight, null);
        // Releases the graphics context; the resized image stays usable.
        g.dispose();

        return resized;
    }

    /**
     * Capture and encode frame data for transmission
     */
    public byte[] captureAndEncode() throws IOException {
        BufferedImage image = captureScreen();
        return encodeImage(image);
    }

    /**
     * Encode a BufferedImage to byte array based on compression mode
     */
    public byte[] encodeImage(BufferedImage image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (compressionMode == CompressionMode.NONE) {
            // PNG compression (lossless but large)
            ImageIO.write(image, "png", baos);
        } else {
            // JPEG compression with quality control
            Iterator<ImageWriter> writers =
                    ImageIO.getImageWritersByFormatName("jpg");

            // Without a registered JPEG writer, no bytes are produced and the caller gets an
            // IOException.
            if (!writers.hasNext()) {
                throw new IOException("No JPEG writer available");
            }

            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality throws unless the mode is MODE_EXPLICIT, so this step must
            // come first.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(compressionMode.getQuality());

            try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
                writer.setOutput(ios);
                // Null metadata lets the writer use its defaults. Closing the stream at the end of
                // the try flushes it into baos before toByteArray, and finally disposes the writer
                // even when writing fails.
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
        }

        // Each call returns a new array holding the complete encoded image.
        return baos.toByteArray();
    }

    /**
     * Get all available screen devices
     */
    public static GraphicsDevice[] getAvailableScreens() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    }

    public static String getDeviceName(GraphicsDevice device) {
        return device.getIDstring();
    }

    // Getters
    public Rectangle getCaptureArea() { return captureArea; }
    public int getTargetWidth() { return targetWidth; }
    public int getTargetHeight() { return targetHeight; }
    public CompressionMode getCompressionMode() { return compressionMode; }
    public GraphicsDevice getSelectedDevice() { return selectedDevice; }
}
