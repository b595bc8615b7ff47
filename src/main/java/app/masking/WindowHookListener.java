package app.masking;

import android.view.View;

/**
 * Listens for a hooked window whose content view has been set or replaced.
 */
public interface WindowHookListener {
    /**
     * WindowMonitor drops the window's record and rescans, since new content can change its kind.
     */
    void onContentChanged(Object source, View decorView);
}
