package app.http.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config.ConfigMap;
import app.config.FeatureRegistry;
import app.event.EventBus;
import app.event.EventBusImpl;
import app.event.EventData;
import app.reflect.ReflectionHelper;
import app.reporting.SessionConfig;
import app.service.ScheduledTaskExecutor;
import flutter.elements.ServiceLocator;
import reportserver.ReportServer;

/**
 * The app's URL connections while raw capture is on.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlHookManagerTest {
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appConnectionsAreCapturedButNotTheSdksOwn() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // The same map turns raw capture on in the registry and gives the hook its status-code
        // list of 200.
        values.put("features", Collections.singletonMap("rawCapture", 100));
        values.put("rawCapture", Collections.singletonMap("statusCodes", Arrays.asList(200)));
        final FeatureRegistry features = new FeatureRegistry();
        features.configure(new ConfigMap(values, 0));
        final EventBusImpl bus = new EventBusImpl();
        final BlockingQueue<EventData> captured = new LinkedBlockingQueue<>();
        bus.register(EventBus.Topic.PayLoad, new EventBus.EventListener() {
            @Override
            public void onEvent(EventData data) {
                captured.add(data);
            }
        });
        // The config URL points at /cfg on the same server; connections to it must not be
        // instrumented.
        final SessionConfig payload = new SessionConfig(server.url() + "/report", "app-1", server.url() + "/cfg", false,
                "session-1", null, null, false, null);
        UrlHookManager hook = new UrlHookManager(ReflectionHelper.getInstance());
        hook.configure(new ConfigMap(values, 0));
        hook.attach(new ServiceLocator() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getService(int id) {
                // Service ids 4, 10, 12 and 26 return the bus, an executor, the feature registry
                // and the session config; any other id returns null.
                return (T) (id == 4 ? bus : id == 10 ? new ScheduledTaskExecutor() : id == 12 ? features : id == 26 ? payload : null);
            }
        });

        URLConnection app = new URL(server.url() + "/shop/publicKey").openConnection();
        assertTrue(app instanceof InstrumentedHttpConnection);
        // The capture is checked only after the stream is closed. poll waits up to 5 s, so a
        // missing event fails the test instead of hanging it.
        app.getInputStream().close();
        HttpEvent event = (HttpEvent) captured.poll(5, TimeUnit.SECONDS).getProperty("rawhttp");
        assertEquals(server.url() + "/shop/publicKey", event.getUrl());

        // Same host and path tail, but under the config URL, so the connection is left plain.
        assertFalse(new URL(server.url() + "/cfg/publicKey").openConnection() instanceof InstrumentedHttpConnection);
        // After the agent stops, new app connections are no longer wrapped.
        hook.onAgentStop();
        assertFalse(new URL(server.url() + "/shop/publicKey").openConnection() instanceof InstrumentedHttpConnection);
    }

    @Test
    public void requestWithoutUrlIsFilteredOut() throws Exception {
        RawCaptureFilter filter = new RawCaptureFilter();
        filter.configure(new ConfigMap(Collections.<String, Object>singletonMap("rawCapture",
                Collections.singletonMap("statusCodes", Arrays.asList(200))), 0));
        // The status 200 matches the filter, yet a request with no URL still gets no filter.
        assertNull(filter.findFilter(new MonitoredRequest() {
            public long getResponseContentLength() { return 0; }
            public long getRequestContentLength() { return 0; }
            public URL getUrl() { return null; }
            public CaptureOutputStream getCapturedBody() { return null; }
            public long getEndTime() { return 0; }
            public long getStartTime() { return 0; }
            public String getRequestMethod() { return "GET"; }
            public int getStatusCode() { return 200; }
            public Map<String, List<String>> getRequestHeaders() { return null; }
            public Map<String, List<String>> getResponseHeaders() { return null; }
        }));
    }
}
