package app.masking;

import android.app.Activity;

/**
 * Listens for an activity leaving the screen: paused, stopped and destroyed.
 */
public interface InactiveActivityListener {
    /**
     * In WindowMonitor a pause clears screen-loaded and a destroy drops the window's record.
     */
    void onActivityPaused(Object source, Activity activity, String screenName);

    void onActivityStopped(Object source, Activity activity, String screenName);

    void onActivityDestroyed(Object source, Activity activity, String screenName);
}
