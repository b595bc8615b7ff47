package app.event;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.common.CollectionUtils;
import app.config.Config;
import app.config.EncryptedConfig;
import app.config.SessionAnalyzer;
import app.event2.BatchPolicy;
import app.event2.BatchSizePolicy;
import app.event2.EventInfo;
import app.event2.EventProcessor;
import app.event2.EventStore;
import app.event2.SessionEvent;
import app.event2.TextElement;
import app.events.Encoding;
import app.exception.CryptoSetupException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentTask;
import app.payload.UiControl;
import app.reporting.AppDetails;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;
import app.tracking.DevicePerformanceMonitor;
import device.DeviceIdentity;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The core of the event queue. An added event goes through the event processor (which pairs
 * hybrid with native events); when the dispatch task takes a batch, the events it releases are
 * built into session events and kept in the store, from which batches are taken by size.
 */
public abstract class AbstractEventQueue<E extends SessionEvent> implements EventQueue {
    public static final Logger LOG = LoggerFactory.getLogger(AbstractEventQueue.class);

    public final DeviceIdentity deviceIdentity;
    public final EventStore<E> eventStore;
    public final SessionAnalyzer sessionAnalyzer;
    public final EventProcessor eventProcessor;
    public final AppDetails appDetails;
    public final TaskScheduler taskScheduler;
    public final ServiceContract.ReportPayload reportPayload;
    public final DevicePerformanceMonitor performanceMonitor;
    public final AgentTask snapshotTask;
    /**
     * Diagnostics put between events. They are guarded by the map's own lock and moved onto the
     * next event by attachDiagnostics.
     */
    public final Map<String, String> diagnostics = new HashMap<>();
    /**
     * The size limit starts at 200 * 1024 = 204800 until configure replaces it from the config.
     */
    public BatchPolicy<E> batchPolicy = BatchSizePolicy.create(200 * 1024);
    public boolean diskBackupEnabled;
    /**
     * This class only ever sets it to true, so the snapshot task runs once for the switch.
     */
    public boolean liteMode;

    public AbstractEventQueue(DeviceIdentity deviceIdentity, EventStore<E> store, SessionAnalyzer sessionAnalyzer, EventProcessor eventProcessor,
                              AppDetails appDetails, TaskScheduler taskScheduler, ServiceContract.ReportPayload reportPayload,
                              DevicePerformanceMonitor performanceMonitor, AgentTask snapshotTask) {
        this.deviceIdentity = deviceIdentity;
        this.eventStore = store;
        this.sessionAnalyzer = sessionAnalyzer;
        this.eventProcessor = eventProcessor;
        this.appDetails = appDetails;
        this.taskScheduler = taskScheduler;
        this.reportPayload = reportPayload;
        this.performanceMonitor = performanceMonitor;
        this.snapshotTask = snapshotTask;
    }

    public abstract E buildEvent(EventInfo info);

    /**
     * Sends the bucket, completed with the next event, synchronously.
     */
    public abstract void dispatchEvents(List<E> bucket, EventInfo next, boolean reportRequired);

    /**
     * Stores the batch for sending by ids and returns its session and ids.
     */
    public abstract Pair<String, List<Integer>> buildPayload(List<E> batch);

    public abstract boolean isBatchingEnabled();

    @Override
    public void addEvent(EventInfo event) {
        // Attached before dispatch, so the diagnostics travel with this event rather than a later
        // one.
        attachDiagnostics(event);
        // The processor is locked so that the restart check and the dispatch happen together, and
        // releaseEvents cannot drain it in between.
        synchronized (eventProcessor) {
            if (eventProcessor.restartIfInactive() > 0) {
                LOG.log('i', "session went inactive before event %s", event.getActionType());
            }
            eventProcessor.dispatch(event);
        }
        // Runs outside the processor lock.
        checkDeviceState(event);
    }

    /**
     * Moves the events the processor releases into the store. It runs when a batch is taken, so a
     * page's touch that arrives between two batches is paired with the native touch on its WebView;
     * an event still going through the chain (such as that native touch) is waited for first, for up
     * to a second, as a crash does before its last send.
     */
    public final void releaseEvents() {
        taskScheduler.awaitTasks(1L, TaskScheduler.TaskType.Event);
        List<EventInfo> ready = new ArrayList<>();
        synchronized (eventProcessor) {
            eventProcessor.dispatchAll(ready);
        }
        // Building and storing happen after the lock is released, so encryption and payload
        // building do not hold up addEvent.
        queueAll(buildEvents(ready));
    }

    /**
     * A snapshot's processing time feeds the device's performance record; once the device is
     * found too weak, the snapshot task switches the session to lite mode (no snapshots).
     */
    public final void checkDeviceState(EventInfo event) {
        // A zero or negative processing time is not recorded, and without a monitor nothing is
        // tracked.
        if (event.getProcessingTime() <= 0 || performanceMonitor == null) {
            return;
        }
        performanceMonitor.recordSnapshot(event.getProcessingTime());
        // The liteMode check makes the switch happen once, while later poor readings are still
        // recorded.
        if (!liteMode && !performanceMonitor.isDeviceStateGood()) {
            liteMode = true;
            LOG.log('w', "device state is poor, turning snapshots off");
            snapshotTask.execute();
        }
    }

    @Override
    public void onApplicationTerminate(EventInfo event) {
        attachDiagnostics(event);
        List<E> bucket = new ArrayList<>();
        // This policy fits the whole collection it is given, so the store hands over everything it
        // holds.
        bucket.addAll(eventStore.takeBatch(new BatchPolicy<E>() {
            @Override
            public int countFitting(Collection<E> batch) {
                return batch.size();
            }
        }));
        // Events still in the processor go after the stored ones, and the crash event goes after
        // both.
        List<EventInfo> pending = new ArrayList<>();
        eventProcessor.enqueueAll(pending);
        bucket.addAll(buildEvents(pending));
        dispatchEvents(bucket, event, true);
    }

    public final List<E> buildEvents(List<EventInfo> infos) {
        List<E> events = new ArrayList<>(infos.size());
        for (EventInfo info : infos) {
            // A failure building one event is logged and only that event is dropped, so the rest
            // still goes.
            try {
                events.add(buildEvent(info));
            } catch (Exception e) {
                LOG.logException('e', "failed building event %s", e, info);
            }
        }
        return events;
    }

    /**
     * Moves every event the processor still holds into the store.
     */
    public void flushQueue() {
        List<EventInfo> pending = new ArrayList<>();
        eventProcessor.enqueueAll(pending);
        queueAll(buildEvents(pending));
    }

    public boolean queueAll(Iterable<E> events) {
        // False means the store did not take every event. The log reports them dropped, and they
        // are not retried here.
        boolean all = eventStore.offerAll(events);
        if (!all) {
            LOG.log('w', "event store is full, events were dropped");
        }
        return all;
    }

    public Iterable<E> getEventQueue() {
        return eventStore;
    }

    @Override
    public List<SessionEvent> takeBatch() {
        // Released first, so events still in the processor can make it into this batch.
        releaseEvents();
        List<E> batch = new ArrayList<>();
        eventStore.drainInto(batch, batchPolicy);
        // Copied to widen the element type to SessionEvent for the interface.
        return new ArrayList<SessionEvent>(batch);
    }

    @Override
    public Pair<String, List<Integer>> nextEventsInfo() {
        releaseEvents();
        List<E> batch = new ArrayList<>();
        eventStore.drainInto(batch, batchPolicy);
        return buildPayload(batch);
    }

    @Override
    public void onBatchCompleted() {
    }

    @Override
    public boolean restoreEvents(List<SessionEvent> events) {
        return eventStore.restoreEvents((List<E>) (List) events);
    }

    @Override
    public void put(String key, String value) {
        synchronized (diagnostics) {
            diagnostics.put(key, value);
        }
    }

    public final void attachDiagnostics(EventInfo event) {
        synchronized (diagnostics) {
            if (!diagnostics.isEmpty()) {
                // A copy is attached because the map is cleared right after.
                event.putExtras(new HashMap<String, Object>(diagnostics));
                diagnostics.clear();
            }
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // Replaced from the config each time, so the default limit no longer applies.
        batchPolicy = BatchSizePolicy.createFromConfig(config);
        // Read on every config, so it follows the store's current mode.
        diskBackupEnabled = eventStore.isPersistent();
    }

    /**
     * Returns "__ENC_<base64>_" for a non-empty value with a known encoding, otherwise null so
     * callers keep the plain text.
     */
    public final String encryptValue(EncryptedConfig config, final String value, Encoding enc){
        // Empty or null text and an unknown encoding give null, leaving the plain value in place.
        if (!TextUtils.isEmpty(value) && enc!=null){
            byte[] encryptedBytes = config.encryptValue(value, enc);
            if (encryptedBytes !=null){
                // NO_WRAP keeps the base64 on one line, so the marker stays a single unbroken
                // token.
                final String base64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                if (base64!=null) {
                    return String.format("__ENC_%s_", base64);
                }
            }
        }
        return null;
    }

    /**
     * Encrypts rendered child text and the view payload's text, hint and description in place, and
     * replaces the group key with the groups pair's first value whenever encryption applies.
     */
    public final void encryptEvent(EventInfo info, EncryptedConfig cfg) {
        // The first value is the group key written on encrypted events; the map picks an encoding
        // by transformation.
        Pair<String, Map<String, Encoding>> pair = cfg.getAllGroupsPair();
        if (!CollectionUtils.isNullOrEmpty(info.getTexts())) {
            for (TextElement el : info.getTexts()) {
                if (el.isRender()) {
                    String encVal = encryptValue(cfg, el.getText(), pair.second.get(el.getTransformation()));
                    if (encVal != null) {
                        el.setEncryptedText(encVal);
                    }
                }
            }
            // Set whenever the event has texts, even if no text was rendered or encrypted.
            info.setGroupKey(pair.first);
        }

        // Only view payloads of devices marked for encryption are rebuilt; any other payload is
        // left as it is.
        if (info.getDeviceInfo() != null && info.getDeviceInfo().shouldEncrypt() && info.getPayload() instanceof UiControl) {
            UiControl pl = ((UiControl) info.getPayload());
            Encoding e = pair.second.get(info.getDeviceInfo().getTransformation());
            try {
                // For an empty field or an unknown encoding encryptValue returns null, and that
                // null is what the builder receives.
                UiControl npl = UiControl.builderFrom(pl)
                        .putInput(encryptValue(cfg, pl.getInput(), e))
                        .putVisualName(encryptValue(cfg, pl.getVisualName(), e))
                        .putDescription(encryptValue(cfg, pl.getDescription(), e))
                        .build();

                info.setPayload(npl);
                info.setGroupKey(pair.first);
            } catch (JSONException e1) {
                // A JSON failure while rebuilding the payload is rethrown unchecked so the event
                // is not sent half-encrypted.
                throw new CryptoSetupException(e1);
            }
        }

    }
}
