package agent;

import java.util.Map;

/**
 * A session callback that also hears configuration updates and warnings.
 */
public interface HookEventListener extends SessionCallback {
    /**
     * Receives the whole configuration each time it is updated.
     */
    void onConfigurationUpdated(Map<String, Object> configuration);

    /**
     * Called with a message, for example when an enabled integration has no replay domain.
     */
    void onSessionWarning(String warning);
}
