package app.event;

import android.content.Context;
import android.util.Pair;

import app.common.OrientationUtils;
import app.config.Config;
import app.config.EncryptedConfig;
import app.config.SessionAnalyzer;
import app.event2.EventImpl;
import app.event2.EventInfo;
import app.event2.EventProcessor;
import app.event2.MemoryEventStore;
import app.event2.SessionEvent;
import app.json.PayloadBuilder;
import app.masking.AgentTaskFactory;
import app.masking.AgentTask;
import app.reporting.AppDetails;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;
import app.tracking.DevicePerformanceMonitor;
import device.DeviceIdentity;
import flutter.elements.SessionState;


import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The in-memory event queue of the default agent: session events wait in memory until the
 * dispatch task sends them; on a crash the rest is sent synchronously through the termination
 * task.
 */
public class EventQueueImpl extends AbstractEventQueue<SessionEvent> {
    public final Context context;
    public final SessionState sessionState;
    public final AgentTaskFactory taskFactory;
    /**
     * Metric names dropped from every payload; the set is rebuilt on each configure.
     */
    public final Collection<String> disabledMetrics = new HashSet<>();
    public Map<String, Object> configuration;
    /**
     * -1 means no configuration is pending. 0 is reported as "remote", 1 as "local".
     */
    public int configurationType = -1;
    public boolean batchReporting;

    public EventQueueImpl(Context context, DeviceIdentity sessionId, SessionState sessionState, MemoryEventStore<SessionEvent> store,
                          SessionAnalyzer sessionAnalyzer, EventProcessor eventProcessor, AppDetails appDetails, TaskScheduler taskScheduler,
                          ServiceContract.ReportPayload reportPayload, AgentTaskFactory taskFactory, DevicePerformanceMonitor performanceMonitor,
                          AgentTask snapshotTask) {
        super(sessionId, store, sessionAnalyzer, eventProcessor, appDetails, taskScheduler, reportPayload, performanceMonitor, snapshotTask);
        this.context = context;
        this.sessionState = sessionState;
        this.taskFactory = taskFactory;
    }

    @Override
    public SessionEvent buildEvent(EventInfo info) {
        // Encrypted first, so the payload is built from the encrypted texts and group key.
        encryptEvent(info, EncryptedConfig.getInstance());
        Map<String, Object> orientation = new HashMap<>();
        orientation.put("orientation", OrientationUtils.orientationName(info.getOrientation()));
        // Missing screen info gives no screen description, and missing screen rules give no
        // snapshot flag unless the event has ended.
        return new EventImpl(
                info.getSessionId(), info.getEventType(), info.getUniqueId(),
                PayloadBuilder
                        .newBuilder()
                        .appKey(deviceIdentity.getDeviceId(context))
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
                        .screen(info.getScreenInfo() != null ? info.getScreenInfo().getDescription() : null)
                        .hasSnapshot((info.getScreenRules() != null && info.getScreenRules().isEnabled()) || info.isEnded())
                        .startTime(info.getStartTime())
                        .configuration(takeConfiguration(info))
                        .sdkType(info.getSdkType())
                        .build(orientation, disabledMetrics),
                info.getVisualPayload(), info.getGroupKey(), info.getElementId());
    }

    /**
     * The pending configuration goes with the first event that is not a debug, raw capture or
     * page-unload event; the event's extras always go.
     */
    public final Map<String, Object> takeConfiguration(EventInfo info) {
        Map<String, Object> values = new HashMap<>();
        EventKind kind = info.getEventType();
        // Debug, raw capture and page-unload events never carry the configuration, so it waits for
        // the next event that can.
        boolean carries = kind != EventKind.debug && kind != EventKind.rawCapture
                && !(kind == EventKind.userEvent && info.getActionType() == EventType.PageUnload);
        // Shares the lock with configure, so a configuration is reported once and one arriving
        // mid-take is not lost.
        synchronized (this) {
            if (configuration != null && !configuration.isEmpty() && carries) {
                values.put("configuration", configuration);
                // Any other source id is sent with a null type.
                values.put("configurationType", configurationType == 0 ? "remote" : configurationType == 1 ? "local" : null);
                // Cleared so the configuration goes with one event only.
                configuration = null;
                configurationType = -1;
            }
        }
        if (info.getExtras() != null) {
            // Extras go even while the configuration stays pending; an extra named "configuration"
            // overrides the pending one.
            values.putAll(info.getExtras());
        }
        return values;
    }

    @Override
    public void dispatchEvents(List<SessionEvent> bucket, EventInfo next, boolean reportRequired) {
        // The crash event goes last, after everything already held.
        bucket.add(buildEvent(next));
        taskFactory.createTerminationTask(bucket, reportRequired).execute();
    }

    @Override
    public Pair<String, List<Integer>> buildPayload(List<SessionEvent> batch) {
        // events live in memory only, so they have no ids to send by: they stay queued
        eventStore.restoreEvents(batch);
        return Pair.create(null, Collections.<Integer>emptyList());
    }

    @Override
    public boolean isBatchingEnabled() {
        return batchReporting;
    }

    @Override
    public void configure(Config config) {
        super.configure(config);
        synchronized (this) {
            // Copied so later changes to the config's values do not alter what is reported.
            configuration = new HashMap<>(config.getValues());
            configurationType = config.getSourceId();
        }
        // With snapshots off, events still in the processor are first moved to the store so they
        // lose their visual payload too.
        if (!config.getOrDefault("takeSnapshot", Boolean.TRUE)) {
            flushQueue();
            EventImpl.invalidateLastEvent();
            for (SessionEvent e : getEventQueue()) {
                e.clearVisualPayload();
                e.refreshModelData();
            }
        }
        // Cleared first, so turning cpu monitoring back on takes effect.
        disabledMetrics.clear();
        if (!config.getOrDefault("monitorMetrics.cpu", Boolean.TRUE)) {
            disabledMetrics.add("cpu");
        }
    }
}
