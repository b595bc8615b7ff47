package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void formatMismatchNeverThrows() {
        Logger log = LoggerFactory.getLogger(LoggerTest.class);
        // too few arguments, as EventStoreFactory's delete error paths pass
        log.log('e', "exception %s while deleting session %s from database", "s1");
        log.logThrowable('e', "exception %s while deleting event %s", new IllegalStateException("x"), "e1");
        // too many arguments, and no format at all
        log.log('w', "done", "extra", 3);
        log.log('w', null);

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals(4, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        assertEquals("exception %s while deleting session %s from database [s1]", items.get(0).msg);
        assertTrue(items.get(1).msg.contains("IllegalStateException"));
        assertEquals("done", items.get(2).msg);
        assertEquals("null", items.get(3).msg);
    }
}
