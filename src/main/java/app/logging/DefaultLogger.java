package app.logging;

import java.util.Collection;

import app.config.Config;
import app.config.ConfigListener;
import app.masking.AgentLifecycleListener;
import flutter.elements.ServiceLocator;

/**
 * The agent's logger: besides logging, it records the config updates it receives and the
 * agent's lifecycle steps.
 */
final class DefaultLogger extends Logger implements ConfigListener, AgentLifecycleListener {
    DefaultLogger() {
        super("Agent");
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        // Listening to every config source means each applied update is logged, whichever source
        // it came from.
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config configuration) {
        // This only logs; nothing from the configuration is applied here.
        log('d', "config from source %s applied, %s entries", configuration.getSourceId(), configuration.size());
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
