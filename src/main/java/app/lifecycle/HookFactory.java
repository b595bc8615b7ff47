package app.lifecycle;

import android.graphics.Point;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.WindowInputListener;
import app.masking.WindowHookListener;
import app.masking.WindowListener;
import app.touch.TouchDetector;
import flutter.elements.SessionState;

import java.util.List;

/**
 * Makes the Window.Callback wrappers of the hooked windows. A wrapper hands every call on to the
 * window's own callback; on the way it feeds the touches to a touch detector, whose gestures, like
 * the back and menu keys, go to the input listener (the event dispatcher), and it reports focus
 * and content changes to the window listener.
 */
public class HookFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HookFactory.class);

    private final WindowInputListener listener;

    public HookFactory(WindowInputListener listener) {
        this.listener = listener;
    }

    public Window.Callback createCallback(Window window, Window.Callback original, WindowListener windowListener) {
        return new HookedCallback(window, original, windowListener);
    }

    public static boolean isHooked(Window.Callback callback) {
        // Wrappers from any HookFactory count, since all are HookedCallback.
        return callback instanceof HookedCallback;
    }

    /**
     * The window's own callback behind a wrapper, or the callback itself.
     */
    public static Window.Callback getOriginal(Window.Callback callback) {
        // Only one level is unwrapped.
        return callback instanceof HookedCallback ? ((HookedCallback) callback).original : callback;
    }

    public class HookedCallback implements Window.Callback {
        final Window window;
        final Window.Callback original;
        final WindowListener windowListener;
        final TouchDetector detector;

        HookedCallback(Window window, Window.Callback original, WindowListener windowListener) {
            this.window = window;
            this.original = original;
            this.windowListener = windowListener;
            // One detector per wrapped window, made with the window's context. It keeps gesture
            // state across that window's events.
            this.detector = new TouchDetector(window.getContext(), listener);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            try {
                // The last touch point is set on the first finger down only, in raw screen
                // coordinates rounded to whole pixels: 10.6 becomes 11.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    SessionState.getInstance().setLastTouchPoint(new Point(Math.round(event.getRawX()), Math.round(event.getRawY())));
                }
                // Detection errors are logged and swallowed, so the window always gets the touch.
                // peekDecorView is null while the decor does not exist yet.
                detector.onTouchEvent(event, window.peekDecorView());
            } catch (Exception e) {
                LOG.logException('e', "Exception when detecting touch", e);
            }
            // The window's own callback always gets the event, and its result is returned
            // unchanged.
            return original.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back and menu are reported on release only, so a held key that repeats its down
            // events counts once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                try {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        listener.onBackKeyClicked(detector);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                        listener.onMenuKeyClicked(detector);
                    }
                } catch (Exception e) {
                    LOG.logException('e', "Exception when reporting key %d", e, event.getKeyCode());
                }
            }
            return original.dispatchKeyEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // The window's own callback runs first, so the listener sees the focus after the app
            // handled it. The decor view passed may be null.
            original.onWindowFocusChanged(hasFocus);
            windowListener.onWindowFocusChanged(this, window.peekDecorView(), hasFocus);
        }

        @Override
        public void onContentChanged() {
            original.onContentChanged();
            // Only a WindowHookListener hears about content changes. Other listeners are not told.
            if (windowListener instanceof WindowHookListener) {
                ((WindowHookListener) windowListener).onContentChanged(this, window.peekDecorView());
            }
        }

        /**
         * The remaining calls pass straight through to the window's own callback.
         */
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return original.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return original.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return original.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return original.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return original.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return original.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return original.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return original.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return original.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            original.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onAttachedToWindow() {
            original.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            original.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            original.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return original.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return original.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return original.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return original.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            original.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            original.onActionModeFinished(mode);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            original.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            original.onPointerCaptureChanged(hasCapture);
        }
    }
}
