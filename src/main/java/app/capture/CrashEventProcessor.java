/*
 * Turns crash events into a CrashReport payload and leaves every other event type untouched. The
 * constructor reads the app version from the located DeviceInfo and four string resources once,
 * and addMetadata copies those same five values onto each report. process takes the throwable, its
 * stack trace, the crashing thread's name, per-thread snapshots from collectThreads, the crash
 * time, the ANR sequence count and the fatal flag from the EventInfo. It then stores the finished
 * report as the event's payload.
 */
package app.capture;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.common.ResourceUtil;
import app.common.StackTraceUtils;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.payload.CrashReport;
import app.payload.DeviceInfo;
import flutter.elements.ServiceLocator;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class CrashEventProcessor extends BaseProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(CrashEventProcessor.class);
    /**
     * Read once at construction, these five metadata strings stay fixed for the processor's
     * lifetime and go onto every report it builds.
     */
    public final String versionName;
    public final String uuid;
    public final String glassboxTaskVersion;
    public final String enableR8;
    public final String enableR8FullMode;

    /**
     * The locator must hold a Context and a DeviceInfo under the ids used here. Each resource
     * value is stored exactly as ResourceUtil returns it.
     */
    public CrashEventProcessor(ServiceLocator locator) {
        Context context = locator.getService(6);
        versionName = ((DeviceInfo)locator.getService(13)).getAppVersion();
        uuid = ResourceUtil.getStringResource(context, "GLASSBOX_UUID");
        glassboxTaskVersion = ResourceUtil.getStringResource(context, "GLASSBOX_TASK_VERSION");
        enableR8 = ResourceUtil.getStringResource(context, "GLASSBOX_EnableR8");
        enableR8FullMode = ResourceUtil.getStringResource(context, "GLASSBOX_EnableR8FullMode");
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        // Non-crash events return Processed without being read or changed, so this processor only
        // ever discards crash events.
        if (EventTypes.EventType.Crash != type) {
            return ProcessResult.Processed;
        }

        final Throwable throwable = eventInfo.getError();
        // A crash event without a throwable is dropped, because the error type, message and stack
        // trace are all derived from it.
        if (throwable == null) {
            LOG.log('e', "Throwable object is null, aborting...");
            return ProcessResult.Discard;
        }
        LOG.logThrowable('d', "Processing application crash for throwable object", throwable);
        // getCanonicalName returns null for anonymous and local exception classes, and in that
        // case the report's error type is null.
        final String errorType = throwable.getClass().getCanonicalName();

        final String errorMessage = throwable.getMessage();
        final String stackTrace = StackTraceUtils.getStackTraceString(throwable);

        // This is the name of the thread that threw, kept apart from the per-thread snapshots
        // collected below.
        String threadName = eventInfo.getCrashThread().getName();

        Map<Thread, StackTraceElement[]> traces = eventInfo.getThreadStackTraces();
        // A null trace map yields an empty collection rather than null, so the report always
        // receives a collection.
        Collection<ThreadSnapshot> threadsCollection = collectThreads(traces);

        Long crashTime = eventInfo.getCrashTime();
        CrashReport crashReport = new CrashReport(
                errorType,
                errorMessage,
                stackTrace,
                threadName,
                threadsCollection,
                crashTime,
                eventInfo.getAnrSequenceCount(),
                eventInfo.isFatal());
        // Metadata is added before the report is attached and logged, so the logged form already
        // carries it.
        addMetadata(crashReport);
        eventInfo.setPayload(crashReport);
        LOG.log('d', "handle crashEvent=%s", crashReport);
        return ProcessResult.Processed;
    }

    /**
     * Builds one ThreadSnapshot per map entry, in the map's iteration order. Each holds the thread
     * name, its state's enum name (for example RUNNABLE) and the formatted trace. A null map gives
     * an empty list.
     */
    public final Collection<ThreadSnapshot> collectThreads(final Map<Thread, StackTraceElement[]> traces) {
        ArrayList<ThreadSnapshot> threads = new ArrayList<>();
        if (null != traces) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                Thread key = entry.getKey();
                String stackTraceString = StackTraceUtils.formatStackTrace(entry.getValue());
                threads.add(new ThreadSnapshot(key.getName(), key.getState().name(), stackTraceString));
            }
        }
        return threads;
    }

    /**
     * These keys are how the five construction-time values appear in the report.
     */
    public final void addMetadata(CrashReport crashReport) {
        crashReport.addField("uuid", uuid);
        crashReport.addField("glassboxTaskVersion", glassboxTaskVersion);
        crashReport.addField("versionName", versionName);
        crashReport.addField("enableR8", enableR8);
        crashReport.addField("enableR8FullMode", enableR8FullMode);
    }

    /**
     * Immutable holder of one thread's name, state name and formatted stack trace.
     */
    public static class ThreadSnapshot {

        public final String threadName;

        public final String stackTrace;

        public final String threadState;

        /**
         * The argument order is name, state, trace, which differs from the field order, so callers
         * must pass the state second.
         */
        public ThreadSnapshot(final String threadName, final String state, final String stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
            this.threadState = state;
        }

        public String getThreadName() {
            return threadName;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String getState() {
            return threadState;
        }
    }
}
