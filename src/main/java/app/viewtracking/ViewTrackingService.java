package app.viewtracking;

/**
 * The agent's view tracking, as the agent hands it out.
 */
public interface ViewTrackingService {
}
