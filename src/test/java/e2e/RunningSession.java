package e2e;

import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.clarisite.mobile.ClarisiteService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import agent.HookEventListener;
import agent.SessionConfiguration;
import agent.StoryboardSdk;
import reportserver.ReportServer;

/**
 * A native app's running session on an SDK-34 device, started through the SDK against the report
 * server stand-in on 127.0.0.1. Subclasses (Robolectric tests) show their screens and read what
 * the server received.
 */
public abstract class RunningSession {
    public static final String APP_ID = "0b8e5a4c-1f2d-4e6a-9c3b-7d5e1f2a3b4c";
    protected Application app;
    protected ReportServer server;
    /**
     * Added to from SDK callbacks; record and count lock on this instance.
     */
    protected final List<String> callbacks = new ArrayList<>();

    @Before
    public void startSession() throws Exception {
        // Makes the SDK take its code paths for API 34.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        app = RuntimeEnvironment.getApplication();
        // The SDK sends reports, so it needs the internet permission.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Level 80 of scale 100 gives a battery of 80%; the sticky intent is what a receiver for
        // this action gets back.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A first activity is slow to build under Robolectric; built once here, before the session,
        // the session's activities are built in time for the agent's delayed activity task.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // Port 0 takes any free port; url() gives the address the SDK uses.
        server = new ReportServer(0).start();
        // Set before start, so no callback from the start is missed.
        StoryboardSdk.setListener(new HookEventListener() {
            public void onConfigurationUpdated(Map<String, Object> configuration) { record("configurationUpdated"); }
            public void onSessionWarning(String warning) { record("warning"); }
            public void onSessionInitialized() { record("initialized"); }
            public void onSessionStarted(Map<String, Object> configuration) { record("started"); }
            public void onSessionExcluded(String reason, Map<String, Object> configuration) { record("excluded"); }
            public void onSessionFailed(Throwable error) { record("failed"); }
            public void onSessionStopped() { record("stopped"); }
        });
        StoryboardSdk.start(SessionConfiguration.Builder.create().setAppId(APP_ID).setBrandId("brand1")
                .setContext(app).setBaseUrl(server.url()).build());
        // Setup fails unless the session has started.
        awaitCallback("started");
    }

    @After
    public void stopSession() {
        // The SDK stops first, while the server still answers.
        StoryboardSdk.stop();
        server.stop();
    }

    synchronized void record(String callback) {
        callbacks.add(callback);
    }

    protected synchronized int count(String callback) {
        int n = 0;
        for (String c : callbacks) {
            if (c.equals(callback)) {
                n++;
            }
        }
        return n;
    }

    protected void awaitCallback(String callback) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s.
        for (int i = 0; i < 200 && count(callback) == 0; i++) {
            pump();
            Thread.sleep(50);
        }
        // Passes null in place of false, so a failure lists the callbacks received.
        assertNotNull("no " + callback + " callback in " + callbacks, count(callback) > 0 ? callback : null);
    }

    /**
     * Shows an activity of the given class with the given views as its content.
     */
    protected <T extends Activity> T show(Class<T> type, View content) {
        T activity = Robolectric.buildActivity(type).setup().get();
        if (content != null) {
            activity.setContentView(content);
        }
        // Runs the lifecycle and layout work posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps the middle of the view, through its window as a finger would.
     */
    protected void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's middle in window coordinates, e.g. at (0, 100) with size 200×100 the tap
        // lands at (100, 150).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View decor = view.getRootView();
        // Sent to the root view in window coordinates, so touch dispatch reaches the view as for a
        // finger.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 40 ms after the down, at the same point.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and, as Android would, the reporting service for each request started.
     */
    protected void pump() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric does not run started services by itself; handling goes on until none is
        // left, including any started meanwhile.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(ClarisiteService.class, intent).handleIntent();
        }
    }

    /**
     * The JSON of the first event the server received that contains the given text, or null.
     */
    protected String find(String part) {
        for (ReportServer.Event event : server.events()) {
            if (event.json.contains(part)) {
                return event.json;
            }
        }
        return null;
    }

    protected String awaitEvent(String part) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 s.
        for (int i = 0; i < 200 && find(part) == null; i++) {
            pump();
            Thread.sleep(100);
        }
        assertNotNull("no event with " + part + " in " + server.events(), find(part));
        // Returns the first matching event, which may be earlier than the one awaited.
        return find(part);
    }
}
