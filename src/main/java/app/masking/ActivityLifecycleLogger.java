/*
 * Logs each activity lifecycle callback at debug level 'd' with the activity's local class name.
 * Every message goes through the Logger that a subclass returns from getLogger. getLogger is
 * called afresh on every callback, and no logger is kept here. The save-instance-state message is
 * worded differently from the other six.
 */
package app.masking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.logging.Logger;

abstract public class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    /**
     * Must not return null, because every callback below calls log on the result directly.
     */
    abstract public Logger getLogger();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getLogger().log('d', "Activity %s created", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        getLogger().log('d', "Activity %s destroyed", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        getLogger().log('d', "Activity %s paused", activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        getLogger().log('d', "Activity %s resumed", activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        getLogger().log('d', "onActivitySaveInstanceState %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        getLogger().log('d', "Activity %s started", activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        getLogger().log('d', "Activity %s stopped", activity.getLocalClassName());
    }

}
