/*
 * Enriches each processed event with a metrics payload of memory, CPU, battery and screen timing
 * data, without filtering events out. configure reads the monitorMetrics section and calls
 * scheduleProfiling, which restarts two repeating tasks on the shared scheduler: one samples CPU
 * through the profiler every 250, and the other reads system and process memory and publishes it
 * as an immutable MemoryState in an atomic reference. process, called per event, reads the latest
 * snapshot from that reference instead of measuring. The costly memory reads therefore stay on the
 * scheduler, and event handling only copies values.
 */
package app.capture;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import app.common.BatteryMonitor;
import app.common.LocaleUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.exception.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;
import app.payload.MemoryMetrics;
import app.profiling.CpuProfiler;
import app.service.TaskScheduler;
import app.service.TaskScheduler.TaskType;
import app.tracking.ScreenTimers;
import flutter.elements.ServiceLocator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * gather memory and cpu profiling information
 * while this is a processor, it only enriches the stats data
 */
public class PerformanceMonitor extends BaseProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(PerformanceMonitor.class);

    public final Context appContext;
    public final CpuProfiler cpuProfiler;
    public final TaskScheduler scheduler;
    public final FeatureRegistry featureFlags;
    // latest memory sample
    public final AtomicReference<MemoryState> memoryState;
    /**
     * Obtained from the application context in the constructor; scheduleProfiling only starts
     * memory sampling while this is non-null.
     */
    public ActivityManager activityManager;
    /**
     * These flags start true and are overwritten by configure; cpuEnabled also depends on the
     * cpuProfiling feature, and batteryEnabled gates the battery level in process.
     */
    public Boolean cpuEnabled = Boolean.TRUE;
    public BatteryMonitor batteryMonitor;
    public Boolean batteryEnabled = Boolean.TRUE;
    public Boolean memoryEnabled = Boolean.TRUE;

    public final static String TAG = PerformanceMonitor.class.getSimpleName();
    public final static Locale LOCALE = LocaleUtils.defaultLocale();

    /**
     * constructs a performance monitor using the given service locator
     * and CpuProfiler to profile.
     *
     * @param serviceLocator the service locator to check available instances from
     * @param cpuProfiler   the CPU profiler to report performance metrics
     */
    public PerformanceMonitor(@NotNull ServiceLocator serviceLocator, @NotNull CpuProfiler cpuProfiler) {
        super(serviceLocator);
        // Starts with -1 for level, free and used, so events processed before the first memory
        // sample carry -1 values rather than zeros.
        memoryState = new AtomicReference<MemoryState>(new MemoryState(-1, -1, -1));
        this.cpuProfiler = cpuProfiler;
        // Collaborators come from the service locator by numeric id; the app context must be
        // available here, because the activity manager is fetched from it two lines below.
        batteryMonitor = serviceLocator.getService(23);
        appContext = serviceLocator.getService(6);
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        featureFlags = serviceLocator.getService(12);
        scheduler = serviceLocator.getService(10);
    }

    @Nullable
    @Override
    public ProcessResult process(@NotNull EventInfo eventInfo, @NotNull EventType eventType) {
        // Debug events pass through untouched and get no metrics at all.
        if (EventType.Debug == eventType) return ProcessResult.Processed;

        // A single snapshot is read, so level, used and free come from the same sample even if the
        // memory task replaces it during this call.
        MemoryState currentMemoryState = memoryState.get();
        MemoryMetrics memoryMetrics =
            new MemoryMetrics(
                currentMemoryState.getLevel(),
                currentMemoryState.getUsed(),
                currentMemoryState.getFree()
            );

        // CPU samples come from the profiler's own data filled by the 250 task; processing time is
        // added only when positive, so an event with 0 gets no CPU time.
        if (cpuEnabled) {
            memoryMetrics.setCpu(cpuProfiler.getCpuSamples());
            if (eventInfo.getProcessingTime() > 0) {
                memoryMetrics.setCpuTime(eventInfo.getProcessingTime());
            }
        }
        if (batteryEnabled)
            memoryMetrics.setBatteryLevel(batteryMonitor.getBatteryLevel());

        // adds timing data to page screen popped event
        switch (eventType) {
            case View:
                // Only View events whose action is SetText get a focus time, taken from the
                // event's own timestamp.
                if (eventInfo.getActionType() == app.event.EventType.SetText) {
                    memoryMetrics.setFocusTime(eventInfo.getTimeMillis());
                }
                break;
            case PageUnload:
                // On page unload the render and dwell timers are copied only when their elapsed
                // time is above zero; the fragment timers are set even when screenTimers is null.
                ScreenTimers screenTimers = eventInfo.getScreenTimers();
                if (screenTimers != null) {
                    long time = screenTimers.getRenderTimer().getElapsed();
                    if (time > 0) {
                        memoryMetrics.setRenderTime(time);
                    }
                    time = screenTimers.getDwellTimer().getElapsed();
                    if (time > 0) {
                        memoryMetrics.setDwellTime(time);
                    }
                }
                memoryMetrics.setFragmentsMetrics(eventInfo.getFragmentTimers());
                break;
        }
        // Replaces whatever metrics the event held; both return paths give Processed, so this
        // processor never discards an event.
        eventInfo.setMetrics(memoryMetrics);

        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        // Requests every source id, so events from all sources reach this processor.
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * Total device RAM in bytes from ActivityManager.MemoryInfo.totalMem; the memory task stores
     * it as MemoryState.level.
     */
    public final long readTotalMemory() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * @return returns the total PSS (Proportional Set Size) in bytes
     */
    public final int readProcessPss() {
        // Debug.getMemoryInfo fills the struct for the current process; getTotalPss is in
        // kilobytes, so the return multiplies by 1024, e.g. 51200 kB becomes 52428800 bytes.
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // The breakdown string is only built when debug logging is on, which keeps String.format
        // off the normal path.
        if (LOG.isDebugEnabled()) {
            String memoryMetrics = String.format(LOCALE, "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; nativePss : %d nativePrivateDirty : %d; nativeSharedDirty : %d; nativePrivateDirty : %d; nativeSharedDirty : %d ]",
                    memoryInfo.dalvikPss
                    , memoryInfo.dalvikPrivateDirty
                    , memoryInfo.dalvikSharedDirty
                    , memoryInfo.nativePss
                    , memoryInfo.nativePrivateDirty
                    , memoryInfo.nativeSharedDirty
                    , memoryInfo.nativePrivateDirty
                    , memoryInfo.nativeSharedDirty);
            LOG.log('d', "Process Metrics for application %s is %s"
                    , appContext.getPackageName(), memoryMetrics);
        }
        return memoryInfo.getTotalPss() * 1024;
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void configure(@NotNull Config config) {
        Config monitorMetricsConfig = config.getSection("monitorMetrics");

        // CPU stays on only if both the config value (default true) and the cpuProfiling feature
        // flag are on; e.g. cpu=true with the flag off gives false, and cpu=false never consults
        // the flag.
        cpuEnabled = monitorMetricsConfig.getValue("cpu", Boolean.TRUE);
        if (cpuEnabled) {
            cpuEnabled = featureFlags.isEnabled(Feature.cpuProfiling);
        }
        memoryEnabled = monitorMetricsConfig.getValue("memory", Boolean.TRUE);
        batteryEnabled = monitorMetricsConfig.getValue("battery", Boolean.TRUE);

        // Rescheduling runs on every configure call, so changed flags take effect right away.
        scheduleProfiling();
    }

    /**
     * (re)schedules profiling tasks
     */
    public final void scheduleProfiling() {
        // Cancelling both task types first keeps one instance of each when configure runs more
        // than once, and resetting the snapshot to -1 keeps values from a previous run from being
        // reported.
        scheduler.cancel(TaskType.ProfileCpu);
        scheduler.cancel(TaskType.ProfileMemory);
        memoryState.set(new MemoryState(-1, -1, -1));
        // CPU sampling is scheduled only when the profiler reports that profiling is available,
        // with its first run at delay 0.
        if (cpuEnabled && cpuProfiler.isProfilingAvailable()) {
            // if available, schedule cpu profiling task
            try {
                scheduler.scheduleRepeating(
                        // run every quarter second
                        new Runnable() {
                            @Override
                            public void run() {
                                cpuProfiler.sampleCpu();
                            }
                        }
                        , TaskType.ProfileCpu
                        , 0
                        , 250);
            } catch (SchedulingException e) {
                // A scheduling failure is logged and not rethrown, so memory scheduling below
                // still runs and events simply get no fresh CPU samples.
                LOG.logException('e',
                        "Could not schedule cpu profiling task due to exception", e);
            }
        }
        // Memory sampling starts after a delay of 5 and repeats every 3000; each run builds a new
        // MemoryState with total RAM as level, native heap free bytes as free and process PSS
        // bytes as used, then swaps it in atomically.
        if (memoryEnabled && activityManager != null) {
            try {
                scheduler.scheduleRepeating(
                        //run every 3 seconds
                        new Runnable() {
                            @Override
                            public void run() {
                                // this makes native calls so we should avoid too much invocations
                                MemoryState state =
                                        new MemoryState(
                                                readTotalMemory(),
                                                Debug.getNativeHeapFreeSize(),
                                                readProcessPss());
                                memoryState.set(state);
                                LOG.log('d', "calc state=%s", state);
                            }
                        }
                        , TaskType.ProfileMemory
                        , 5
                        , 3000);
            } catch (SchedulingException e) {
                LOG.logException('e',
                        "Could not schedule memory profiling task due to exception", e);
            }
        }
    }

    /**
     * Immutable snapshot passed from the memory task to process; it is replaced as a whole and its
     * fields are final, which is why readers need no locking.
     */
    public static class MemoryState {
        public final long level;
        public final long free;
        /**
         * used is an int because it holds the PSS byte count returned by readProcessPss.
         */
        public final int used;

        public MemoryState(long level, long free, int used) {
            this.level = level;
            this.free = free;
            this.used = used;
        }

        public long getLevel() {
            return level;
        }

        public int getUsed() {
            return used;
        }

        public long getFree() {
            return free;
        }

        @Override
        public String toString() {
            return "MemoryState{" +
                    "level=" + level +
                    ", free=" + free +
                    ", used=" + used +
                    '}';
        }
    }
}
