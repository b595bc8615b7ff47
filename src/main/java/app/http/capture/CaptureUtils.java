/*
 * Static helpers for the capture code. Two maintain a multi-valued header map, one appending a
 * value and one replacing all values. The other two copy bytes into a ByteArrayOutputStream only
 * until it holds a byte limit, and return whether any input was left out.
 */
package app.http.capture;

import app.logging.Logger;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CaptureUtils {

    public static void appendHeader(Map<String, List<String>> headers, final String field, final String value) {
        // A field seen for the first time gets a new list, which is put into the map below. An
        // existing list is added to in place, so "Accept" holding ["a"] becomes ["a","b"].
        List<String> existing = headers.get(field);
        if (existing == null) {
            existing = new ArrayList<String>();
        }

        existing.add(value);
        headers.put(field, existing);
    }

    /**
     * Returns true only when the byte is dropped because the buffer already holds limit bytes:
     * with limit 3 and size 3 the byte is skipped. It returns false when the byte is written, and
     * also when writing fails, after logging the error.
     */
    public static boolean writeByteWithinLimit(final int b, final int limit, final ByteArrayOutputStream capturedContent, final Logger logger) {
        try {
            final int captureSize = capturedContent.size();
            if (captureSize < limit) {
                capturedContent.write(b);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.log('e', "Failed writing to stream", e);
        }

        return false;
    }

    public static boolean writeBytesWithinLimit(final byte[] b, final int off, final int len, final int limit, final ByteArrayOutputStream capturedContent, final Logger logger) {
        try {
            final int captureSize = capturedContent.size();
            // Only the room left under the limit is written. With limit 10, size 7 and len 5,
            // three bytes are copied and true is returned. If size already exceeds the limit,
            // allowedBytes is negative and nothing is written.
            final int allowedBytes = Math.min(len, limit - captureSize);
            if (allowedBytes > 0) {
                capturedContent.write(b, off, allowedBytes);
            }

            return len > allowedBytes;
        } catch (Exception e) {
            logger.log('e', "Failed writing to stream", e);
        }

        return false;
    }

    /**
     * Any earlier values for the field are discarded and replaced by a one-element list.
     */
    public static void setHeader(Map<String, List<String>> headers, final String field, final String value) {
        final List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(field, values);
    }
}
