package app.masking;

/**
 * The session-activity side of the event synchronizer: whether it runs, and its restart after
 * inactivity.
 */
public interface SessionInactivityHandler {
    boolean isEnabled();

    int restartIfInactive();
}
