/*
 * Times how long each activity, fragment and named screen takes to render and how long it stays
 * visible, and sends those timings on the PageUnload topic. Each page gets a ScreenTimers pair:
 * create or load-begin starts its render timer, resume or screen-loaded stops that timer and
 * starts the dwell timer, and pause, stop or unload stops the dwell timer. Activities are keyed by
 * hashCode, while fragments and screens are keyed by name. Fragment timers are collected per
 * activity and go out with that activity's unload event. Nearly every callback does nothing once
 * onQueueDepleted clears the enabled flag.
 */
package app.tracking;

import android.app.Activity;

import app.common.ClassNames;
import app.common.CollectionUtils;
import app.event.EventBus;
import app.event.EventData;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityListener;
import app.masking.FragmentListener;
import app.masking.AgentLifecycleListener;
import app.masking.InactiveActivityListener;
import app.masking.ScreenListener;
import flutter.elements.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class PageTimingTracker implements ActivityListener, InactiveActivityListener, AgentLifecycleListener, FragmentListener, ScreenListener {
    public static final Logger LOGGER = LoggerFactory.getLogger(PageTimingTracker.class);
    public final EventBus eventBus;
    /**
     * Keyed by activity.hashCode(); onActivityStopped removes the entry.
     */
    public final Map<Integer, ScreenTimers> activityTimers = new HashMap<>();
    /**
     * Not final because onActivityStopped swaps in a fresh map and sends the old one with the
     * stopped activity's event, so each fragment is reported with the next activity that stops.
     */
    public Map<String, ScreenTimers> fragmentTimers = new HashMap<>();
    /**
     * Entries live from onScreenLoadBegin or onScreenLoaded until onScreenUnload removes them.
     */
    public final Map<String, ScreenTimers> screenTimers = new HashMap<>();
    /**
     * Volatile, so a clear made by onQueueDepleted is seen by callbacks running on other threads.
     */
    public volatile boolean enabled = true;

    public PageTimingTracker(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void attach(ServiceLocator serviceLocator) {

    }

    @Override
    public void onActivityPaused(Object service, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = activityTimers.get(activity.hashCode());

        if (timers != null) {
            // Stopping keeps the elapsed time, and the next resume restarts from that total, so
            // dwell time adds up across pause and resume.
            timers.getDwellTimer().stop();
        } else {
            LOGGER.log('w', "onActivityPaused: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    public final void startActivityTimer(Activity activity) {
        ScreenTimers timers = new ScreenTimers();
        timers.getRenderTimer().start();
        // Replaces any existing entry for this activity, discarding its earlier timings.
        activityTimers.put(activity.hashCode(), timers);
    }

    public final void startFragmentTimer(String fragmentName) {
        ScreenTimers timers = new ScreenTimers();
        timers.getRenderTimer().start();
        fragmentTimers.put(fragmentName, timers);
    }

    @Override
    public void onAgentStop() {

    }

    @Override
    public void onFragmentCreated(String screenName) {
        if (!enabled) {
            return;
        }

        // Always starts fresh timers, unlike onFragmentAttached, which only starts them when none
        // exist.
        startFragmentTimer(screenName);

    }

    @Override
    public void onQueueDepleted() {
        this.enabled = false;
    }

    @Override
    public void onActivityCreated(Object service, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        startActivityTimer(activity);
    }

    @Override
    public void onScreenLoaded(String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = screenTimers.get(screenName);
        if (timers != null) {
            timers.getRenderTimer().stop();
            timers.getDwellTimer().start();
            LOGGER.log('i', "onScreenLoaded: Screen '%s'", screenName);
        } else {
            // Without a matching onScreenLoadBegin there is no render time, so only the dwell
            // timer starts and the render timer stays at 0.
            timers = new ScreenTimers();
            timers.getDwellTimer().start();
            screenTimers.put(screenName, timers);
            LOGGER.log('w', "onScreenLoaded: Screen '%s' not found", screenName);
        }
    }

    @Override
    public void onActivityStopped(Object service, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        // Removing the entry lets a later onActivityStarted for the same activity begin new
        // timers.
        ScreenTimers timers = activityTimers.remove(activity.hashCode());
        Map<String, ScreenTimers> fragmentMap = fragmentTimers;

        // The handed-off map is replaced on every stop, so each unload event carries only the
        // fragments timed since the previous activity stop.
        fragmentTimers = new HashMap<>();

        // Returns early only when neither activity timers nor fragment timers exist; fragment
        // timers alone still produce an event.
        if (timers == null && CollectionUtils.isNullOrEmptyMap(fragmentMap)) {
            LOGGER.log('w', "onActivityStopped: Activity '%s' not found", activity.getClass().getSimpleName());
            return;
        }
        EventData eventData = new EventData(activity.getClass(), ClassNames.getObjectName(activity));

        if (timers != null) {
            // The dwell timer is stopped here as well, in case no pause came first; stop does
            // nothing on a watch that is not running.
            timers.getDwellTimer().stop();
            eventData.putProperty("PageUnloadMetrics", timers);
        }
        if (!CollectionUtils.isNullOrEmptyMap(fragmentMap)) {
            // Fragment timers are sent as they stand; their dwell timers are stopped only by
            // onFragmentPaused.
            eventData.putProperty("PageUnloadFragmentsMetrics", fragmentMap);
        }
        eventBus.dispatch(EventBus.Topic.PageUnload, eventData);
    }

    @Override
    public void onActivityStarted(Object service, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = activityTimers.get(activity.hashCode());

        // New timers start only when the activity has none, for example after onActivityStopped
        // removed its entry, so a restart is timed from this call.
        if (timers == null) {
            startActivityTimer(activity);
        }
    }

    @Override
    public void onFragmentAttached(String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = fragmentTimers.get(screenName);

        // Timers already started by onFragmentCreated are kept.
        if (timers == null) {
            startFragmentTimer(screenName);
        }
    }

    @Override
    public void onFragmentStopped(String screenName, EventData eventData) {

    }

    @Override
    public void onFragmentPaused(String screenName, EventData eventData) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = fragmentTimers.get(screenName);

        if (timers != null) {
            timers.getDwellTimer().stop();
        } else {
            LOGGER.log('w', "onFragmentPaused: Fragment '%s' not found", screenName);
        }
    }

    @Override
    public void onScreenUnload(String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = screenTimers.get(screenName);
        if (timers != null) {
            timers.getDwellTimer().stop();
            // The event is dispatched before the entry is removed, so a second unload for the same
            // name only logs a warning.
            eventBus.dispatch(EventBus.Topic.PageUnload, EventData.pageUnload(screenName, timers));
            screenTimers.remove(screenName);
            LOGGER.log('i', "onScreenUnload: Screen '%s'", screenName);
        } else {
            LOGGER.log('w', "onScreenUnload: Screen '%s' not found", screenName);
        }

    }

    @Override
    public void onFragmentResumed(String screenName, EventData eventData) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = fragmentTimers.get(screenName);

        if (timers != null) {
            timers.getRenderTimer().stop();
            timers.getDwellTimer().start();
        } else {
            LOGGER.log('w', "onFragmentResumed: Fragment '%s' not found", screenName);
        }
    }

    @Override
    public void onScreenLoadBegin(String screenName) {
        if (!enabled) {
            return;
        }
        // A repeated load-begin for the same name replaces the old timers without dispatching
        // them.
        ScreenTimers timers = new ScreenTimers();
        timers.getRenderTimer().start();
        screenTimers.put(screenName, timers);
        LOGGER.log('i', "onScreenLoadBegin: Screen '%s'", screenName);
    }


    @Override
    public void onActivityAppear(Object service, Activity activity, String screenName) {
        // Not gated by enabled; this callback only logs.
        LOGGER.log('d', "onActivityAppear:'%s'", screenName);
    }

    @Override
    public void onActivityResumed(Object service, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimers timers = activityTimers.get(activity.hashCode());

        if (timers != null) {
            // Stopping the render timer fixes the load time; the dwell timer starts timing
            // the visible period.
            timers.getRenderTimer().stop();
            timers.getDwellTimer().start();
        } else {
            LOGGER.log('w', "onActivityResumed: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityDestroyed(Object service, Activity activity, String screenName) {

    }
}
