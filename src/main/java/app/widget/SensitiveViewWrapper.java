package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.selector.MaskingCanvas;

/**
 * A container the app wraps around sensitive content. The masking scanner does not look inside it
 * and reports the child it skipped; instead, when the wrapper is drawn into a screenshot, it paints
 * its whole area over and never draws its children there.
 */
public class SensitiveViewWrapper extends FrameLayout {

    /**
     * Shared by every wrapper; the static block below sets it to black once.
     */
    public static final Paint MASK_PAINT = new Paint();

    static {
        MASK_PAINT.setColor(Color.BLACK);
    }

    public SensitiveViewWrapper(Context context) {
        super(context);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only a masking canvas gets the black box; on screen the children draw as usual.
        if (canvas instanceof MaskingCanvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), MASK_PAINT);
            // Returning skips super.dispatchDraw, so no child is drawn into the screenshot.
            return;
        }
        super.dispatchDraw(canvas);
    }
}
