package app.hook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import app.capture.ScreenMasker;
import app.common.AsyncCallback;
import app.common.Transformer;
import app.event2.EventInfo;
import app.views.ViewUtils;
import flutter.elements.ViewKind;

/**
 * One hooked window: its root view, what kind of window it is, and how it is drawn into the
 * snapshot. A Flutter activity renders into a surface that View.draw does not see, so its window
 * is pixel-copied instead.
 */
public class ViewElement implements HookTarget {
    private final View view;
    private final Window window;
    private final ViewKind.ViewKindType kind;
    private final String type;

    /**
     * The window may be null for roots found without one (popups); type is the kind's name or the
     * host type ("FlutterActivity", "ComposeActivity").
     */
    public ViewElement(View view, Window window, ViewKind.ViewKindType kind, String type) {
        this.view = view;
        this.window = window;
        this.kind = kind;
        this.type = type;
    }

    public View getView() {
        return view;
    }

    public Window getWindow() {
        return window;
    }

    @Override
    public View getContentView() {
        View content = view.findViewById(android.R.id.content);
        return content != null ? content : view;
    }

    public String getType() {
        return type;
    }

    public ViewKind.ViewKindType getKind() {
        return kind;
    }

    public boolean isVisible() {
        // Visible only when all three hold: attached, its window visible, and every ancestor
        // visible, as checked by isShown.
        return view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE && view.isShown();
    }

    /**
     * Any window above the activity's own: dialogs, popups and floating windows.
     */
    public boolean isFloatWindow() {
        return kind != ViewKind.ViewKindType.Activity;
    }

    public boolean isAsyncDraw() {
        // PixelCopy.request taking a Window exists only from API 26, and it needs a window. Roots
        // without one, such as popups, are always drawn synchronously.
        return "FlutterActivity".equals(type) && window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public Rect getClipBounds() {
        return ViewUtils.getBoundsOnScreen(view);
    }

    /**
     * Pixel-copies the window, scaled to the snapshot, into the painter's bitmap; the callback gets
     * the root view and whether the copy succeeded.
     */
    public void drawAsync(final ScreenMasker.MaskingCanvas painter, EventInfo event, final AsyncCallback<View> callback) {
        // The copy has the painter bitmap's size. PixelCopy scales the window's content to fill
        // the destination bitmap.
        final Bitmap copy = Bitmap.createBitmap(painter.getBitmapWidth(), painter.getBitmapHeight(), Bitmap.Config.ARGB_8888);
        // The listener runs on the main thread. The callback gets exactly one result, a failure or
        // a success.
        PixelCopy.request(window, copy, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult != PixelCopy.SUCCESS) {
                    callback.onResult(view, false, new IllegalStateException("Pixel copy failed with result " + copyResult));
                    return;
                }
                painter.applyToBitmap(new Transformer<Bitmap, Void>() {
                    @Override
                    public Void apply(Bitmap target) {
                        // Drawn at 0,0 with no paint: the copy has the same size as the target, so
                        // it covers it exactly.
                        new Canvas(target).drawBitmap(copy, 0, 0, null);
                        return null;
                    }
                });
                callback.onResult(view, true, null);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public void drawSync(ScreenMasker.MaskingCanvas painter, EventInfo event) {
        // Windows above the activity get a border so they stand apart from what lies under them.
        if (isFloatWindow()) {
            painter.drawViewWithBorder(view);
        } else {
            painter.drawView(view);
        }
    }

    @Override
    public String toString() {
        return type + "{" + view.getClass().getSimpleName() + ", visible=" + isVisible() + "}";
    }
}
