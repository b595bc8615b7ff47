package app.processing;

/**
 * What the agent holds its event collector as: the dispatcher that turns what the hooks see into
 * events, and that it registers as activity, fragment and config listener.
 */
public interface EventCollector {
}
