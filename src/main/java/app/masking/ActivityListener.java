package app.masking;

import android.app.Activity;

/**
 * Listens for an activity being loaded: created, started, resumed, and shown once its window is
 * laid out. The source is the object that reports the event.
 */
public interface ActivityListener {
    /**
     * This is the first of the four calls in an activity's load; appear follows resumed, once the
     * window is laid out.
     */
    void onActivityCreated(Object source, Activity activity, String screenName);

    void onActivityStarted(Object source, Activity activity, String screenName);

    void onActivityResumed(Object source, Activity activity, String screenName);

    /**
     * Called once the resumed activity's hooked window has been laid out.
     */
    void onActivityAppear(Object source, Activity activity, String screenName);
}
