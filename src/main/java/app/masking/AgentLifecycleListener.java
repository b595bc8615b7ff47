package app.masking;

import flutter.elements.ServiceLocator;

/**
 * Listens to the agent's lifecycle: started with its services, stopping, and stopped once the
 * dispatch queue has drained.
 */
public interface AgentLifecycleListener {
    /**
     * Called at the end of a session start, with the agent's services.
     */
    void attach(ServiceLocator locator);

    /**
     * Called first when the agent stops.
     */
    void onAgentStop();

    /**
     * Called once the dispatch queue has drained after a stop.
     */
    void onQueueDepleted();
}
