/*
 * Read-only view of one HTTP exchange that the reporter turns into an event: URL, method, status,
 * headers, captured request body, and times whose difference gives the duration.
 */
package app.http.capture;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface MonitoredRequest {

    long getResponseContentLength();

    long getRequestContentLength();

    URL getUrl();

    CaptureOutputStream getCapturedBody();

    long getEndTime();

    long getStartTime();

    String getRequestMethod();

    int getStatusCode() throws IOException;

    Map<String, List<String>> getRequestHeaders();

    Map<String, List<String>> getResponseHeaders();
}
