package app.config;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import app.event.EventKind;

/**
 * Chooses the snapshot format: 16-bit pixels (a JPEG keeps no alpha), and a scale that brings
 * dense screens down to about 160 dpi, at JPEG quality 60, for every kind of event.
 */
public class PixelConfigProvider {
    public static final int QUALITY = 60;

    public PixelConfigProvider() {
    }

    /**
     * @param memoryGrade the device's grade, which device.DeviceInfo fills with the screen density
     */
    public CompressionSetting selectSettings(int memoryGrade, EventKind kind) {
        // This is integer division floored at 1: 480 dpi gives 3, 320 gives 2, and both 240 and
        // 120 give 1.
        int scale = Math.max(1, memoryGrade / DisplayMetrics.DENSITY_MEDIUM);
        return new CompressionSetting(scale, QUALITY);
    }

    public Bitmap.Config getPixelConfig() {
        // RGB_565 takes two bytes a pixel, half of ARGB_8888.
        return Bitmap.Config.RGB_565;
    }
}
