package app.event2;

import java.util.List;

/**
 * Orders the events on their way into the queue (pairing hybrid with native events) and tracks
 * session inactivity.
 */
public interface EventProcessor {
    /**
     * Takes one event in. It reaches a list only through dispatchAll or enqueueAll, once it is
     * ready.
     */
    void dispatch(EventInfo event);

    /**
     * Moves the events that are ready into the given list.
     */
    void dispatchAll(List<EventInfo> out);

    /**
     * Moves every ready event into the given list and drops the rest.
     */
    void enqueueAll(List<EventInfo> out);

    /**
     * Restarts the session after the inactivity timeout; returns 1 when it did, else 0.
     */
    int restartIfInactive();

    /**
     * Whether the session is active.
     */
    boolean isEnabled();

    /**
     * The estimated size in bytes of the events held.
     */
    int getQueueSize();
}
