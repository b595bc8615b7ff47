package app.profiling;

import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Samples the share of the CPU this process uses: each sample is the process CPU time since the
 * previous sample over the wall time since then, across all cores, in percent.
 */
public class CpuProfiler {
    /**
     * At one sample every 250 ms, the last 5 seconds.
     */
    public static final int MAX_SAMPLES = 20;

    /**
     * This is at least 1, so the division in sampleCpu never divides by zero cores.
     */
    public final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
    public final LinkedList<Float> samples = new LinkedList<>();
    /**
     * A value of -1 means there is no reading yet. The first sampleCpu only records the baseline
     * and adds no sample.
     */
    public long lastCpuMs = -1;
    public long lastWallMs;

    public CpuProfiler() {
    }

    /**
     * True when the process CPU time can be read.
     */
    public boolean isProfilingAvailable() {
        return Process.getElapsedCpuTime() > 0;
    }

    public synchronized void sampleCpu() {
        long cpuMs = Process.getElapsedCpuTime();
        long wallMs = SystemClock.elapsedRealtime();
        // A clock that has not moved would divide by zero, so that reading only becomes the new
        // baseline.
        if (lastCpuMs >= 0 && wallMs > lastWallMs) {
            // For example, 500 ms of CPU over 250 ms of wall time on 4 cores gives 100 * 500 /
            // (250 * 4) = 50.
            samples.add(100f * (cpuMs - lastCpuMs) / ((wallMs - lastWallMs) * cores));
            // The oldest sample is dropped once there are more than MAX_SAMPLES.
            if (samples.size() > MAX_SAMPLES) {
                samples.removeFirst();
            }
        }
        lastCpuMs = cpuMs;
        lastWallMs = wallMs;
    }

    /**
     * The samples taken since the previous call, oldest first, at most MAX_SAMPLES of them.
     */
    public synchronized Collection<Float> getCpuSamples() {
        Collection<Float> taken = new ArrayList<>(samples);
        samples.clear();
        return taken;
    }
}
