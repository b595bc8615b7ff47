/*
 * Owns one reusable offscreen bitmap and masking canvas that screenshots are drawn into, masked
 * and compressed. prepareCanvas compares the requested size, bitmap config and sample size with
 * the shared MaskingState and allocates a new bitmap and app.selector.MaskingCanvas only when they
 * no longer fit. It returns a MaskingCanvas helper that draws views, fills mask rectangles,
 * applies an overlay, passes mask rules and encodes JPEG. Orientation changes and swapped
 * dimensions reset the state and recycle the bitmap, so the next prepareCanvas rebuilds it. Every
 * helper reads MaskingState directly, so helpers from earlier calls also see the current bitmap.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import agent.VisibilityFlags;
import app.common.CollectionUtils;
import app.common.Transformer;
import app.event2.Payload;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.OrientationListener;
import app.tracking.DevicePerformanceMonitor;
import app.views.ViewUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * manages masking behavior in a screen
 */
public class ScreenMasker implements OrientationListener {

    public static final Logger LOG = LoggerFactory.getLogger(ScreenMasker.class);

    public final DevicePerformanceMonitor performanceMonitor;

    /**
     * Created once in the constructor and only mutated afterwards, so every helper works on the
     * same fields.
     */
    public MaskingState maskingState;
    /**
     * Config of the current bitmap; reset leaves it set, but isReusable also needs a live bitmap,
     * so reuse still fails after a reset.
     */
    public Bitmap.Config bitmapConfig;

    public ScreenMasker(@NotNull DevicePerformanceMonitor performanceMonitor) {
        maskingState = new MaskingState();
        this.performanceMonitor = performanceMonitor;
        // The highlight and clear paints share an orange colour; the clear paint draws a dashed
        // outline 15 wide, with 30 on and 30 off.
        MaskingState.setHighlightPaint(maskingState, new Paint());
        MaskingState.getHighlightPaint(maskingState).setColor(Color.rgb(255, 153, 0));

        MaskingState.setClearPaint(maskingState, new Paint());
        MaskingState.getClearPaint(maskingState).setColor(Color.rgb(255, 153, 0));
        MaskingState.getClearPaint(maskingState).setStyle(Paint.Style.STROKE);
        MaskingState.getClearPaint(maskingState).setStrokeWidth(15);
        MaskingState.getClearPaint(maskingState).setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));

        // The mask paint fills masked areas in black, and the border paint is white.
        MaskingState.setMaskPaint(maskingState, new Paint());
        MaskingState.setBorderPaint(maskingState, new Paint());
        MaskingState.getMaskPaint(maskingState).setColor(Color.BLACK);
        MaskingState.getBorderPaint(maskingState).setColor(Color.WHITE);

        MaskingState.setFillPaint(maskingState, new Paint());
        // The fill paint is black at 40 percent, Math.round(0.4 * 255) = 102; fillOverlay
        // overwrites this alpha on each call.
        MaskingState.getFillPaint(maskingState).setARGB(Math.round(0.4f * 255f), 0, 0, 0);
    }

    /**
     * Reuses the current bitmap and mask canvas when the config, sample size and size match.
     * Otherwise it recycles nothing here and allocates a new bitmap and canvas.
     */
    public MaskingCanvas prepareCanvas(final int width, final int height, Bitmap.Config bitmapConfig, int sampleSize, boolean maskAllTexts) {

        // width and height are stored unsampled, so this compares like with like; after reset the
        // bitmap is null and the reuse check below fails, forcing a new allocation.
        if (maskingState.width == height && maskingState.height == width) {
            // dimensions swapped (e.g. orientation change), reset our internal state
            reset();
        }

        // check that current bitmapConfig and current bitmap are sufficient
        if (!isReusable(bitmapConfig, sampleSize, width, height)) {
            // Stored width and height stay at the requested full size even when a smaller sampled
            // bitmap is created, so isReusable can compare them with the next request.
            this.bitmapConfig = bitmapConfig;
            maskingState.width = width;
            maskingState.height = height;
            MaskingState.setSampleSize(maskingState, sampleSize);
            maskingState.scaleX = 1f;
            maskingState.scaleY = 1f;
            if (sampleSize > 1) {
                // to support sampleSize, apply pixel scale
                int calcWidth = width / sampleSize;
                int calcHeight = height / sampleSize;

                maskingState.scaleX = (float) calcWidth / maskingState.width;
                maskingState.scaleY = (float) calcHeight / maskingState.height;
                maskingState.bitmap = Bitmap.createBitmap(calcWidth, calcHeight, this.bitmapConfig);
            } else {
                maskingState.bitmap = Bitmap.createBitmap(width, height, this.bitmapConfig);
            }

            // A fresh view map is created and passed to the new canvas, so rules gathered for the
            // old bitmap are not carried over.
            maskingState.viewsToMask = new HashMap<Integer, VisibilityFlags>();
            maskingState.maskingCanvas = new app.selector.MaskingCanvas(maskingState.viewsToMask, maskingState.bitmap, maskAllTexts);
        }
        // A new helper is returned on every call; it has no fields of its own and works only
        // through maskingState.
        return new MaskingCanvas();
    }

    @Override
    public void onOrientationChanged(Object sender, int reason) {
        reset();
    }

    /***
     * checks if bitmap in maskingState can be used
     */
    public boolean isReusable(Bitmap.Config bitmapConfig, int sampleSize, int width, int height) {
        // Reuse requires the same non-null config, a live mutable bitmap, an existing canvas, the
        // same sample size and the same full dimensions; any difference leads to a new allocation.
        return this.bitmapConfig != null && this.bitmapConfig.equals(bitmapConfig) &&
                maskingState.bitmap != null &&
                maskingState.maskingCanvas != null &&
                !maskingState.bitmap.isRecycled() &&
                maskingState.bitmap.isMutable() &&
                MaskingState.getSampleSize(maskingState) == sampleSize &&
                maskingState.width == width && maskingState.height == height;
    }

    /**
     * Also calls recordScreenshot on the performance monitor every time the state is reset,
     * whether the reset came from an orientation change or from swapped dimensions.
     */
    public void reset() {
        maskingState.reset();
        performanceMonitor.recordScreenshot();
    }

    public static class MaskingState {

        public Bitmap bitmap;
        /**
         * reset does not restore sampleSize, but a null bitmap already makes the reuse check fail.
         */
        public int sampleSize = 1;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public Map<Integer, VisibilityFlags> viewsToMask;
        /**
         * width and height start at 1 and return to 1 on reset, as placeholders until
         * prepareCanvas sets them.
         */
        public int width = 1;
        public int height = 1;
        public app.selector.MaskingCanvas maskingCanvas;

        public Paint highlightPaint;
        public Paint clearPaint;
        public Paint maskPaint;
        public Paint borderPaint;
        public Paint fillPaint;

        /**
         * These static accessors take the state as an explicit scope argument, and each setter
         * returns the value it stored.
         */
        public static int setSampleSize(MaskingState scope, int value) {
            return (scope.sampleSize = value);
        }

        public static Paint getHighlightPaint(MaskingState scope) {
            return scope.highlightPaint;
        }

        public static Paint setHighlightPaint(MaskingState scope, Paint value) {
            return (scope.highlightPaint = value);
        }

        public static Paint getClearPaint(MaskingState scope) {
            return scope.clearPaint;
        }

        public static Paint setClearPaint(MaskingState scope, Paint value) {
            return (scope.clearPaint = value);
        }

        public static Paint getMaskPaint(MaskingState scope) {
            return scope.maskPaint;
        }

        public static Paint setMaskPaint(MaskingState scope, Paint value) {
            return (scope.maskPaint = value);
        }

        public static Paint getBorderPaint(MaskingState scope) {
            return scope.borderPaint;
        }

        public static Paint setBorderPaint(MaskingState scope, Paint value) {
            return (scope.borderPaint = value);
        }

        public static Paint getFillPaint(MaskingState scope) {
            return scope.fillPaint;
        }

        public static Paint setFillPaint(MaskingState scope, Paint value) {
            return (scope.fillPaint = value);
        }

        public static int getSampleSize(MaskingState scope) {
            return scope.sampleSize;
        }

        public void reset() {
            // Recycling frees the pixel memory, and the reference is nulled so that isReusable
            // sees no bitmap.
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            this.scaleY = 1f;
            this.scaleX = 1f;
            this.height = 1;
            this.width = 1;
            this.maskingCanvas = null;
            // The view map is cleared and dropped; prepareCanvas creates a new one together with
            // the next canvas.
            if (this.viewsToMask != null) {
                this.viewsToMask.clear();
                this.viewsToMask = null;
            }
        }
    }

    /**
     * A byte stream whose toByteArray hands out the internal buffer without copying; the buffer
     * can be longer than the written data, so callers must pair it with getCount.
     */
    public static class ExposedByteStream extends ByteArrayOutputStream {
        @Contract(pure = true)
        public ExposedByteStream() {
        }

        public synchronized byte[] toByteArray() {
            // return direct reference to underlying buffer to avoid array allocation
            return buf;
        }

        @Contract(pure = true)
        public int getCount() {
            return this.count;
        }
    }

    public class MaskingCanvas  {

        /**
         * Draws the view with its origin moved to location, then restores the canvas to the level
         * it had before the save; a null location draws nothing.
         */
        public MaskingCanvas drawViewAt(Point location, final View view) {
            if (location == null) {
                return this;
            }
            int count = -1;
            try {
                count = maskingState.maskingCanvas.save();

                maskingState.maskingCanvas.translate(location.x, location.y);
                view.draw(maskingState.maskingCanvas);
            } finally {
                maskingState.maskingCanvas.restoreToCount(count);
            }
            return this;
        }

        /**
         * Draws through drawViewOnto, which scales by the sample factors so that a full-size view
         * fits the sampled bitmap.
         */
        public MaskingCanvas drawView(final View view) {
            drawViewOnto(view, maskingState.maskingCanvas);
            return this;
        }

        /**
         * Fills the rects with the black mask paint, without any scaling.
         */
        public MaskingCanvas fillRects(final Iterable<Rect> rects) {
            return fillRectsWithPaint(rects, false, 0, 0);
        }

        /**
         * The origin arguments come as originY before originX.
         */
        public MaskingCanvas fillRectsWithPaint(final Iterable<Rect> rects,
                                                boolean scaleRects, int originY, int originX) {
            return fillRectsInternal(rects, MaskingState.getMaskPaint(maskingState), scaleRects, originY, originX);
        }

        public final MaskingCanvas fillRectsInternal(final Iterable<Rect> rects, @NotNull Paint paint,
                                                boolean scaleRects, int originY, int originX) {
            if (rects == null) {
                return this;
            }
            // Scaling happens only when requested and only when both origins are positive, mapping
            // origin coordinates onto the bitmap; e.g. a 540-wide bitmap with originX 1080 gives
            // 0.5. The scale is not undone here, so it stays on the canvas for later drawing.
            if (scaleRects && originY > 0 && originX > 0) {
                maskingState.maskingCanvas.scale(((float) getBitmapWidth()) / originX, ((float) getBitmapHeight()) / originY);
            }
            for (Rect rect : rects) {
                maskingState.maskingCanvas.drawRect(rect, paint);
            }
            return this;
        }

        public MaskingCanvas fillOverlay(float alpha) {
            // The argument is inverted: fillOverlay(0.25) paints with alpha round(0.75 * 255) =
            // 191, and fillOverlay(1) paints nothing.
            alpha = 1f - alpha;
            if (alpha > 0f) {
                MaskingState.getFillPaint(maskingState).setAlpha(Math.round(alpha * 255f));
                maskingState.maskingCanvas.drawPaint(MaskingState.getFillPaint(maskingState));
            }
            return this;
        }

        public void unmaskViews(Map<Integer, VisibilityFlags> unMaskViewsMap) {
            if (maskingState.maskingCanvas == null) {
                LOG.log('e', "Attempting to pass unmasked asterisks texts on maskingCanvas that is null! action stopped");
                return;
            }
            // Mask-all is switched on even when the unmask map is null or empty.
            maskingState.maskingCanvas.setMaskAll(true);
            if (!CollectionUtils.isNullOrEmptyMap(unMaskViewsMap)) {
                LOG.log('d', "unMaskViewsMap amount: %s to be unmasked in Canvas", unMaskViewsMap.size());
                if (maskingState.maskingCanvas != null) {
                    maskingState.maskingCanvas.addRulesAndMask(unMaskViewsMap);
                } else {
                    LOG.log('e', "attempting to add unMaskViewsMap to maskingCanvas null!");
                }
            }
        }

        public void encryptViews(Map<Integer, VisibilityFlags> encryptViewsMap) {
            if (maskingState.maskingCanvas == null) {
                LOG.log('e', "Attempting to pass encrypted views on maskingCanvas that is null! action stopped");
                return;
            }
            // A null or empty map leaves the canvas rules untouched.
            if (!CollectionUtils.isNullOrEmptyMap(encryptViewsMap)) {
                LOG.log('d', "encryptViewsMap amount: %s to be removed from Canvas", encryptViewsMap.size());
                if (maskingState.maskingCanvas != null) {
                    maskingState.maskingCanvas.setRules(encryptViewsMap);
                } else {
                    LOG.log('e', "attempting to add encryptViewsMap to maskingCanvas null!");
                }
            }
        }

        public MaskingCanvas drawViewWithBorder(final View view) {
            // The view is drawn at the top-left corner of its on-screen bounds; the canvas is
            // restored only if save returned a count.
            Rect rect = ViewUtils.getBoundsOnScreen(view);
            float left = rect.left;
            float top = rect.top;
            int count = -1;
            try {
                count = maskingState.maskingCanvas.save();
                maskingState.maskingCanvas.translate(left, top);
                view.draw(maskingState.maskingCanvas);
            } finally {
                if (count >= 0) {
                    maskingState.maskingCanvas.restoreToCount(count);
                }
            }
            return this;
        }

        public Payload toJpeg(int quality) {


            ExposedByteStream out = new ExposedByteStream();

            try {
                // The quality value goes straight to Bitmap.compress, which accepts 0 to 100; the
                // payload receives the stream's buffer and its written length without a copy.
                maskingState.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                return new Payload(out.toByteArray(), out.getCount());
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.logException('e', "exception when trying to close pixels compression stream", e);
                }
            }
        }

        public void applyToBitmap(@NotNull Transformer<Bitmap, Void> operation) {

            if (operation == null) {
                return;
            }

            // The time is measured only for the debug log of UI-thread cost.
            long time = System.currentTimeMillis();

            // capture canvas current state
            int count = maskingState.maskingCanvas.save();

            // save returns the level before saving, which is 1 on a fresh canvas, so a higher
            // value means an earlier save on this canvas is still open. The level saved here is
            // not restored in this method.
            if (count > 1) {
                // the canvas already holds a saved state - this is unexpected
                throw new RuntimeException("canvas state unexpected");
            }

            // apply transformation
            operation.apply(maskingState.bitmap);

            LOG.log('d', "TIME ON UI THREAD %d", System.currentTimeMillis() - time);
        }

        /**
         * These are the dimensions of the sampled bitmap, not of the screen.
         */
        public int getBitmapWidth() {
            return maskingState.bitmap.getWidth();
        }

        public int getBitmapHeight() {
            return maskingState.bitmap.getHeight();
        }

        /**
         * Calls reset and then restore on the canvas when one exists; drawViewOnto and
         * applyToBitmap each leave a saved level open.
         */
        public void finish() {
            if (maskingState.maskingCanvas != null) {
                maskingState.maskingCanvas.reset();
                maskingState.maskingCanvas.restore();
            }
        }

        public final void drawViewOnto(final View view, final Canvas canvas) {
            long time = System.currentTimeMillis();

            // capture canvas current state
            int count = canvas.save();
            if (count > 1) {
                // the canvas already holds a saved state - this is unexpected
                throw new RuntimeException("canvas state unexpected");
            }

            // With sampleSize 2 the scale is 0.5, so a view 1080 pixels wide lands in 540 bitmap
            // pixels.
            canvas.scale(maskingState.scaleX, maskingState.scaleY);
            view.draw(canvas);

            LOG.log('d', "TIME ON UI THREAD %d", System.currentTimeMillis() - time);
        }
    }
}
