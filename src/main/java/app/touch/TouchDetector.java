package app.touch;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.event.EventType;

/**
 * Turns the touch events of one window into gestures: a tap or long press where the finger did
 * not travel, a scroll or (when fast) a swipe where it did, and a zoom in or out where two
 * fingers moved apart or together. Positions are on-screen pixels.
 */
public class TouchDetector {

    /**
     * Receives the gestures of a detector.
     */
    public interface TouchListener {

        void onTouch(Object detector, TouchTarget target, EventType eventType, View decorRootView);

        void onTouchTransition(Object detector, TouchTarget fromTarget, TouchTarget toTarget, EventType eventType,
                               View decorRootView);
    }

    public final TouchListener listener;
    /**
     * In pixels for this display. The same slop decides both whether the finger moved and whether
     * a pinch changed enough to be a zoom.
     */
    public final int touchSlop;
    /**
     * Pixels per second. A release at or above this speed is a Swipe, below it a Scroll.
     */
    public final int minFlingVelocity;
    public final long longPressTimeout;

    public TouchTarget start;
    public long downTime;
    public boolean moved;
    public float startSpan;
    public float lastSpan;
    public boolean pinching;

    public TouchDetector(Context context, TouchListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.listener = listener;
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // In milliseconds and the same for every display. A press held at least this long without
        // moving is a LongPress.
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Feeds one touch event of the window whose root view is given.
     */
    public void onTouchEvent(MotionEvent event, View decorRootView) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts anew here. A DOWN arriving before the previous UP drops the
                // earlier gesture unreported.
                start = targetOf(event);
                downTime = event.getEventTime();
                moved = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch. A third finger leaves startSpan as it is.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startSpan = lastSpan = span(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with no DOWN seen first, or arriving after CANCEL, are ignored.
                if (start == null) {
                    break;
                }
                if (pinching && event.getPointerCount() >= 2) {
                    lastSpan = span(event);
                }
                start.addPoint(new Point(Math.round(event.getRawX()), Math.round(event.getRawY())));
                // moved stays true once set, even if the finger returns inside the slop.
                if (distance(event) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (start != null) {
                    report(event, decorRootView);
                }
                // Cleared after reporting, so later moves without a new DOWN are ignored.
                start = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                start = null;
                break;
            default:
                break;
        }
    }

    public final void report(MotionEvent up, View decorRootView) {
        long duration = up.getEventTime() - downTime;
        if (pinching) {
            // Once pinching, the gesture reports a zoom or nothing, never a tap or scroll. For
            // example, startSpan 200, lastSpan 320 and slop 24 give ZoomIn.
            if (Math.abs(lastSpan - startSpan) > touchSlop) {
                listener.onTouch(this, start, lastSpan > startSpan ? EventType.ZoomIn : EventType.ZoomOut, decorRootView);
            }
            return;
        }
        // Both checks are needed. moved catches a finger that left the slop and came back before
        // lifting.
        if (!moved && distance(up) <= touchSlop) {
            listener.onTouch(this, start, duration >= longPressTimeout ? EventType.LongPress : EventType.Tap, decorRootView);
            return;
        }
        // Straight-line distance over total time, in px per second. Duration is clamped to 1 ms so
        // a zero-length gesture does not divide by zero. For example, 300 px in 150 ms is 2000
        // px/s.
        float velocity = distance(up) * 1000f / Math.max(duration, 1);
        listener.onTouchTransition(this, start, targetOf(up), velocity >= minFlingVelocity ? EventType.Swipe : EventType.Scroll,
                decorRootView);
    }

    public final float distance(MotionEvent event) {
        // Measured from the DOWN point in raw screen pixels, so start must be set.
        float dx = event.getRawX() - start.getX();
        float dy = event.getRawY() - start.getY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static TouchTarget targetOf(MotionEvent event) {
        TouchTarget target = new TouchTarget(event.getRawX(), event.getRawY(), event.getTouchMajor());
        target.addPoint(new Point(Math.round(event.getRawX()), Math.round(event.getRawY())));
        return target;
    }

    public static float span(MotionEvent event) {
        // Uses view-local coordinates of the first two pointers. Only the change in span is used,
        // so the origin does not matter.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
