package app.service;

/**
 * Asks the system to keep the app's process working for a while.
 */
public interface WorkEnqueuer {
    /**
     * Returns nothing, so callers cannot tell from this call whether the work was taken.
     */
    void enqueueWork();
}
