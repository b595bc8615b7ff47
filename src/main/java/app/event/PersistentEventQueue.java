/*
 * Builds session events from EventInfo, persists them through an EventDatabase and hands them out
 * again in batches for reporting. buildEvent encrypts the info, then assembles a payload with the
 * app key, orientation and, once per configure, the configuration values. configure rebuilds the
 * store, the disabled metrics and the batching flag, so storing, fetching and buildPayload depend
 * on configure having run first. buildPayload inserts a batch and records its session id and row
 * ids, and nextEventsInfo returns them until onBatchCompleted clears them. hasMore is raised
 * whenever events are stored and recomputed by restricted fetches, so that those fetches skip the
 * store once it is drained.
 */
package app.event;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.CollectionUtils;
import app.common.OrientationUtils;
import app.config.Config;
import app.config.EncryptedConfig;
import app.config.FeatureRegistry;
import app.config.SessionAnalyzer;
import app.event2.EventImpl;
import app.event2.EventInfo;
import app.event2.EventProcessor;
import app.event2.SessionEvent;
import app.events.DatabaseCrawler;
import app.events.EventDatabase;
import app.events.EventStoreBackend;
import app.events.EventStoreFactory;
import app.exception.SchedulingException;
import app.json.PayloadBuilder;
import app.masking.Feature;
import app.masking.AgentLifecycleListener;
import app.masking.AgentTaskFactory;
import app.masking.AgentTask;
import app.reporting.EventBatcher;
import app.reporting.AppDetails;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;
import app.tracking.DevicePerformanceMonitor;
import device.DeviceIdentity;
import flutter.elements.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event queue that builds session events, encrypts masked text, and persists and batches events
 * through an EventDatabase.
 */
public final class PersistentEventQueue extends AbstractEventQueue<SessionEvent> implements EventStoreBackend<SessionEvent>, AgentLifecycleListener {
    /**
     * Returned by buildPayload for an empty batch, without touching the store.
     */
    public static final Pair<String, List<Integer>> NOOP_RESULT = Pair.create("NOOP", Collections.emptyList());
    /**
     * Passed to the payload builder and rebuilt on each configure; it holds "cpu" when cpu
     * monitoring is turned off.
     */
    public final Collection<String> disabledMetrics = new HashSet<>();

    /**
     * Filled by store.insertEvents in buildPayload. The same list instance is handed out in the
     * returned pairs, so clearing it also empties any pair already returned.
     */
    public final List<Integer> batchIds = new ArrayList<>();
    public String appKey;
    public String currentSessionId;
    public EventDatabase store;
    /**
     * Set when storeEventsSync saves anything; a restricted fetch with a short or empty result
     * clears it.
     */
    public boolean hasMore;
    public final FeatureRegistry featureRegistry;
    public EventBatcher eventBatcher;
    public boolean batchReporting;
    public final Context context;
    public final ServiceLocator registry;
    /**
     * Event kinds that normally do not carry the pending configuration; a userEvent is still
     * allowed unless its action is PageUnload.
     */
    public final Set<EventKind> keptTypes = new HashSet<>(Arrays.asList(EventKind.debug, EventKind.rawCapture, EventKind.userEvent));
    public String sessionId = null;
    public Map<String, Object> configuration;
    /**
     * -1 means no pending configuration; 0 and 1 map to "remote" and "local" in
     * getConfigurationTypeName.
     */
    public int configurationType = -1;
    public final AgentTaskFactory taskFactory;

    public PersistentEventQueue(Context context, DeviceIdentity deviceIdentity, app.event2.EventStore<SessionEvent> eventStore, SessionAnalyzer sessionAnalyzer, EventProcessor eventProcessor, AgentTaskFactory maskProvider, TaskScheduler taskScheduler, ServiceContract.ReportPayload reportPayload, FeatureRegistry featureRegistry, DevicePerformanceMonitor devicePerformanceMonitor, AgentTask snapshotTask, AppDetails appDetails, ServiceLocator registry, EventBatcher eventBatcher) {
        super(deviceIdentity, eventStore, sessionAnalyzer, eventProcessor, appDetails, taskScheduler, reportPayload, devicePerformanceMonitor, snapshotTask);
        this.taskFactory  = maskProvider;
        this.context = context;
        this.featureRegistry = featureRegistry;
        this.registry = registry;
        this.eventBatcher = eventBatcher;
    }

    @Override
    public void attach(@NonNull ServiceLocator serviceLocator) {
        DeviceIdentity deviceId = serviceLocator.getService(22);
        // Read once at attach: the session id becomes the storage key, and the device id becomes
        // the appKey used in every payload.
        this.currentSessionId = deviceId.getSessionId();
        this.appKey = deviceId.getDeviceId((Context) serviceLocator.getService(6));
    }

    @Override
    public void onBatchCompleted() {
        batchIds.clear();
    }


    public final Collection<SessionEvent> fetchEvents(String id, int batchSize, boolean restricted) {

        // With nothing stored since the last short fetch, a restricted call returns an empty list
        // without querying the store.
        if (restricted && !hasMore) {
            return Collections.emptyList();
        }

        final Collection<SessionEvent> result = store.getBySessionLimited(id, batchSize);
        if (!CollectionUtils.isNullOrEmpty(result)) {
            // Fetched events are deleted at once, so the next call returns the following events
            // rather than the same ones.
            store.deleteEvents(result);
        }

        if (restricted) {
            // For example, with batchSize 50, a full result of 50 keeps hasMore true, while 30 or
            // none sets it false.
            hasMore = !CollectionUtils.isNullOrEmpty(result) && result.size() == batchSize;
        }

        return result;
    }

    public final String sessionIdOf(List<SessionEvent> sessionEvents){
        // The whole batch is attributed to the first event's session; an empty list gives null.
        return !sessionEvents.isEmpty()?sessionEvents.get(0).getSessionId():null;
    }

    /**
     * Encrypts the event's values and builds the session event with its payload.
     *
     * @param info the event to create the payload for.
     * @return the event payload.
     */
    @Override
    public SessionEvent buildEvent(EventInfo info) {
        // Runs before the builder reads any of info's values.
        encryptEvent(info);
        // The EventImpl is keyed by the info's session id, while the payload's sessionId comes
        // from deviceIdentity's current session.
        return new EventImpl(
                info.getSessionId(), info.getEventType(), info.getUniqueId(),
                PayloadBuilder
                        .newBuilder()
                        .appKey(appKey)
                        .device(info.getDeviceJson())
                        .sessionId(deviceIdentity.getSessionId())
                        .metrics(info.getMetrics())
                        .eventType(info.getEventType())
                        .groupKey(info.getGroupKey())
                        .payload(info.getPayload())
                        .context(info.getSessionContext())
                        .clickableViews(info.getClickableViews())
                        .texts(info.getTexts(), info.isFlagged())
                        .maskedViews(info.getMaskedViews())
                        .struggle(info.getStruggle())
                        .screen(info.getScreenInfo().getDescription())
                        .hasSnapshot(info.getScreenRules().isEnabled() || info.isEnded())
                        .startTime(info.getStartTime())
                        .configuration(buildConfigurationMap(info))
                        .sdkType(info.getSdkType())
                        .build(buildOrientationMap(info), disabledMetrics),
                info.getVisualPayload(), info.getGroupKey(), info.getElementId()
        );
    }

    public final void encryptEvent(EventInfo info) {
        encryptEvent(info, (EncryptedConfig) registry.getService(20));
    }

    public final Map<String, Object> buildOrientationMap(EventInfo info){
        final Map<String, Object> values = new HashMap<>();
        values.put("orientation", OrientationUtils.orientationName(info.getOrientation()));
        return values;
    }

    @NonNull
    public final Map<String, Object> buildConfigurationMap(EventInfo info) {
        final Map<String, Object> values = new HashMap<>();
        // The pending configuration goes to the first eligible event only: after a configure, a
        // debug event passes it by, and the next crashReport carries it and resets it to null and
        // -1.
        if (configuration != null && !configuration.isEmpty() &&
                (!keptTypes.contains(info.getEventType()) || (info.getEventType() == EventKind.userEvent && !info.getActionType().equals(EventType.PageUnload)))){
            values.put("configuration", configuration);
            values.put("configurationType", getConfigurationTypeName());
            configuration = null;
            configurationType = -1;
        }

        // Extras are merged after the configuration, so an extras key named "configuration" would
        // overwrite it.
        if (info.getExtras() != null && !info.getExtras().isEmpty()){
            values.putAll(info.getExtras());
        }

        return values;
    }

    public final String getConfigurationTypeName() {
        // Any other source id, including -1, gives null.
        switch (configurationType){
            case 0:
                return "remote";
            case 1:
                return "local";
        }

        return null;
    }

    @Override
    public int storeEventsSync(@NonNull Collection<SessionEvent> events) {
        int saved = this.store.store(events);
        LOG.log('d', "%d events were persisted", saved);
        // Only ever set to true here, so an empty store call leaves an earlier true in place.
        hasMore = hasMore || saved>0;

        return saved;
    }

    @Override
    public boolean isBatchReportingEnabled() {
        return batchReporting;
    }

    @Override
    @NonNull
    public Collection<SessionEvent> loadEvents(String query, int limit) {
        // Integer.MAX_VALUE marks an unrestricted load, which ignores hasMore and leaves it
        // unchanged.
        return fetchEvents(query, limit, limit != Integer.MAX_VALUE);
    }

    @Override
    public void onQueueDepleted() {}

    @Override
    public Collection<SessionEvent> convertEvents(List<SessionEvent> list) {
        return eventBatcher.apply(list);
    }

    @Override
    public void onAgentStop() {}

    @Override
    @Nullable
    public Pair<String, List<Integer>> nextEventsInfo() {
        // While a batch's ids are pending, the same session and ids are returned again instead of
        // asking the superclass.
        if (!batchIds.isEmpty()) {
            return Pair.create(sessionId, batchIds);
        }
        return super.nextEventsInfo();
    }

    @Override
    public void onCrawlingFailure() {
        LOG.log('w', "onCrawlingFailure");
    }


    @Override
    public void dispatchEvents(@NonNull List<SessionEvent> bucket, @NonNull EventInfo nextEvent, boolean isReportRequiredForEvent) {
        // The final event is built into the bucket before the termination task receives it.
        bucket.add(buildEvent(nextEvent));
        taskFactory.createTerminationTask(bucket,isReportRequiredForEvent).execute();
    }

    @Override
    public boolean isBatchingEnabled() {
        return batchReporting;
    }

    @Override
    public boolean enqueueChunk(Iterable<SessionEvent> chunk) {
        boolean r = queueAll(chunk);
        if(!r){
            LOG.log('e',"Failed adding chunk of %d events into the event queue", ((Collection)chunk).size());
        }
        return r;
    }

    @Override
    public void configure(Config config) {
        // After the superclass has configured, the values are copied so that the next eligible
        // event carries them once.
        super.configure(config);
        this.configuration = new HashMap<>(config.getValues());
        this.configurationType = config.getSourceId();
        // When "takeSnapshot" is set to false (it defaults to true), the queue is flushed and
        // visual payloads are dropped from the events still queued.
        if(!config.getOrDefault("takeSnapshot", Boolean.TRUE)) {
            flushQueue();
            EventImpl.invalidateLastEvent();
            for (final SessionEvent e: this.getEventQueue()) {
                e.clearVisualPayload();
                e.refreshModelData();
            }
        }
        // Cleared first, so turning cpu monitoring back on takes effect on the next configure.
        disabledMetrics.clear();
        if(!config.getOrDefault("monitorMetrics.cpu", Boolean.TRUE)){
            disabledMetrics.add("cpu");
        }
        // A scheduling failure is only logged, and configure goes on to set the batching flag and
        // the store.
        if(diskBackupEnabled) {
            try {
                LOG.log('i', "disk backup is permitted. preceding with database crawling task.");
                this.taskScheduler.scheduleDelayed(new DatabaseCrawler(this, this.context), TaskScheduler.TaskType.Custom, false, 0L);
            } catch (SchedulingException e2) {
                LOG.logException('e', "failed performing database crawling task", e2);
            }
        }

        // Read once per configure; isBatchReportingEnabled and isBatchingEnabled both return this
        // value.
        batchReporting = featureRegistry.isEnabled(Feature.batchReporting);

        // A new store is created on every configure and replaces the previous one.
        store = new EventStoreFactory(context)
                .createStore();
    }

    @Override
    public Pair<String, List<Integer>> buildPayload(@NonNull List<SessionEvent> sessionEvents) {
        // Cleared before the empty check, so an empty batch also leaves no ids pending for
        // nextEventsInfo.
        batchIds.clear();
        if (sessionEvents.isEmpty()){
            return NOOP_RESULT;
        }
        // The insert fills batchIds with the stored ids of these events.
        store.insertEvents(sessionEvents, batchIds);
        sessionId = sessionIdOf(sessionEvents);
        // Thrown after the insert, so the batch is already in the store when this fires.
        if(sessionId == null){
            throw new IllegalStateException("Unexpected state batch with no session id");
        }
        LOG.log('d', "Synced batch for session %s of ids %s to db", sessionId, batchIds);

        return Pair.create(sessionId, batchIds);
    }


    @Nullable
    @Override
    public String getStorageKey() {
        // Null until attach has run.
        return currentSessionId;
    }
}
