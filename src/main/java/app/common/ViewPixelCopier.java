package app.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * Copies a SurfaceView's pixels into a bitmap (API 24 and later).
 */
public class ViewPixelCopier {
    public ViewPixelCopier() {
    }

    public void copyViewPixels(SurfaceView view, Bitmap bitmap, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        // The listener runs on the handler's thread once the copy has finished or failed.
        PixelCopy.request(view, bitmap, listener, handler);
    }
}
