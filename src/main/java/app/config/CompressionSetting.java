package app.config;

/**
 * How a snapshot is shrunk: the factor its sides are divided by, and the JPEG quality (0..100).
 */
public class CompressionSetting {
    public final int scaleFactor;
    /**
     * JPEG quality, 0 to 100.
     */
    public final int quality;

    public CompressionSetting(int scaleFactor, int quality) {
        // Sides are divided by scaleFactor, so 2 turns 1080 by 1920 into 540 by 960.
        this.scaleFactor = scaleFactor;
        this.quality = quality;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "CompressionSetting{scaleFactor=" + scaleFactor + ", quality=" + quality + "}";
    }
}
