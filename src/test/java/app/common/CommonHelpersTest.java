package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
            buffer.recordPayload(EventKind.rawCapture, Collections.<String, Object>singletonMap("t", t), t);
        }
        // the two oldest were overwritten
        assertNull(buffer.findNearestPayload(EventKind.rawCapture, 2));
        Map<String, Object> nearest = buffer.findNearestPayload(EventKind.rawCapture, 100);
        assertEquals(12L, nearest.get("t"));
        assertEquals(3L, buffer.findNearestPayload(EventKind.rawCapture, 3).get("t"));
    }

    @Test
    public void byteSearchStaysInsideTheRange() {
        byte[] body = "{\"password\":\"x\"}".getBytes();
        byte[] target = "password".getBytes();
        assertEquals(2, ByteArrays.indexOfInRange(body, target, 0, body.length));
        // the field name [2, 9) cuts the target short
        assertEquals(-1, ByteArrays.indexOfInRange(body, target, 0, 9));
        assertEquals(-1, ByteArrays.indexOfInRange(body, target, 3, body.length));
    }

    @Test
    public void headersAndUrls() {
        assertEquals(120L, HeaderParser.parseLong(" 120"));
        assertEquals(-1L, HeaderParser.parseLong("chunked"));
        assertEquals(-1L, HeaderParser.parseLong(null));

        assertTrue(UrlUtils.isValidUrl("https://report.example.com/api"));
        assertFalse(UrlUtils.isValidUrl("report.example.com"));
        assertFalse(UrlUtils.isValidUrl(null));
        assertEquals("https://h/api/cuid1", UrlUtils.joinPath("https://h/api/", "cuid1"));
        assertEquals("https://h/api/cuid1", UrlUtils.joinPath("https://h/api", "cuid1"));
        assertEquals("https://h/api", UrlUtils.joinPath("https://h/api", null));
    }
}
