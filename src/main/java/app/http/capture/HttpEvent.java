/*
 * Holds one captured HTTP call: URL, method, port, request and response payloads, duration, start
 * time and a code for the client library that made the call. All fields are final and set once by
 * the constructor.
 */
package app.http.capture;

/**
 * Represents an HttpEvent
 */

public class HttpEvent {

    public final String url;
    public final String method;
    public final HttpPayload request;
    public final HttpPayload response;
    public final long duration;
    public final long startTime;
    public final int port;
    public final int library;

    public HttpEvent(String url, String method, int port, HttpPayload request, HttpPayload response, long duration, long startTime, int library) {
        this.url = url;
        this.method = method;
        this.port = port;
        this.request = request;
        this.response = response;
        this.duration = duration;
        this.startTime = startTime;
        // 1 is javanet, 2 is okhttp
        switch (library) {
            // Only codes 1 and 2 are accepted; any other value makes the constructor throw
            // IllegalArgumentException, so every instance carries one of those two codes.
            case 1:
            case 2:
                this.library = library;
                break;
            default:
                throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
    }

    public long getDuration() {
        return duration;
    }

    public String getMethod() {
        return method;
    }

    public HttpPayload getRequest() {
        return request;
    }

    public HttpPayload getResponse() {
        return response;
    }

    public int getLibrary() {
        return library;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Port and library are left out of this text, and the request and response appear through
     * their own toString.
     */
    @Override
    public String toString() {
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; " +
                        "startTime=%d]",
                this.url, this.method, this.request, this.response, duration, startTime
        );
    }
}
