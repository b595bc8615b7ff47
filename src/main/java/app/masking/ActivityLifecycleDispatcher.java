/*
 * Fans activity lifecycle callbacks out to two listener groups. Created, started and resumed
 * events go to the ActivityListener list; paused, stopped and destroyed events go to the
 * InactiveActivityListener list. Each overridden callback first runs the superclass handler and
 * then the matching notify method. That method passes the dispatcher itself, the activity and the
 * name from ClassNames.getObjectName to every listener in its list. A resume reaches listeners
 * only when the shared SessionState reports that it attached a window callback to the activity.
 */
package app.masking;

import android.app.Activity;
import android.os.Bundle;

import app.common.ClassNames;
import flutter.elements.SessionState;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleDispatcher extends ActivityLifecycleLogger {

    public static final Logger LOG =
        LoggerFactory.getLogger(ActivityLifecycleDispatcher.class);

    /**
     * Copy-on-write lists let listeners be registered from any thread, even while a notify loop
     * runs. A running loop walks a snapshot, so a listener added during an event first hears the
     * next event.
     */
    public final List<ActivityListener> activeListeners =
        new CopyOnWriteArrayList<ActivityListener>();

    public final List<InactiveActivityListener> inactiveListeners =
        new CopyOnWriteArrayList<InactiveActivityListener>();

    /**
     * Shared session state, consulted only on resume to decide whether that event is passed on.
     */
    public final SessionState sessionState;

    public ActivityLifecycleDispatcher(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    /**
     * Calls listeners in registration order, each inside its own try. An exception from one
     * listener is logged together with that listener, and delivery goes on to the rest.
     */
    public final void notifyCreated(Activity activity) {
        for (ActivityListener listener : activeListeners) {
            try {
                listener.onActivityCreated(this,
                                activity,
                                ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity created event",
                      e,
                      listener);
            }
        }
    }

    /**
     * Null is ignored, but there is no duplicate check, so registering the same listener twice
     * makes it receive each event twice.
     */
    public void addActivityListener(ActivityListener listener) {
        if (listener != null) {
            LOG.log('i', "New Activity loaded listener %s added", listener);
            activeListeners.add(listener);
        }
    }

    /**
     * Same rules as addActivityListener, for the list that receives paused, stopped and destroyed
     * events.
     */
    public void addInactiveListener(InactiveActivityListener listener) {
        if (listener != null) {
            LOG.log('i', "New Activity removed listener %s added", listener);
            inactiveListeners.add(listener);
        }
    }

    public final void notifyDestroyed(Activity activity) {
        for (InactiveActivityListener listener : inactiveListeners) {
            try {
                listener.onActivityDestroyed(this,
                                      activity,
                                      ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity destroyed event",
                      e,
                      listener);
            }
        }
    }

    public final void notifyPaused(Activity activity) {
        for (InactiveActivityListener listener : inactiveListeners) {
            try {
                listener.onActivityPaused(this,
                                   activity,
                                   ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity paused event",
                      e,
                      listener);
            }
        }
    }

    /**
     * When reached from onActivityResumed, this runs only after attachWindowCallback succeeded for
     * the activity.
     */
    public final void notifyResumed(Activity activity) {
        for (ActivityListener listener : activeListeners) {
            try {
                listener.onActivityResumed(this,
                                    activity,
                                    ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity resumed event",
                      e,
                      listener);
            }
        }
    }

    public final void notifyStarted(Activity activity) {
        for (ActivityListener listener : activeListeners) {
            try {
                listener.onActivityStarted(this,
                                    activity,
                                    ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity started event",
                      e,
                      listener);
            }
        }
    }

    public final void notifyStopped(Activity activity) {
        for (InactiveActivityListener listener : inactiveListeners) {
            try {
                listener.onActivityStopped(this,
                                   activity,
                                   ClassNames.getObjectName(activity));
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when notifying listener %s on activity stopped event",
                      e,
                      listener);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // In every overridden callback the superclass handler runs before any listener is
        // notified.
        super.onActivityCreated(activity, savedInstanceState);
        notifyCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        notifyDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        notifyPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // If attachWindowCallback returns false, the resume is neither logged here nor forwarded,
        // though the superclass handling above has already run.
        if (sessionState.attachWindowCallback(activity)) {
            LOG.log('i',
                  "setting window callback for activity %s",
                  activity.getLocalClassName());
            notifyResumed(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        notifyStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        notifyStopped(activity);
    }
}
