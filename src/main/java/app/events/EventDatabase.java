package app.events;

import java.util.Collection;
import java.util.List;

import app.event2.SessionEvent;

/**
 * Durable store of session events, kept until they are sent.
 */
public interface EventDatabase {
    int store(Collection<SessionEvent> events);

    boolean clear();

    Collection<SessionEvent> getBySession(String sessionId);

    /**
     * Null when nothing matches.
     */
    Collection<SessionEvent> getBySessionLimited(String sessionId, int limit);

    /**
     * Fills inserted with the event numbers written and returns their count.
     */
    int insertEvents(Collection<SessionEvent> events, Collection<Integer> inserted);

    /**
     * Reads only the listed event ids of the session.
     */
    Iterable<SessionEvent> getBySessionIds(String sessionId, List<Integer> eventIds);

    Iterable<String> getSessions();

    boolean isEmpty();

    /**
     * Removes every stored event of the session.
     */
    boolean deleteSession(String sessionId);

    /**
     * Given the events that were sent, so they are not sent again.
     */
    boolean deleteEvents(Iterable<SessionEvent> events);
}
