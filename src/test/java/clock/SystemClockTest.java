package clock;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemClockTest {

    @Test
    public void givesWallClockMillisFromOneInstance() {
        // getInstance returns one shared instance.
        assertSame(SystemClock.getInstance(), SystemClock.getInstance());
        long before = System.currentTimeMillis();
        long now = SystemClock.getInstance().now();
        // now() must fall between two System.currentTimeMillis() reads taken around it.
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }
}
