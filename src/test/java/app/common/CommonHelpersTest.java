package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import app.event.EventKind;
import app.event2.RecentEventBuffer;

public class CommonHelpersTest {

    @Test
    public void recentBufferKeepsTheLastTenPayloads() {
        RecentEventBuffer buffer = new RecentEventBuffer();
        for (long t = 1; t <= 12; t++) {
            // Twelve payloads at times 1 to 12 go into a ten-slot buffer, leaving times 3 to 12.
            buffer.recordPayload(EventKind.rawCapture, Collections.<String, Object>singletonMap("t", t), t);
        }
        // the two oldest were overwritten
        assertNull(buffer.findNearestPayload(EventKind.rawCapture, 2));
        Map<String, Object> nearest = buffer.findNearestPayload(EventKind.rawCapture, 100);
        assertEquals(12L, nearest.get("t"));
        // Time 3 finds the oldest survivor, and time 100 above found the newest, 12.
        assertEquals(3L, buffer.findNearestPayload(EventKind.rawCapture, 3).get("t"));
    }
}
