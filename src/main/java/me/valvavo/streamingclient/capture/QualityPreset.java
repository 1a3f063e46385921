/*
 * Defines named resolution and frame-rate presets, which toString formats as name, size and rate;
 * for example, MEDIUM prints "Medium (1280x720 @ 30fps)". Only CUSTOM can be changed, through
 * setCustomValues.
 */
package me.valvavo.streamingclient.capture;

public enum QualityPreset {
    LOW("Low", 640, 360, 15),
    MEDIUM("Medium", 1280, 720, 30),
    HIGH("High", 1920, 1080, 30),
    ULTRA("Ultra", 1920, 1080, 60),
    FOUR_K("4K", 3840, 2160, 30),
    CUSTOM("Custom", 1920, 1080, 30);

    private final String displayName;
    private int width;
    private int height;
    private int fps;

    QualityPreset(String displayName, int width, int height, int fps) {
        this.displayName = displayName;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public String getDisplayName() { return displayName; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFps() { return fps; }

    public void setCustomValues(int width, int height, int fps) {
        // Calls on any other preset are ignored. Because enum constants are single shared
        // instances, changing CUSTOM affects every user of it for the rest of the run.
        if (this == CUSTOM) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    @Override
    public String toString() {
        return String.format("%s (%dx%d @ %dfps)", displayName, width, height, fps);
    }
}
