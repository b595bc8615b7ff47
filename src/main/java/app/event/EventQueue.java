package app.event;

import android.util.Pair;

import agent2.KeyValueSink;
import app.config.ConfigListener;
import app.event2.EventInfo;
import app.event2.SessionEvent;

import java.util.List;

/**
 * Receives every processed event, turns it into a session event and holds it until the dispatch
 * task takes it in batches. Diagnostics put into it travel with the next event.
 */
public interface EventQueue extends ConfigListener, KeyValueSink {

    /**
     * The event is held, not sent. It goes out with a later batch or with the termination send,
     * and any diagnostics put since the last event are attached to it.
     */
    void addEvent(EventInfo event);

    /**
     * The app is dying with the given crash event: everything held is sent synchronously with it.
     */
    void onApplicationTerminate(EventInfo event);

    /**
     * Takes the next batch of queued events that fits the size limit; empty when none is queued.
     */
    List<SessionEvent> takeBatch();

    /**
     * Takes the next batch and stores it for sending by ids: the session and the ids of its
     * events.
     */
    Pair<String, List<Integer>> nextEventsInfo();

    /**
     * The batch last taken was sent.
     */
    void onBatchCompleted();

    /**
     * Sending failed: the events go back to the front of the queue.
     */
    boolean restoreEvents(List<SessionEvent> events);
}
