package app.tracking;

/**
 * Pair of timers per screen: the primary one times loading, the secondary one times the visible
 * period.
 */
public class ScreenTimers {
    public StopWatch primaryTimer = new StopWatch();
    public StopWatch secondaryTimer = new StopWatch();

    public StopWatch getSecondaryTimer() {
        return secondaryTimer;
    }

    public StopWatch getPrimaryTimer() {
        return primaryTimer;
    }
}
