package app.masking;

import android.view.View;

/**
 * Listens for focus changes of the hooked windows; a window losing focus often means that a
 * dialog or popup has opened above it.
 */
public interface WindowListener {
    /**
     * WindowMonitor ignores the arguments and rescans all root views on either change.
     */
    void onWindowFocusChanged(Object source, View decorView, boolean hasFocus);
}
