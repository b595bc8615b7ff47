package app.reporting;

import android.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import app.event.EventQueue;
import app.event2.SessionEvent;
import app.exception.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;
import app.service.TaskScheduler;

/**
 * The flush loop: once a config is in place, every few seconds it takes the next batch from the
 * queue and hands it to the reporting service, one request at a time, or the ids of the stored
 * batch when events are uploaded by ids. On stop it drains the queue and then calls back.
 */
public class EventDispatchTask implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventDispatchTask.class);
    public static final long FLUSH_INTERVAL_MILLIS = 5000L;

    public final TaskScheduler scheduler;
    public final EventQueue queue;
    public final ServiceContract transport;
    public final ConfigFetcher configFetcher;
    public final FeatureRegistry features;
    public volatile boolean uploadByIds;

    public final Runnable flush = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public EventDispatchTask(TaskScheduler scheduler, EventQueue queue, ServiceContract transport, ConfigFetcher configFetcher,
                             FeatureRegistry features) {
        this.scheduler = scheduler;
        this.queue = queue;
        this.transport = transport;
        this.configFetcher = configFetcher;
        this.features = features;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * Starts the loop with the first config; later configs only switch the upload mode.
     */
    @Override
    public void configure(Config config) {
        // The upload mode is read again on every config, so a flag change takes effect from the
        // next round.
        uploadByIds = features.isEnabled(Feature.uploadByIds);
        try {
            // The first round runs one interval after the config arrives. A second call fails to
            // schedule, which is how later configs avoid starting another loop.
            scheduler.scheduleRepeating(flush, TaskScheduler.TaskType.FlushEvents, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS);
        } catch (SchedulingException e) {
            LOG.log('d', "flush task already running");
        }
    }

    public void cancelTask() {
        scheduler.cancel(TaskScheduler.TaskType.FlushEvents);
    }

    /**
     * One round; it waits while a config fetch or the previous request is under way. A batch whose
     * request could not be made goes back to the queue. Once the service answers, a batch of
     * events is done either way (the service stores what it could not send), while a batch sent
     * by ids stays stored until it was sent.
     */
    public final void flush() {
        // A round is skipped, not queued, so nothing is sent while the config may still change.
        if (configFetcher.isInProgress()) {
            return;
        }
        try {
            if (uploadByIds) {
                // Only one request of each kind is ever out; a round is skipped while the previous
                // one has no answer.
                if (transport.hasPendingCallback(1)) {
                    return;
                }
                Pair<String, List<Integer>> info = queue.nextEventsInfo();
                // Nothing is sent unless both parts of the stored batch are present and the id
                // list is not empty.
                if (info.first != null && !info.second.isEmpty()) {
                    transport.sendEventIds(info.second, info.first, new BatchCallback(null));
                }
            } else {
                if (transport.hasPendingCallback(0) || transport.hasPendingCallback(5)) {
                    return;
                }
                List<SessionEvent> batch = queue.takeBatch();
                if (!batch.isEmpty()) {
                    try {
                        transport.sendEvents(batch, new BatchCallback(batch));
                    } catch (RejectedExecutionException e) {
                        // The service refused the work, so the batch goes back to the queue and is
                        // not lost.
                        queue.restoreEvents(batch);
                    }
                }
            }
        } catch (RuntimeException e) {
            // One failed round is only logged. The next round runs on the usual schedule.
            LOG.logException('e', "Failed dispatching events", e);
        }
    }

    /**
     * Hands everything left in the queue to the service without waiting for answers, then calls
     * the listener.
     */
    public void drain(final DispatchListener listener) {
        // The repeating task is cancelled first, so it cannot take batches while the drain does.
        cancelTask();
        scheduler.replaceAndRun(new Runnable() {
            @Override
            public void run() {
                try {
                    if (uploadByIds) {
                        Pair<String, List<Integer>> info = queue.nextEventsInfo();
                        while (info.first != null && !info.second.isEmpty()) {
                            // No callback is given, so nothing waits for answers. Marking the
                            // batch done straight away moves nextEventsInfo on; without that, the
                            // loop would send the same batch forever.
                            transport.sendEventIds(info.second, info.first, null);
                            queue.onBatchCompleted();
                            info = queue.nextEventsInfo();
                        }
                    } else {
                        // takeBatch removes what it returns, so the loop ends once the queue is
                        // empty.
                        List<SessionEvent> batch = queue.takeBatch();
                        while (!batch.isEmpty()) {
                            transport.sendEvents(batch, null);
                            batch = queue.takeBatch();
                        }
                    }
                } catch (RuntimeException e) {
                    LOG.logException('e', "Failed draining the event queue", e);
                } finally {
                    // The listener is called even when the drain failed part way.
                    listener.onDispatched();
                }
            }
        }, TaskScheduler.TaskType.FlushEvents);
    }

    public interface DispatchListener {
        void onDispatched();
    }

    public class BatchCallback implements ServiceContract.ResultCallback {
        /**
         * The events of the request, or null for a request by ids.
         */
        public final List<SessionEvent> batch;

        public BatchCallback(List<SessionEvent> batch) {
            this.batch = batch;
        }

        @Override
        public void onResult(ServiceContract.ValueReader result) {
            // A batch of events is done once any answer arrives. A batch by ids is done only when
            // the answer reports success; otherwise it stays stored and is sent again.
            if (batch != null || result.getBoolean("success")) {
                queue.onBatchCompleted();
            }
        }

        @Override
        public void onError(Throwable ex) {
            LOG.logException('w', "Sending events failed", ex);
            // Events go back to the queue. A batch by ids was never marked done, so it is still
            // stored.
            if (batch != null) {
                queue.restoreEvents(batch);
            }
        }
    }
}
