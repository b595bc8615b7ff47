/*
 * Tracks the current screen name, when that name was set and the history of earlier names, and
 * announces each new screen on the StartScreenName topic. Names arrive through
 * scheduleStartScreen, which runs setCurrentScreen on the task scheduler after a delay.
 * setCurrentScreen moves the outgoing name into the history, records the start time and dispatches
 * an event that carries the current activity's decor view. findPreviousScreen later reads the
 * history against the render delay to find the screen that came before an event. Exclusion lists,
 * first from startup settings and later from configuration, decide which native activity screens
 * are ignored.
 */
package app.tracking;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import app.common.CollectionUtils;
import app.common.HeaderParser;
import app.common.Transformer;
import app.config.Config;
import app.config.ConfigListener;
import app.event.EventBus;
import app.event.EventData;
import app.event.NamedTimestamp;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityListener;
import app.payload.FragmentInfo;
import app.reporting.ServiceConfig;
import app.service.TaskScheduler;
import app.views.ViewUtils;

import flutter.elements.SessionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenNameTracker implements ActivityListener, ConfigListener {

    public static final int DEFAULT_SCREEN_RENDER_TIME_DELAY_MS = 700;
    public static final int SCREEN_RENDER_TIME_PAD_MS = 50;
    public static final int MAX_SCREEN_NAME_LENGTH = 250;

    public static final Logger LOGGER = LoggerFactory.getLogger(ScreenNameTracker.class);

    public final EventBus eventBus;
    public final SessionState activityProvider;
    public final boolean reactNative;
    public final TaskScheduler taskScheduler;
    /**
     * When true, every screen counts as excluded in both isScreenExcluded and shouldExcludeScreen.
     */
    public final boolean discardAllNativeScreens;
    /**
     * Default delay is 700 + 50 = 750 ms; configure adds the same 50 ms pad to the configured
     * value.
     */
    public long screenRenderTimeDelayMs = DEFAULT_SCREEN_RENDER_TIME_DELAY_MS + SCREEN_RENDER_TIME_PAD_MS;
    /**
     * Starts from the screensToExclude startup setting; configure replaces it, but only with a
     * non-empty set.
     */
    public Collection<String> excludedScreens;

    /**
     * A synchronized list, kept oldest first; findPreviousScreen swaps in a new, shorter list, so
     * the field is not final.
     */
    public List<NamedTimestamp> screenHistory;
    public String currentScreenName;
    /**
     * Wall-clock milliseconds at which currentScreenName was last set.
     */
    public long screenStartTime;

    public ScreenNameTracker(EventBus eventBus, SessionState activityProvider, TaskScheduler taskScheduler, boolean reactNative, ServiceConfig serviceConfig) {
        this.eventBus = eventBus;
        this.activityProvider = activityProvider;
        this.taskScheduler = taskScheduler;
        screenHistory = Collections.synchronizedList(new ArrayList<NamedTimestamp>());
        this.reactNative = reactNative;
        Collection<String> configuredExcludedScreens = serviceConfig.getOrDefault("screensToExclude", Collections.<String>emptyList());
        // Copied into a HashSet, and a null setting becomes an empty set, so later contains calls
        // always have a set to check.
        this.excludedScreens = new HashSet<String>(configuredExcludedScreens == null ? Collections.<String>emptySet() : configuredExcludedScreens);
        discardAllNativeScreens = serviceConfig.getOrDefault("discardAllNativeScreens", Boolean.FALSE).booleanValue();
    }


    public final int getScreenHistorySize() {
        return screenHistory.size();
    }

    public boolean isReactNative() {
        return reactNative;
    }

    public final void sendStartScreenEvent() {
        View decorView = null;
        Class<? extends Activity> activityClass = null;
        Activity activity = activityProvider.getCurrentActivity();
        if (activity != null) {
            Window decorWindow = activity.getWindow();
            decorView = ViewUtils.getDecorRootView(decorWindow);
            activityClass = activity.getClass();
        }
        // When there is no current activity, the view and the class stay null and the event is
        // still dispatched.
        EventData eventData = new EventData(decorView);
        eventData.setActivityClass(activityClass);
        eventBus.dispatch(EventBus.Topic.StartScreenName, eventData);
    }

    public final void resetCurrentScreenName() {
        this.currentScreenName = null;
    }


    public void addScreenToHistory(String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            // A name equal to the last entry only refreshes that entry's timestamp, so consecutive
            // repeats collapse into one entry; empty or null names are never recorded.
            if (screenName.equals(getLastScreenName())) {
                screenHistory.get(getScreenHistorySize() - 1).setTimestamp(System.currentTimeMillis());
            } else {
                screenHistory.add(new NamedTimestamp(screenName, System.currentTimeMillis()));
            }
        }
    }

    public void scheduleStartScreen(final String screenName, final int delay) {
        // Only in a React Native session is a repeat of the current name within 200 ms of its
        // start dropped; screenName must not be null here.
        if (isReactNative() && screenName.equals(currentScreenName)) {
            // ignore a repeated request for the current screen within 200 ms
            if ((System.currentTimeMillis() - screenStartTime) < 200) {
                return;
            }
        }

        // The delay is checked after the repeat check, so a dropped repeat with a negative delay
        // does not throw.
        if (delay < 0) {
            throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
        }
        // Scheduling failures are logged, not rethrown, and in that case the screen name is never
        // set.
        try {
            taskScheduler.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    setCurrentScreen(screenName);
                }
            }, TaskScheduler.TaskType.StartScreen, false, delay);
        } catch (Exception e) {
            LOGGER.logWithError('e', "Could not schedule task %s due to exception", e, TaskScheduler.TaskType.Fragment);
        }
    }

    public final boolean isRenderDelayExceeded(long currentTime, long timestamp) {
        // Example: with the default 750 ms, an entry 751 ms old is past the delay, while one
        // exactly 750 ms old is not.
        return currentTime - timestamp > screenRenderTimeDelayMs;
    }

    @Override
    public void onActivityCreated(Object service, Activity activity, String activityName) {
        // In a native session, unless the session state asks to keep the name, creating a
        // non-excluded activity clears a name set through the API; an excluded activity leaves
        // that name in place.
        if (!isReactNative() && !activityProvider.shouldKeepScreenName()) {
            if (!isScreenExcluded(activityName)) {
                resetCurrentScreenName();
            } else if (currentScreenName != null) {
                LOGGER.log('d', "Received activity load event for screen %s, avoid resetting user configured screen %s as activity discarded by exclusion configuration", activityName, currentScreenName);
            }
        }
    }

    public boolean shouldExcludeScreen(ScreenNamesState screenNamesState) {
        // Unlike isScreenExcluded, this checks the screen, fragment and activity names together.
        return discardAllNativeScreens || screenNamesState.matchesAny(excludedScreens);
    }

    public final void setCurrentScreen(String newScreenName) {
        if (TextUtils.isEmpty(newScreenName)) {
            LOGGER.log('s', "Empty screen name is not permitted");
        } else {
            // Names longer than 250 characters are cut to their first 250.
            String screenName = newScreenName.length() > MAX_SCREEN_NAME_LENGTH ? newScreenName.substring(0, MAX_SCREEN_NAME_LENGTH) : newScreenName;
            // The outgoing name enters the history before it is replaced; a null current name is
            // skipped by addScreenToHistory.
            addScreenToHistory(this.currentScreenName);
            currentScreenName = screenName;
            screenStartTime = System.currentTimeMillis();
            sendStartScreenEvent();
        }
    }

    @Override
    public void onActivityStarted(Object service, Activity activity, String screenName) {
    }

    @Override
    public void onActivityResumed(Object service, Activity activity, String screenName) {
    }

    public void endScreen() {
        LOGGER.log('d', "Setting user configured screen %s to null as user called endScreen api explicitly", currentScreenName);
        // The name is cleared without going through setCurrentScreen, so the ended name never
        // enters the history.
        resetCurrentScreenName();
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    public final boolean isScreenExcluded(String screenName) {
        return discardAllNativeScreens || excludedScreens.contains(screenName);
    }

    @Override
    public void onActivityAppear(Object service, Activity activity, String screenName) {
    }

    public ScreenNamesState getScreenNamesState() {
        return new ScreenNamesState(getCurrentScreenName(), activityProvider.getFragments(), activityProvider.getActivityName());
    }

    @Override
    public void configure(Config config) {
        // Example: a configured 1000 gives 1050 ms; the pad is added to the configured value each
        // time, so it never stacks.
        screenRenderTimeDelayMs = config.getValue("screenRenderTimeDelayMs", new Long(DEFAULT_SCREEN_RENDER_TIME_DELAY_MS)).longValue() + SCREEN_RENDER_TIME_PAD_MS;
        Set<String> newExcluded = new HashSet<String>(config.getSet("screensToExclude", Collections.<String>emptySet()));
        // An empty or absent set keeps the current exclusions, so configuration cannot clear a
        // list from startup settings.
        if (!newExcluded.isEmpty()) {
            if (!excludedScreens.isEmpty()) {
                LOGGER.log('w', "Excluded screens %s from configuration are overriding excluded screens from startup settings %s", newExcluded, excludedScreens);
            }
            this.excludedScreens = newExcluded;
        }
    }


    public final String getLastScreenName() {
        if (!screenHistory.isEmpty()) {
            return screenHistory.get(getScreenHistorySize() - 1).getName();
        }
        return null;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }


    /**
     * Walks back from the newest entry to the first one older than the render delay, returning its
     * name and dropping everything before it. Returns null and keeps the history when every entry
     * is recent. Ages are taken at the time the event of the given start time was due, one render
     * delay after it: an event handled late does not find its own screen as the previous one.
     */
    public String findPreviousScreen(long eventTime) {
        // Example with the default delay: an event that started at 10000 and is handled at 12000
        // uses 10700 as now, so only entries stamped 9949 or earlier count as old.
        long currentTime = Math.min(System.currentTimeMillis(), eventTime + screenRenderTimeDelayMs - SCREEN_RENDER_TIME_PAD_MS);
        List<NamedTimestamp> newScreenHistory = Collections.synchronizedList(new ArrayList<NamedTimestamp>());
        for (int i = screenHistory.size() - 1; i >= 0; i--) {
            NamedTimestamp screen = screenHistory.get(i);
            // Each entry is prepended while walking backwards, so the new list stays oldest first
            // and ends with the newest entry.
            newScreenHistory.add(0, screen);
            if (isRenderDelayExceeded(currentTime, screen.getTimestamp())) {
                // The entry found stays as the oldest one kept, so a later call can return it
                // again.
                this.screenHistory = newScreenHistory;
                String prevScreen = screen.getName();
                LOGGER.log('d', "retrieving prevScreen %s", prevScreen);
                return prevScreen;
            }
        }
        return null;
    }

    public static final class ScreenNamesState {
        public final String activityName;
        public final String screenName;
        /**
         * Null when no fragments are given.
         */
        public List<String> fragmentNames;

        public ScreenNamesState(String screenName, List<FragmentInfo> fragmentNames, String activityName) {
            this.screenName = screenName;
            if (!CollectionUtils.isNullOrEmpty(fragmentNames)) {
                this.fragmentNames = CollectionUtils.mapNonNull(fragmentNames, new Transformer<FragmentInfo, String>() {
                    @Override
                    public String apply(FragmentInfo fragmentInfo) {
                        return fragmentInfo == null ? null : fragmentInfo.getName();
                    }
                });
            }
            this.activityName = activityName;
        }

        public String getActivityName() {
            return activityName;
        }

        public boolean matchesAny(Collection<String> screenNames) {
            if (CollectionUtils.isNullOrEmpty(screenNames)) {
                return false;
            }
            // A match on any one of the three names is enough.
            return screenNames.contains(screenName) || CollectionUtils.containsAnyOf(screenNames, fragmentNames) || screenNames.contains(activityName);
        }

        public List<String> getFragmentNames() {
            return fragmentNames;
        }

        /**
         * Prefers an explicitly set screen name, then the last fragment name, then the activity
         * name; returns null when all of them are empty.
         */
        public String getBestName() {
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            } else if (!CollectionUtils.isNullOrEmpty(fragmentNames)) {
                return CollectionUtils.lastItem(fragmentNames);
            } else if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            } else {
                return null;
            }
        }

        public String getScreenName() {
            return screenName;
        }

        /**
         * The screen as the payload names it: its best name.
         */
        public String getDescription() {
            return getBestName();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ScreenNamesState screenNamesState = (ScreenNamesState) o;

            if (!HeaderParser.isEqualOrBothNull(screenName, screenNamesState.screenName)) {
                return false;
            }
            // Compares the same three fields that hashCode combines, so equal states always hash
            // alike.
            return CollectionUtils.isSameCollection(fragmentNames, screenNamesState.fragmentNames) && HeaderParser.isEqualOrBothNull(activityName, screenNamesState.activityName);
        }

        public String joinFragmentNames() {
            // Yields only the last fragment name.
            return CollectionUtils.lastItem(fragmentNames);
        }

        @Override
        public int hashCode() {
            // A null field contributes 0, which fits equals treating two nulls as equal.
            int result = 31 + (screenName != null ? screenName.hashCode() : 0);
            result = 31 * result + (fragmentNames != null ? CollectionUtils.hashOf(fragmentNames) : 0);
            result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ScreenNamesState{"
                    +
                    "screenName='" + screenName + '\''
                    +
                    ", fragmentName='" + CollectionUtils.toDisplayString(fragmentNames) + '\''
                    +
                    ", activityName='" + activityName + '\''
                    +
                    '}';
        }

    }

}
