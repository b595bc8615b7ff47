package app.hook;

import android.app.Activity;
import android.view.View;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityListener;
import app.masking.FragmentListener;
import app.masking.FragmentCoordinator;
import app.masking.WindowHookListener;
import app.masking.WindowListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's hub of hook events. Activity lifecycle events and the events of the hooked
 * windows arrive here and go on to the listeners; fragment listeners are kept by the agent's
 * fragment coordinator, which the fragment callbacks report to.
 */
public class HookCoordinator implements ActivityListener, WindowListener, WindowHookListener {
    private static final Logger LOG = LoggerFactory.getLogger(HookCoordinator.class);

    /**
     * Copy-on-write lists let listeners be added while a dispatch is iterating. A listener added
     * during a dispatch is not called by that dispatch.
     */
    private final List<ActivityListener> activityListeners = new CopyOnWriteArrayList<ActivityListener>();
    private final List<WindowListener> windowListeners = new CopyOnWriteArrayList<WindowListener>();
    /**
     * Set after construction; fragment listeners are kept there, not in this class.
     */
    private FragmentCoordinator fragmentCoordinator;

    public void addActivityListener(ActivityListener listener) {
        if (listener != null) {
            activityListeners.add(listener);
        }
    }

    public void addFragmentListener(FragmentListener listener) {
        // setFragmentCoordinator must run first; with no coordinator set, this throws
        // NullPointerException.
        fragmentCoordinator.register(listener);
    }

    /**
     * A listener that is also a WindowHookListener hears of content changes too.
     */
    public void addWindowListener(WindowListener listener) {
        if (listener != null) {
            windowListeners.add(listener);
        }
    }

    public void setFragmentCoordinator(FragmentCoordinator fragmentCoordinator) {
        this.fragmentCoordinator = fragmentCoordinator;
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, String screenName) {
        // Each listener gets its own try, so one that throws stops neither the others nor the hook
        // that called in. The other dispatch methods follow the same pattern.
        for (ActivityListener listener : activityListeners) {
            try {
                listener.onActivityCreated(source, activity, screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity created", e, listener);
            }
        }
    }

    @Override
    public void onActivityStarted(Object source, Activity activity, String screenName) {
        for (ActivityListener listener : activityListeners) {
            try {
                listener.onActivityStarted(source, activity, screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity started", e, listener);
            }
        }
    }

    @Override
    public void onActivityResumed(Object source, Activity activity, String screenName) {
        for (ActivityListener listener : activityListeners) {
            try {
                listener.onActivityResumed(source, activity, screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity resumed", e, listener);
            }
        }
    }

    @Override
    public void onActivityAppear(Object source, Activity activity, String screenName) {
        for (ActivityListener listener : activityListeners) {
            try {
                listener.onActivityAppear(source, activity, screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity appear", e, listener);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(Object source, View decorView, boolean hasFocus) {
        // Focus changes go to every window listener, in the order they were added.
        for (WindowListener listener : windowListeners) {
            try {
                listener.onWindowFocusChanged(source, decorView, hasFocus);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on window focus change", e, listener);
            }
        }
    }

    @Override
    public void onContentChanged(Object source, View decorView) {
        for (WindowListener listener : windowListeners) {
            // Plain WindowListeners are skipped for content changes.
            if (listener instanceof WindowHookListener) {
                try {
                    ((WindowHookListener) listener).onContentChanged(source, decorView);
                } catch (Exception e) {
                    LOG.logException('e', "Exception when notifying listener %s on content change", e, listener);
                }
            }
        }
    }
}
