package flutter.elements;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import app.common.ClassNames;
import app.event.EventData;
import app.hook.ViewElement;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.FragmentListener;
import app.masking.AgentLifecycleListener;
import app.masking.LifecycleListener;
import app.payload.FragmentInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's session state: the current activity and its hooked windows, the resumed
 * fragments, background and pause, tilt and last touch, and the config version. The hook layer
 * keeps it up to date; reset() replaces it when the agent stops.
 */
public class SessionState implements AgentLifecycleListener, FragmentListener {
    private static final Logger LOG = LoggerFactory.getLogger(SessionState.class);

    private static SessionState instance = new SessionState();

    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    private final List<ViewElement> viewElements = new CopyOnWriteArrayList<ViewElement>();
    private final List<FragmentInfo> fragments = new CopyOnWriteArrayList<FragmentInfo>();
    /**
     * Held weakly so a destroyed activity can be collected; get() then returns null and callers
     * treat it as no activity.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private volatile boolean inBackground;
    private volatile boolean enabled = true;
    private volatile boolean reactNative;
    private volatile boolean screenLoaded;
    private volatile boolean triggeredByTilt;
    private volatile Point lastTouchPoint;
    private volatile String configVersion;

    /**
     * Synchronized with reset() so a caller after a reset always sees the new instance; anyone
     * holding the old one keeps the old state.
     */
    public static synchronized SessionState getInstance() {
        return instance;
    }

    /**
     * Listeners, windows and fragments of the old instance are not cleared; only new getInstance()
     * calls see the fresh state.
     */
    public static synchronized void reset() {
        instance = new SessionState();
    }

    public void setReactNative(boolean reactNative) {
        this.reactNative = reactNative;
    }

    public void setEnabled(boolean enabled) {
        LOG.log('d', "Session recording %s", enabled ? "resumed" : "paused");
        this.enabled = enabled;
    }

    public boolean isPaused() {
        return !enabled;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (listener != null) {
            lifecycleListeners.add(listener);
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void onEnterBackground() {
        inBackground = true;
        // Each listener is guarded alone so one failure does not stop the rest; the copy-on-write
        // list lets listeners be added while notifying.
        for (LifecycleListener listener : lifecycleListeners) {
            try {
                listener.onBackground(this);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying %s on background", e, listener);
            }
        }
    }

    /**
     * Called on each activity resume: the activity becomes the current one and, coming back from
     * the background, the lifecycle listeners hear of the foreground. Returns false only for an
     * activity without a window, whose callback cannot be hooked.
     */
    public boolean attachWindowCallback(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        // Only a different activity resets screenLoaded; resuming the same activity keeps its
        // loaded flag.
        if (currentActivity.get() != activity) {
            currentActivity = new WeakReference<Activity>(activity);
            screenLoaded = false;
        }
        // The foreground is announced once per background; a resume without a prior background
        // notifies no listener.
        if (inBackground) {
            inBackground = false;
            for (LifecycleListener listener : lifecycleListeners) {
                try {
                    listener.onForeground(this);
                } catch (Exception e) {
                    LOG.logException('e', "Exception when notifying %s on foreground", e, listener);
                }
            }
        }
        return true;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public String getActivityName() {
        Activity activity = currentActivity.get();
        return activity != null ? ClassNames.getObjectName(activity) : null;
    }

    public List<FragmentInfo> getFragments() {
        // A copy, so callers can iterate or change it without touching the live list.
        return new ArrayList<FragmentInfo>(fragments);
    }

    /**
     * A React Native session names its screens from JavaScript, and an activity recreated by a
     * tilt is the same screen: both keep the user-set screen name.
     */
    public boolean shouldKeepScreenName() {
        return reactNative || triggeredByTilt;
    }

    /**
     * The hooked windows, bottom first.
     */
    public List<ViewElement> getViewElements() {
        return new ArrayList<ViewElement>(viewElements);
    }

    public void addViewElement(ViewElement element) {
        // Equal elements are stored once, so hooking the same window twice adds one entry.
        if (!viewElements.contains(element)) {
            viewElements.add(element);
        }
    }

    public void removeViewElement(ViewElement element) {
        viewElements.remove(element);
    }

    /**
     * The root view of the top visible window, else of the current activity.
     */
    public View getRootView() {
        ViewElement top = getTopElement();
        if (top != null) {
            return top.getView();
        }
        Activity activity = currentActivity.get();
        // peekDecorView does not create the decor view, so this stays null for a window not yet
        // set up.
        return activity != null && activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
    }

    /**
     * The current activity and the types of its windows, e.g. "MainActivity[Activity, Dialog]".
     * Equal for the same window stack, so it also keys per-screen caches.
     */
    public String getScreenHierarchy() {
        List<String> types = new ArrayList<String>();
        for (ViewElement element : viewElements) {
            types.add(element.getType());
        }
        // With no current activity the name prints as "null", e.g. "null[Activity]".
        return getActivityName() + types;
    }

    public boolean isScreenLoaded() {
        return screenLoaded;
    }

    public void setScreenLoaded(boolean screenLoaded) {
        this.screenLoaded = screenLoaded;
    }

    /**
     * The kind of the top visible window; Activity when there is none.
     */
    public ViewKind.ViewKindType getViewKind() {
        ViewElement top = getTopElement();
        return top != null ? top.getKind() : ViewKind.ViewKindType.Activity;
    }

    public boolean isFloatWindow() {
        ViewElement top = getTopElement();
        return top != null && top.isFloatWindow();
    }

    public boolean isTriggeredByTilt() {
        return triggeredByTilt;
    }

    public void setTriggeredByTilt(boolean triggeredByTilt) {
        this.triggeredByTilt = triggeredByTilt;
    }

    /**
     * A tilt is only reported while an activity is on screen and the session is not paused.
     */
    public boolean isTiltTrackingEnabled() {
        return enabled && currentActivity.get() != null;
    }

    public Point getLastTouchPoint() {
        return lastTouchPoint;
    }

    public void setLastTouchPoint(Point lastTouchPoint) {
        this.lastTouchPoint = lastTouchPoint;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    /**
     * True until the server has named a config version for this session.
     */
    public boolean isNewSession() {
        return configVersion == null;
    }

    private ViewElement getTopElement() {
        // Searched from the end because the list is bottom first; hidden windows are skipped, so a
        // hidden dialog does not count as top.
        for (int i = viewElements.size() - 1; i >= 0; i--) {
            ViewElement element = viewElements.get(i);
            if (element.isVisible()) {
                return element;
            }
        }
        return null;
    }

    @Override
    public void attach(ServiceLocator locator) {
    }

    /**
     * The lifecycle listeners belong to the stopping session.
     */
    @Override
    public void onAgentStop() {
        // Only the listeners go; the rest of the state stays until reset().
        lifecycleListeners.clear();
    }

    @Override
    public void onQueueDepleted() {
    }

    @Override
    public void onFragmentAttached(String fragmentName) {
    }

    @Override
    public void onFragmentCreated(String fragmentName) {
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventData data) {
        // System components are never tracked, so their pause or stop finds nothing to remove.
        if (Boolean.TRUE.equals(data.getProperty("isSystemComponent"))) {
            return;
        }
        // A name resumed twice is stored twice; each pause or stop removes one entry.
        fragments.add(new FragmentInfo(fragmentName));
    }

    @Override
    public void onFragmentPaused(String fragmentName, EventData data) {
        removeFragment(fragmentName);
    }

    @Override
    public void onFragmentStopped(String fragmentName, EventData data) {
        removeFragment(fragmentName);
    }

    private void removeFragment(String fragmentName) {
        // Removes only the latest entry with that name and does nothing when none matches; the
        // name must not be null.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragmentName.equals(fragments.get(i).getName())) {
                fragments.remove(i);
                return;
            }
        }
    }
}
