package app.masking;

/**
 * The hook hub as the agent sees it: it listens to activities, fragments, windows and the agent
 * lifecycle, and takes over views handed to trackView.
 */
public interface ScreenMonitor extends CompositeListener, InactiveActivityListener {
}
