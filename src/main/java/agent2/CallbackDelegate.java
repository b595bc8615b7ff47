package agent2;

import agent.HookEventListener;
import agent.SessionCallback;

import java.util.Map;

/**
 * Passes the session's events on to the one callback the app set; without one they are dropped.
 * Configuration updates and warnings reach only a HookEventListener.
 */
public class CallbackDelegate implements HookEventListener {
    /**
     * Volatile. Each method reads it once into a local, so a concurrent setCallback cannot swap it
     * between the null check and the call.
     */
    public volatile SessionCallback callback;

    public void setCallback(SessionCallback callback) {
        // Replaces any earlier callback. Null makes every event drop.
        this.callback = callback;
    }

    @Override
    public void onSessionInitialized() {
        SessionCallback cb = callback;
        if (cb != null) {
            cb.onSessionInitialized();
        }
    }

    @Override
    public void onSessionStarted(Map<String, Object> configuration) {
        SessionCallback cb = callback;
        if (cb != null) {
            cb.onSessionStarted(configuration);
        }
    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> configuration) {
        SessionCallback cb = callback;
        if (cb != null) {
            cb.onSessionExcluded(reason, configuration);
        }
    }

    @Override
    public void onSessionFailed(Throwable error) {
        SessionCallback cb = callback;
        if (cb != null) {
            cb.onSessionFailed(error);
        }
    }

    @Override
    public void onSessionStopped() {
        SessionCallback cb = callback;
        if (cb != null) {
            cb.onSessionStopped();
        }
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> configuration) {
        SessionCallback cb = callback;
        // A plain SessionCallback never receives this. The instanceof check also rules out null.
        if (cb instanceof HookEventListener) {
            ((HookEventListener) cb).onConfigurationUpdated(configuration);
        }
    }

    @Override
    public void onSessionWarning(String warning) {
        SessionCallback cb = callback;
        if (cb instanceof HookEventListener) {
            ((HookEventListener) cb).onSessionWarning(warning);
        }
    }
}
