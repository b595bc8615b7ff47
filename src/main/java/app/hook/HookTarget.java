package app.hook;

import android.view.View;

/**
 * A hooked window as a source of content.
 */
public interface HookTarget {
    /**
     * The window's content view, or its root view when it has no content frame.
     */
    View getContentView();
}
