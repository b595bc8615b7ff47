package app.masking;

/**
 * A unit of work the agent runs: the config fetch, the config update, the termination send or the
 * switch to lite mode.
 */
public interface AgentTask {
    /**
     * Returns whether the task ran or started.
     */
    boolean execute();
}
