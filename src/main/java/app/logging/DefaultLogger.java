package app.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import app.config.Config;
import app.config.ConfigListener;
import app.masking.AgentLifecycleListener;
import flutter.elements.ServiceLocator;

/**
 * The agent's logger: besides logging, it records the config updates it receives and the
 * agent's lifecycle steps.
 */
final class DefaultLogger extends Logger implements ConfigListener, AgentLifecycleListener {
    /** Remote, local and runtime configs. */
    private static final Collection<Integer> CONFIG_IDS =
            Collections.unmodifiableList(Arrays.asList(0, 1, 2));

    DefaultLogger() {
        super("Agent");
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return CONFIG_IDS;
    }

    @Override
    public void configure(Config configuration) {
        log('d', "config from source %s applied, %s entries", configuration.getVersion(), configuration.size());
    }

    @Override
    public void attach(ServiceLocator locator) {
        log('d', "agent started");
    }

    @Override
    public void onAgentStop() {
        log('d', "agent stopping");
    }

    @Override
    public void onQueueDepleted() {
        log('d', "agent stopped, queue drained");
    }
}
