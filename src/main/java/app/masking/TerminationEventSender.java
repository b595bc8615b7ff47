package app.masking;

import android.app.Application;

import app.config.Config;
import app.event2.SessionEvent;
import app.events.EventStoreFactory;
import app.exception.SchedulingException;
import app.handler.HandlerResult;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.reporting.HandlerRegistry;
import app.reporting.HandlerRequest;
import app.service.TaskScheduler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends the last events when the application terminates. The process is dying, so the events go
 * in-process and synchronously to the request handlers (request type 5, by reference) instead of
 * through the report service; the crashing thread waits for the send at most a few seconds. Events
 * that are not sent are stored for the next run.
 */
public class TerminationEventSender implements AgentTask {
    private static final Logger LOG = LoggerFactory.getLogger(TerminationEventSender.class);
    /**
     * Bounds how long the terminating process waits for the send.
     */
    private static final long SEND_TIMEOUT_SECONDS = 3;

    private final TaskScheduler scheduler;
    private final HandlerRegistry registry;
    private final List<SessionEvent> events;
    private final boolean reportRequired;
    private final Application application;

    /**
     * The config is not read: the handlers send with the settings they were built with.
     */
    public TerminationEventSender(TaskScheduler scheduler, Config config, HandlerRegistry registry, List<SessionEvent> events, boolean reportRequired, Application application) {
        this.scheduler = scheduler;
        this.registry = registry;
        this.events = events;
        this.reportRequired = reportRequired;
        this.application = application;
    }

    @Override
    public boolean execute() {
        // Without a required report nothing is sent: the events are kept for the next run and the
        // task counts as done.
        if (!reportRequired) {
            store();
            return true;
        }
        // Request type 5 carries only the events; its other fields stay null or empty.
        final HandlerRequest request = new HandlerRequest(5, null, null, events, Collections.<Integer>emptyList(), null);
        try {
            // Runs as a FlushEvents task with no delay; SEND_TIMEOUT_SECONDS, counted in seconds,
            // bounds the wait for the send.
            scheduler.scheduleWithOptions(new Runnable() {
                @Override
                public void run() {
                    HandlerResult result = registry.handle(request);
                    LOG.log('d', "Termination events sent: %s", result.success);
                }
            }, TaskScheduler.TaskType.FlushEvents, true, 0, true, TimeUnit.SECONDS, SEND_TIMEOUT_SECONDS);
            return true;
        } catch (SchedulingException e) {
            // Only a failure to schedule stores the events; a send that runs but does not succeed
            // is logged, not stored.
            LOG.logException('e', "Could not send termination events, storing them", e);
            store();
            // False tells the caller the events were not sent, even though they are stored.
            return false;
        }
    }

    private void store() {
        new EventStoreFactory(application).createStore().store(events);
    }
}
