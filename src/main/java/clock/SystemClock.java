package clock;

/**
 * System clock that simply returns system time.
 */
public class SystemClock implements Clock {
    private static final SystemClock INSTANCE = new SystemClock();

    private SystemClock() {
    }

    public static SystemClock getInstance() {
        return INSTANCE;
    }


    @Override
    public long now() {
        // Wall-clock milliseconds since the epoch. It can jump when the system time is changed.
        return System.currentTimeMillis();
    }
}
