package app.perf;

import app.profiling.ConfigSource;

/**
 * Makes the CPU profilers.
 */
public class ClockSource {

    public ClockSource() {
    }

    public ConfigSource newClock() {
        return new ConfigSource();
    }
}
