package app.capture;

import app.common.ViewPixelCopier;

/**
 * Builds the platform's capture engine: the pixel copier of surfaces.
 */
public final class CaptureFactory {

    /**
     * Every call builds a new copier; nothing is cached or shared between callers.
     */
    public static ViewPixelCopier create() {
        return new ViewPixelCopier();
    }
}
