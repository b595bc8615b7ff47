package app.hook;

import android.app.Activity;
import android.view.Window;

import app.lifecycle.HookFactory;
import app.viewtracking.ViewTracker;

/**
 * Decides which windows get hooked: any window with a callback to wrap, but only activity windows
 * when native views are not supported (React Native sessions).
 */
public class WindowFilter {
    private final boolean nativeViewsSupported;

    /**
     * The view tracker is not consulted: it follows views, not windows.
     */
    public WindowFilter(ViewTracker viewTracker, boolean nativeViewsSupported) {
        this.nativeViewsSupported = nativeViewsSupported;
    }

    public boolean accept(Window window) {
        // A window without a callback has nothing to wrap.
        if (window == null || window.getCallback() == null) {
            return false;
        }
        // getOriginal looks behind the hook's wrapper, so an activity window that is already
        // hooked still passes.
        return nativeViewsSupported || HookFactory.getOriginal(window.getCallback()) instanceof Activity;
    }
}
