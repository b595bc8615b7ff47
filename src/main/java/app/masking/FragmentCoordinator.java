package app.masking;

import app.event.EventData;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The agent's registry of fragment listeners. The fragment callbacks registered with each
 * activity's fragment manager report here, and it hands every event on to the listeners of the
 * running session. It lives as long as the agent, so callbacks installed in an earlier session
 * reach the listeners of the current one.
 */
public class FragmentCoordinator implements FragmentListener {
    private static final Logger LOG = LoggerFactory.getLogger(FragmentCoordinator.class);

    /**
     * As a set, a listener registered twice is notified once, in registration order. Copy-on-write
     * lets listeners register or unregister during a notification.
     */
    private final Set<FragmentListener> listeners = new CopyOnWriteArraySet<FragmentListener>();

    public void register(FragmentListener listener) {
        // Null is ignored, and unregistering a listener that was never registered does nothing.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregister(FragmentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onFragmentAttached(String fragmentName) {
        for (FragmentListener listener : listeners) {
            // Each listener is called in its own try, so one that throws is logged and the others
            // still get the event. The other callbacks follow the same rule.
            try {
                listener.onFragmentAttached(fragmentName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on fragment attached", e, listener);
            }
        }
    }

    @Override
    public void onFragmentCreated(String fragmentName) {
        for (FragmentListener listener : listeners) {
            try {
                listener.onFragmentCreated(fragmentName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on fragment created", e, listener);
            }
        }
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventData data) {
        for (FragmentListener listener : listeners) {
            try {
                // The same data object is passed to every listener in turn.
                listener.onFragmentResumed(fragmentName, data);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on fragment resumed", e, listener);
            }
        }
    }

    @Override
    public void onFragmentPaused(String fragmentName, EventData data) {
        for (FragmentListener listener : listeners) {
            try {
                listener.onFragmentPaused(fragmentName, data);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on fragment paused", e, listener);
            }
        }
    }

    @Override
    public void onFragmentStopped(String fragmentName, EventData data) {
        for (FragmentListener listener : listeners) {
            try {
                listener.onFragmentStopped(fragmentName, data);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on fragment stopped", e, listener);
            }
        }
    }
}
