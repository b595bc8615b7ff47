package app.perf;

import app.profiling.CpuProfiler;

/**
 * Makes the CPU profilers.
 */
public class CpuProfilerFactory {

    public CpuProfilerFactory() {
    }

    public CpuProfiler newProfiler() {
        // Each call returns a new profiler with its own sample history and baseline.
        return new CpuProfiler();
    }
}
