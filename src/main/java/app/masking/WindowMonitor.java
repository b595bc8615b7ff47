package app.masking;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import app.config.Config;
import app.config.ConfigListener;
import app.event.EventBus;
import app.event.EventData;
import app.hook.HookCoordinator;
import app.hook.RootViewFinder;
import app.hook.ViewElement;
import app.hook.WindowHooker;
import app.lifecycle.HookFactory;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.TaskScheduler;
import app.tracking.ScreenNameTracker;
import flutter.elements.ElementResolver;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import flutter.elements.ViewKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hook hub. On each resumed activity it hooks the activity's window and, once the window is
 * laid out, reports the activity as shown. It keeps the session state's list of windows in step
 * with the window manager's root views, hooking dialogs as they appear and posting them on the
 * bus, and it reports the text fields the user leaves. Fragment callbacks are registered with
 * each created activity and report to the fragment coordinator.
 */
public class WindowMonitor implements ScreenMonitor, ConfigListener {
    private static final Logger LOG = LoggerFactory.getLogger(WindowMonitor.class);

    private final SessionState sessionState;
    private final WindowHooker windowHooker;
    private final RootViewFinder rootViewFinder;
    private final WindowInputListener inputListener;
    private final HookCoordinator hookCoordinator;
    private final EventBus eventBus;
    private final TaskScheduler taskScheduler;
    private final ElementResolver elementResolver;
    private final FragmentCoordinator fragmentCoordinator;
    /**
     * The recorded window of each root view, and the windows hooked by this session.
     */
    private final Map<View, ViewElement> elements = new HashMap<View, ViewElement>();
    /**
     * Keeps a window from being hooked twice; onAgentStop unhooks each entry.
     */
    private final List<Window> hookedWindows = new ArrayList<Window>();
    /**
     * Read by posted and scheduled tasks. It is set false only in onAgentStop and never becomes
     * true again.
     */
    private volatile boolean active = true;
    /**
     * Written by configure and read by scheduled dialog tasks.
     */
    private volatile long screenRenderDelayMs = ScreenNameTracker.DEFAULT_SCREEN_RENDER_TIME_DELAY_MS;
    /**
     * 0 means no text field is known to hold focus.
     */
    private long focusGainedAt;

    /**
     * The view masker is not consulted here: masking reads the windows from the session state.
     */
    public WindowMonitor(SessionState sessionState, WindowHooker windowHooker, RootViewFinder rootViewFinder, WindowInputListener inputListener,
                         HookCoordinator hookCoordinator, ViewMasker viewMasker, EventBus eventBus, TaskScheduler taskScheduler,
                         ElementResolver elementResolver, FragmentCoordinator fragmentCoordinator) {
        this.sessionState = sessionState;
        this.windowHooker = windowHooker;
        this.rootViewFinder = rootViewFinder;
        this.inputListener = inputListener;
        this.hookCoordinator = hookCoordinator;
        this.eventBus = eventBus;
        this.taskScheduler = taskScheduler;
        this.elementResolver = elementResolver;
        this.fragmentCoordinator = fragmentCoordinator;
        // Handed over in the constructor, before any lifecycle callback of this monitor can run.
        hookCoordinator.setFragmentCoordinator(fragmentCoordinator);
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, String screenName) {
        if (active) {
            // After onAgentStop, activities created later are not registered for fragment
            // callbacks.
            windowHooker.registerFragmentCallbacks(activity, fragmentCoordinator);
        }
    }

    @Override
    public void onActivityStarted(Object source, Activity activity, String screenName) {
    }

    /**
     * Hooks the activity's window and reports the activity as shown once its window has been
     * laid out.
     */
    @Override
    public void onActivityResumed(Object source, final Activity activity, final String screenName) {
        if (!active) {
            return;
        }
        // Unlike peekDecorView at destroy, getDecorView creates the decor view if needed, so it is
        // never null here.
        Window window = activity.getWindow();
        final View decorView = window.getDecorView();
        // An activity can resume many times; its decor view gets one record.
        if (!elements.containsKey(decorView)) {
            ViewElement element = new ViewElement(decorView, window, ViewKind.ViewKindType.Activity, elementResolver.resolveType(activity));
            elements.put(decorView, element);
            sessionState.addViewElement(element);
        }
        // hook returns at once for a window already hooked, so repeated resumes hook once.
        hook(window, decorView);
        // Posted to an unattached decor view, this runs once the window is added and laid out.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished or the agent stopped before this runs; then no
                // appearance is reported.
                if (active && !activity.isFinishing()) {
                    sessionState.setScreenLoaded(true);
                    hookCoordinator.onActivityAppear(WindowMonitor.this, activity, screenName);
                }
            }
        });
    }

    /**
     * Windows opened together with the screen are found once it is shown.
     */
    @Override
    public void onActivityAppear(Object source, Activity activity, String screenName) {
        scanWindows();
    }

    @Override
    public void onActivityPaused(Object source, Activity activity, String screenName) {
        // Pause and onScreenLoadBegin clear the flag; the run posted on resume and onScreenLoaded
        // set it.
        sessionState.setScreenLoaded(false);
    }

    @Override
    public void onActivityStopped(Object source, Activity activity, String screenName) {
    }

    @Override
    public void onActivityDestroyed(Object source, Activity activity, String screenName) {
        // peekDecorView creates nothing; a window that never had a decor view gives null, which
        // finds no record.
        View decorView = activity.getWindow().peekDecorView();
        ViewElement element = elements.remove(decorView);
        if (element != null) {
            sessionState.removeViewElement(element);
        }
        // Dropped from the list, so onAgentStop does not unhook the destroyed window.
        hookedWindows.remove(activity.getWindow());
    }

    @Override
    public void onFragmentAttached(String fragmentName) {
    }

    @Override
    public void onFragmentCreated(String fragmentName) {
    }

    /**
     * A dialog fragment's window exists once it is resumed.
     */
    @Override
    public void onFragmentResumed(String fragmentName, EventData data) {
        scanWindows();
    }

    @Override
    public void onFragmentPaused(String fragmentName, EventData data) {
    }

    @Override
    public void onFragmentStopped(String fragmentName, EventData data) {
    }

    /**
     * A window gaining or losing focus means a window above it opened or closed.
     */
    @Override
    public void onWindowFocusChanged(Object source, View decorView, boolean hasFocus) {
        scanWindows();
    }

    /**
     * New content can change what kind of host the window is; its record is made anew.
     */
    @Override
    public void onContentChanged(Object source, View decorView) {
        // Removing the record first makes scanWindows treat the root as new. A dialog whose
        // content changes is posted on the bus again.
        ViewElement element = elements.remove(decorView);
        if (element != null) {
            sessionState.removeViewElement(element);
        }
        scanWindows();
    }

    @Override
    public void onScreenLoadBegin(String screenName) {
        sessionState.setScreenLoaded(false);
    }

    @Override
    public void onScreenLoaded(String screenName) {
        sessionState.setScreenLoaded(true);
    }

    @Override
    public void onScreenUnload(String screenName) {
    }

    /**
     * Takes over a window root view handed to trackView, such as a view the app added to the
     * window manager itself.
     */
    @Override
    public boolean validate(View view) {
        // Only an attached window root qualifies; a child view or a detached root returns false.
        if (!active || view == null || view.getRootView() != view || !view.isAttachedToWindow()) {
            return false;
        }
        // A root already known, from a scan or an earlier call, keeps its record and still returns
        // true.
        if (!elements.containsKey(view)) {
            // There is no window to hook; both kind and type name are FloatingWindow.
            ViewElement element = new ViewElement(view, null, ViewKind.ViewKindType.FloatingWindow, ViewKind.ViewKindType.FloatingWindow.name());
            elements.put(view, element);
            sessionState.addViewElement(element);
        }
        return true;
    }

    @Override
    public void attach(ServiceLocator locator) {
    }

    /**
     * Gives the hooked windows their own callbacks back; the hooks of this session stay inert.
     */
    @Override
    public void onAgentStop() {
        // Cleared before unhooking, so callbacks and tasks that run from here on do nothing.
        active = false;
        // Iterates over a copy, so the list can change during an unhook without breaking the loop.
        for (Window window : new ArrayList<Window>(hookedWindows)) {
            windowHooker.unhook(window);
        }
        hookedWindows.clear();
    }

    @Override
    public void onQueueDepleted() {
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        // Asks for every config source, though only screenRenderTimeDelayMs is read.
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // Affects only dialogs posted after the change.
        screenRenderDelayMs = config.getLong("screenRenderTimeDelayMs", (long) ScreenNameTracker.DEFAULT_SCREEN_RENDER_TIME_DELAY_MS).longValue();
    }

    /**
     * Brings the recorded windows in step with the window manager's root views: records and hooks
     * the new ones, drops those that are gone.
     */
    public final void scanWindows() {
        // After onAgentStop no records are made or dropped.
        if (!active) {
            return;
        }
        // View does not override equals, so both the map and contains match roots by identity.
        List<View> roots = rootViewFinder.findRootViews();
        // Iterates over a copy of the keys, since entries are removed during the loop.
        for (View root : new ArrayList<View>(elements.keySet())) {
            if (!roots.contains(root)) {
                // A root no longer listed is dropped from both the map and the session state.
                sessionState.removeViewElement(elements.remove(root));
            }
        }
        for (View root : roots) {
            if (!elements.containsKey(root)) {
                ViewElement element = createElement(root);
                elements.put(root, element);
                sessionState.addViewElement(element);
                // Only dialogs go on the bus; activity, popup and floating roots are only
                // recorded.
                if (element.getKind() == ViewKind.ViewKindType.Dialog) {
                    postDialog(element);
                }
            }
        }
    }

    /**
     * A root with a window is hooked and becomes an Activity record when the window's original
     * callback is an activity, otherwise a Dialog. A root without a window is a Popup, or a
     * FloatingWindow for a system window type.
     */
    public final ViewElement createElement(View root) {
        Window window = windowHooker.findWindow(root);
        if (window != null) {
            hook(window, root);
            Window.Callback owner = HookFactory.getOriginal(window.getCallback());
            // Any other owner, such as a Dialog, makes the record a Dialog.
            if (owner instanceof Activity) {
                return new ViewElement(root, window, ViewKind.ViewKindType.Activity, elementResolver.resolveType((Activity) owner));
            }
            return new ViewElement(root, window, ViewKind.ViewKindType.Dialog, ViewKind.ViewKindType.Dialog.name());
        }
        ViewKind.ViewKindType kind = ViewKind.ViewKindType.Popup;
        if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
            kind = ViewKind.ViewKindType.FloatingWindow;
        }
        return new ViewElement(root, null, kind, kind.name());
    }

    private void hook(Window window, View root) {
        // A window is hooked at most once; when the hooker refuses, nothing is recorded and a
        // later call tries again.
        if (hookedWindows.contains(window) || !windowHooker.hook(window, hookCoordinator)) {
            return;
        }
        hookedWindows.add(window);
        // Added once per hooked window, because hook returns early for windows already in the
        // list.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                onFocusChanged(oldFocus, newFocus);
            }
        });
        // The detector is connected only for windows this session hooked.
        inputListener.onDetectorConnected(window);
    }

    /**
     * Leaving a text field reports it, with how long it was focused.
     */
    public final void onFocusChanged(View oldFocus, View newFocus) {
        long now = System.currentTimeMillis();
        // focusGainedAt > 0 skips a field whose gain of focus was never seen.
        if (active && oldFocus instanceof EditText && focusGainedAt > 0) {
            EventData data = new EventData(oldFocus);
            // Focus gained at 10000 ms and lost at 12500 ms reports a FocusTime of 2500.
            data.putProperty("FocusTime", now - focusGainedAt);
            eventBus.dispatch(EventBus.Topic.ViewFocusedChanged, data);
        }
        // Focus moving anywhere other than a text field resets the timer to 0.
        focusGainedAt = newFocus instanceof EditText ? now : 0;
    }

    /**
     * A dialog is posted once it had time to render.
     */
    private void postDialog(final ViewElement element) {
        // The event data is built now; the task only checks that the element is still visible.
        final EventData data = new EventData(element.getView());
        data.setContentView(element.getContentView());
        try {
            taskScheduler.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    // A dialog that closed, or an agent stopped, within the delay posts nothing.
                    if (active && element.isVisible()) {
                        eventBus.dispatch(EventBus.Topic.DialogPopup, data);
                    }
                }
            }, TaskScheduler.TaskType.Popup, true, screenRenderDelayMs);
        } catch (Exception e) {
            // A scheduling failure loses only this dialog's event; the scan goes on.
            LOG.logException('e', "Could not schedule the dialog event", e);
        }
    }
}
