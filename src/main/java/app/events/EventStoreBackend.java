package app.events;

import java.util.Collection;
import java.util.List;

/**
 * What DatabaseCrawler needs from the event queue to move stored events back into it.
 */
public interface EventStoreBackend<E> {
    /**
     * Takes up to limit events of the session out of the store.
     */
    Collection<E> loadEvents(String sessionId, int limit);

    int storeEventsSync(Collection<E> events);

    /**
     * Returns false when the queue refuses the chunk; the crawler then stores the chunk back.
     */
    boolean enqueueChunk(Iterable<E> chunk);

    /**
     * Called only when batch reporting is on, to regroup the loaded events.
     */
    Collection<E> convertEvents(List<E> events);

    boolean isBatchReportingEnabled();

    void onCrawlingFailure();

    /**
     * The current session, which the crawler leaves alone.
     */
    String getStorageKey();
}
