package e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.events.EventDatabase;
import app.events.EventStoreFactory;
import app.masking.CrashHandler;
import reportserver.ReportServer;

/**
 * Jobs a running session does by itself: crash reports, HTTP capture, remote configuration and
 * sending what was kept while the server was down.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends RunningSession {
    /**
     * For each crash the app's own handler got: whether the server already had the crash report.
     */
    private final List<Boolean> reportedBeforeApp = new ArrayList<>();
    /**
     * Kept so stopSession can restore it; otherwise the recording handler would stay the JVM
     * default for later tests.
     */
    private Thread.UncaughtExceptionHandler original;

    @Before
    @Override
    public void startSession() throws Exception {
        // Installed before the session starts, so the crash handler the session installs later
        // replaces this one as the default.
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                // Records whether the server already holds a crash report when this handler runs;
                // "[true]" means the report was sent first.
                reportedBeforeApp.add(find("\"eventType\":\"crashReport\"") != null);
            }
        });
        super.startSession();
    }

    @After
    @Override
    public void stopSession() {
        super.stopSession();
        // Restored only after the session has stopped.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsReportedBeforeThePreviousHandler() throws InterruptedException {
        // the started callback comes before the applied configuration installs the crash handler
        for (int i = 0; i < 200 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler); i++) {
            // Waits up to 200 × 50 ms, about 10 s.
            pump();
            Thread.sleep(50);
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue("no crash handler installed, the default is " + handler, handler instanceof CrashHandler);
        // Calls the handler directly rather than throwing, so the test thread keeps running.
        handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("checkout failed"));
        assertEquals("[true]", reportedBeforeApp.toString());
        assertTrue(find("checkout failed").contains("\"fatal\":true"));
    }

    @Test
    public void httpRequestIsCapturedWithItsMaskedField() throws Exception {
        // Port 0 lets the system pick a free port; it is read back through getAddress().
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The request body is read fully before the answer is sent.
                ReportServer.readAll(exchange.getRequestBody());
                byte[] answer = "{\"welcome\":\"ann\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        api.start();
        try {
            // the session counts as active from the user's first touch
            tap(show("Log in"));
            URL url = new URL("http://127.0.0.1:" + api.getAddress().getPort() + "/login");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write("{\"user\":\"ann\",\"password\":\"s3cret\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
            // The response body is read so the capture can include "welcome".
            ReportServer.readAll(connection.getInputStream());
            String event = awaitEvent("\"eventType\":\"rawCapture\"");
            // The capture is JSON inside the event's JSON, so "/" arrives as "\/" and quotes as
            // \"; the password must not appear at all.
            assertTrue(event, event.contains(api.getAddress().getPort() + "\\/login") && event.contains("welcome")
                    && event.contains("\\\"user\\\":\\\"ann\\\"") && !event.contains("s3cret"));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void newConfigVersionIsFetchedAndMonitorSessionFalseStopsTheSession() throws Exception {
        Button pay = show("Pay");
        assertEquals(0, count("configurationUpdated"));
        server.setConfigVersion("2");
        tap(pay);
        awaitCallback("configurationUpdated");
        // Set before the version bump, so the configuration fetched for "3" carries it.
        server.setMonitorSession(false);
        server.setConfigVersion("3");
        tap(pay);
        awaitCallback("stopped");
    }

    @Test
    public void eventsRecordedWhileTheServerIsDownAreSentOnceItAnswers() throws Exception {
        // Stopped before the tap, so the first event cannot be delivered and has to be kept.
        server.stop();
        Button order = show("Offline order");
        tap(order);
        EventDatabase stored = new EventStoreFactory(app).createStore();
        // Waits up to 200 × 100 ms, about 20 s, for the event to be stored.
        for (int i = 0; i < 200 && stored.isEmpty(); i++) {
            pump();
            Thread.sleep(100);
        }
        assertTrue("nothing was kept", !stored.isEmpty());
        server.start();
        // New text gives an event that can be told apart from the kept one.
        order.setText("Back online");
        tap(order);
        awaitEvent("Back online");
        awaitEvent("Offline order");
    }

    private Button show(String label) {
        Button button = new Button(app);
        button.setText(label);
        show(Activity.class, button);
        return button;
    }
}
