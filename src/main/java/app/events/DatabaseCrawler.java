package app.events;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import app.event2.SessionEvent;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Moves the events that earlier sessions left in the database back into the queue, one session at
 * a time, so they are sent. The current session is left alone.
 */
public class DatabaseCrawler implements Runnable {
    public static final Logger LOG = LoggerFactory.getLogger(DatabaseCrawler.class);
    public final EventStoreBackend<SessionEvent> backend;
    public final Context context;

    public DatabaseCrawler(EventStoreBackend<SessionEvent> backend, Context context) {
        this.backend = backend;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // The current session is identified by the storage key and is left to the live queue.
            String current = backend.getStorageKey();
            // A store is opened on each run only to list the sessions; the events themselves move
            // through the backend.
            for (String session : new EventStoreFactory(context).createStore().getSessions()) {
                if (session.equals(current)) {
                    continue;
                }
                // Loading takes the events out of the database; they go back if the queue
                // refuses them.
                Collection<SessionEvent> loaded = backend.loadEvents(session, Integer.MAX_VALUE);
                if (loaded == null || loaded.isEmpty()) {
                    continue;
                }
                Collection<SessionEvent> chunk = loaded;
                if (backend.isBatchReportingEnabled()) {
                    // With batch reporting on, the loaded events are regrouped before queueing,
                    // and the backend gets a list copy.
                    chunk = backend.convertEvents(new ArrayList<>(loaded));
                }
                LOG.log('d', "re-queueing %d stored events of session %s", chunk.size(), session);
                if (!backend.enqueueChunk(chunk)) {
                    backend.storeEventsSync(chunk);
                }
            }
        } catch (Exception e) {
            // Any failure ends the crawl for all remaining sessions, and the backend is told.
            LOG.logException('e', "Failed crawling the event database", e);
            backend.onCrawlingFailure();
        }
    }
}
