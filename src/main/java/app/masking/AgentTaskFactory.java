package app.masking;

import app.event2.SessionEvent;

import java.util.List;

/**
 * Builds the agent's config and termination tasks.
 */
public interface AgentTaskFactory {

    /**
     * The task that fetches a newer configuration once the server names a new version.
     */
    AgentTask createUpdateTask();

    /**
     * The startup configuration task; fetchConfiguration also asks the server.
     */
    AgentTask createConfigTask(boolean fetchConfiguration);

    /**
     * The task that sends the last events synchronously when the application terminates.
     */
    AgentTask createTerminationTask(List<SessionEvent> events, boolean reportRequired);

}
