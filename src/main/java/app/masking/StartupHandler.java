package app.masking;

/**
 * Runs once the configuration of a starting session is in place.
 */
public interface StartupHandler {
    /**
     * Takes no arguments, so anything it needs must be captured when it is built.
     */
    void run();
}
