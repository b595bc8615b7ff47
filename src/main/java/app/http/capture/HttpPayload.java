/*
 * Holds one side of an HTTP exchange: headers, body bytes, a timestamp, a status code and a flag
 * marking the body as truncated. The header map and body array are stored and returned exactly as
 * passed in, so every holder shares the same objects.
 */
package app.http.capture;

import java.util.List;
import java.util.Map;

/**
 * Represents an HTTP request or response: http headers and payload
 */
public class HttpPayload {

    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final int statusCode;
    public final long timestamp;
    public final boolean truncated;

    public HttpPayload(Map<String, List<String>> headers, byte[] body, long timestamp, boolean truncated, int statusCode) {
        this.headers = headers;
        this.body = body;
        this.timestamp = timestamp;
        this.truncated = truncated;
        this.statusCode = statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
