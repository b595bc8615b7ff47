package agent;

import java.util.Map;

/**
 * Hears how a session goes: initialized once its configuration arrived, then started or
 * excluded; failed on an error, stopped on stop.
 */
public interface SessionCallback {
    void onSessionInitialized();

    /**
     * Receives the raw remote configuration that the session started with.
     */
    void onSessionStarted(Map<String, Object> configuration);

    /**
     * The reason tells a configuration that switches monitoring off from one that excludes the
     * device.
     */
    void onSessionExcluded(String reason, Map<String, Object> configuration);

    void onSessionFailed(Throwable error);

    void onSessionStopped();
}
