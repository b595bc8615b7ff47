package app.tracking;

/**
 * Pair of timers per screen: the render timer times loading, the dwell timer times the visible
 * period.
 */
public class ScreenTimers {
    public StopWatch renderTimer = new StopWatch();
    public StopWatch dwellTimer = new StopWatch();

    public StopWatch getDwellTimer() {
        return dwellTimer;
    }

    public StopWatch getRenderTimer() {
        return renderTimer;
    }
}
