package app.monitoring;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.config.Config;
import app.event.EventBus;
import app.event.EventData;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Watches the main thread for stalls. Run every 250 ms, it posts a tick to the main thread and
 * checks that the previous tick ran; a tick still waiting after the threshold ("anrThresholdMs",
 * 5 s by default) is reported once on the bus as a non-fatal error with the main thread's stack.
 */
public class AnrMonitorRunnable implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(AnrMonitorRunnable.class);

    private final EventBus eventBus;
    private final long thresholdMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; clearing postedAt shows it got through and lets the next
            // run post again.
            postedAt = 0;
        }
    };
    /**
     * Written by the tick on the main thread and read by run on the monitor's thread.
     */
    private volatile long postedAt;
    private boolean reported;
    private int anrCount;

    public AnrMonitorRunnable(EventBus eventBus, Config config) {
        this.eventBus = eventBus;
        this.thresholdMs = config.getLong("anrThresholdMs", 5000L).longValue();
    }

    @Override
    public void run() {
        // uptimeMillis stops in deep sleep, so time the device spends asleep does not count as a
        // stall.
        long now = SystemClock.uptimeMillis();
        long posted = postedAt;
        if (posted == 0) {
            // A fresh tick starts a new stall, which may be reported again.
            reported = false;
            // Set before posting, so a tick that runs at once cannot be overwritten by a stale
            // time.
            postedAt = now;
            mainHandler.post(tick);
            return;
        }
        long stall = now - posted;
        // With the 5 s default and runs every 250 ms, a tick posted at 1000 is reported once, at
        // the first run at or after 6000.
        if (stall >= thresholdMs && !reported) {
            reported = true;
            // Counts reported stalls over this instance's life and is never reset.
            anrCount++;
            report(stall);
        }
    }

    private void report(long stall) {
        Thread mainThread = Looper.getMainLooper().getThread();
        ApplicationNotResponding anr = new ApplicationNotResponding(stall);
        // Taken while the tick is still pending, so it shows where the main thread is held.
        anr.setStackTrace(mainThread.getStackTrace());
        LOG.log('w', "Main thread blocked for %d ms", stall);
        EventData data = new EventData("ANR");
        data.putProperty("exception", anr);
        data.putProperty("currentThread", mainThread);
        data.putProperty("runningThreads", Thread.getAllStackTraces());
        data.putProperty("crashDuration", stall);
        data.putProperty("isFatalException", Boolean.FALSE);
        data.putProperty("anrSequenceCount", anrCount);
        eventBus.dispatch(EventBus.Topic.Error, data);
    }

    /**
     * Carries the stack of the stalled main thread.
     */
    public static class ApplicationNotResponding extends Exception {
        public ApplicationNotResponding(long stallMs) {
            super("Application not responding for " + stallMs + " ms");
        }
    }
}
