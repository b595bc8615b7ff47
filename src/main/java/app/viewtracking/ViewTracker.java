package app.viewtracking;

import app.capture.CaptureController;
import app.config.Config;
import app.config.ConfigListener;
import app.event.EventBus;
import app.service.UiExecutor;
import flutter.elements.SessionState;

import java.util.Collection;

/**
 * The agent's view tracking: it holds the capture controller, the UI executor and the session
 * state it works with, and is registered for config changes with the agent's other listeners.
 */
public class ViewTracker implements ViewTrackingService, ConfigListener {

    public final EventBus eventBus;
    public final UiExecutor uiExecutor;
    public final CaptureController capture;
    public final SessionState sessionState;

    /**
     * Keeps the collaborators as given; none of them is checked for null.
     */
    public ViewTracker(EventBus eventBus, UiExecutor uiExecutor, CaptureController capture, SessionState sessionState) {
        this.eventBus = eventBus;
        this.uiExecutor = uiExecutor;
        this.capture = capture;
        this.sessionState = sessionState;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        // Asks for every source id, so configure is called on any config change, though it uses
        // none.
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * No setting of the config applies to view tracking.
     */
    @Override
    public void configure(Config configuration) {
    }
}
