package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.clarisite.mobile.ClarisiteService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import agent.DefaultAgent;
import agent.PlatformEngineListener;
import agent.WebViewManager;
import app.settings.ExperimentSettings;
import reportserver.ReportServer;

/**
 * The "Storyboard" module called as JavaScript calls it, through the SDK, against the report
 * server stand-in; an SDK-34 device with an activity of a few views.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardReactModuleTest {
    /**
     * A UUID, because start refuses app ids that are not UUIDs.
     */
    static final String APP_ID = "0b8e5a4c-1f2d-4e6a-9c3b-7d5e1f2a3b4c";
    /**
     * What a tap event's control says of the tapped button, up to its index.
     */
    static final String TAP_ON = "\"selector\":\"decor_content_parent[0]>content[0]>LinearLayout[0]>";
    private Application app;
    private ReportServer server;
    private Activity activity;
    private ReactApplicationContext reactContext;
    private StoryboardReactModule module;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The sticky battery intent is in place before start, so a null-receiver registration
        // returns level 80 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        server = new ReportServer(0).start();
        reactContext = new ReactApplicationContext(app);
        module = new StoryboardReactModule(reactContext);
    }

    @After
    public void tearDown() {
        // The module is stopped before the server so no session outlives its server.
        module.stop();
        server.stop();
    }

    @Test
    public void startCallsStartedAndRecordsTheSession() throws Exception {
        // The first argument of the started callback is the session configuration map.
        Object[] started = start(APP_ID);
        assertTrue(((ReadableMap) started[0]).getBoolean("monitorSession"));
        String sessionId = (String) call("sessionId")[0];

        showActivity();
        tap(11);

        String tap = awaitEvent("\"label\":\"Checkout\"");
        // The tap event carries the same session id that sessionId() reports.
        assertTrue(tap, tap.contains("\"sessionId\":\"" + sessionId + "\""));
        assertTrue(tap, tap.contains("\"sdkType\":\"ReactNative\""));
    }

    @Test
    public void startIsRefusedForAnAppIdThatIsNotAUuid() throws Exception {
        Calls started = new Calls();
        module.handleSessionStartedWithConfiguration(started);
        module.start("app-1", "brand1", false, false, EMPTY, false, 0, server.url());
        // Pumping lets any started callback be delivered before the count is checked.
        pump();

        assertEquals(0, started.count());
        assertEquals("error retrieving session id", call("sessionId")[1]);
    }

    @Test
    public void stopCallsStoppedAndEndsTheSession() throws Exception {
        start(APP_ID);
        Calls stopped = new Calls();
        module.handleSessionStopped(stopped);

        // stop answers through the stopped callback, and afterwards there is no session id and no
        // ready tokens.
        module.stop();

        assertEquals("sessionStopped", stopped.await()[0]);
        assertEquals("error retrieving session id", call("sessionId")[1]);
        assertEquals(false, call("isIntegrationTokensReady", "crashlytics")[0]);
    }

    @Test
    public void pauseDropsEventsUntilResume() throws Exception {
        start(APP_ID);
        showActivity();
        tap(11);

        // "afterResume" is awaited first, so the absence of "whilePaused" is checked only after a
        // later event has arrived.
        module.pauseSession();
        module.reportEvent("whilePaused", null);
        module.resumeSession();
        module.reportEvent("afterResume", null);

        awaitEvent("\"name\":\"afterResume\"");
        assertNull(find("\"name\":\"whilePaused\""));
    }

    @Test
    public void optOutExcludesTheNextStartUntilOptIn() throws Exception {
        start(APP_ID);
        // Opting out ends the running session at once.
        module.optOut();
        assertEquals("error retrieving session id", call("sessionId")[1]);

        Calls excluded = new Calls();
        module.handleSessionExcludedWithReasonAndConfiguration(excluded);
        // While opted out, start answers through the excluded callback with a config where
        // monitorSession is false.
        module.start(APP_ID, "brand1", false, false, EMPTY, false, 0, server.url());
        Object[] reason = excluded.await();
        assertEquals("User has opted out from Session monitoring", reason[0]);
        assertFalse(((ReadableMap) reason[1]).getBoolean("monitorSession"));

        // After opting in, a start gives a session again.
        module.optIn();
        start(APP_ID);
        assertNotNull(call("sessionId")[0]);
    }

    @Test
    public void sessionIdAndSessionLink() throws Exception {
        // No link can be made before a session exists.
        assertEquals("error creating session link", call("generateSessionLink")[1]);
        start(APP_ID);

        String sessionId = (String) call("sessionId")[0];
        String link = (String) call("generateSessionLink")[0];

        // A 36-character id of hex digits and dashes, the form of a UUID.
        assertTrue(sessionId.matches("[0-9a-f-]{36}"));
        assertTrue(link, link.matches("https://replay\\.storyboard\\.test/integration_id:[0-9a-f-]{36}/replay\\?timeframe=month_1"));
    }

    @Test
    public void integrationTokensAndTheirReadiness() throws Exception {
        // The integration type is accepted with either capitalisation.
        assertEquals(false, call("isIntegrationTokensReady", "Crashlytics")[0]);
        start(APP_ID);

        assertEquals(true, call("isIntegrationTokensReady", "Crashlytics")[0]);
        ReadableMap tokens = (ReadableMap) call("integrationTokens", "crashlytics")[0];
        String link = (String) call("generateSessionLink")[0];

        assertEquals(call("sessionId")[0], tokens.getString("sessionId"));
        // The link embeds the same integration id that the tokens give.
        assertTrue(link, link.contains("/integration_id:" + tokens.getString("integrationId") + "/"));
        // An unknown integration type fails with this message.
        assertEquals("integrationTokens must have a valid integration type parameter", call("integrationTokens", "segment")[1]);
    }

    @Test
    public void screensAndDelayedScreens() throws Exception {
        start(APP_ID);
        showActivity();
        tap(11);

        module.startScreen("Home");
        awaitEvent("\"action\":\"View Loaded\",\"control\":{\"parent\":\"Home\"");
        // A negative delay never starts the screen; "Never" is checked only after "Cart", 300 ms
        // later, has arrived.
        module.startScreenWithDelay("Never", -1);
        module.startScreenWithDelay("Cart", 300);

        awaitEvent("\"action\":\"View Loaded\",\"control\":{\"parent\":\"Cart\"");
        assertNull(find("\"Never\""));
    }

    @Test
    public void screenLoadTimingIsSentOnUnload() throws Exception {
        start(APP_ID);
        showActivity();
        tap(11);

        module.notifyScreenLoadBegin("Cart");
        // The 20 ms gap between begin and loaded gives the unload event a load time to report.
        Thread.sleep(20);
        module.notifyScreenLoaded("Cart");
        module.notifyScreenUnload("Cart");

        String unload = awaitEvent("\"action\":\"PageUnload\"");
        assertTrue(unload, unload.contains("\"renderTime\":"));
    }

    @Test
    public void customEventReachesTheServer() throws Exception {
        start(APP_ID);
        showActivity();
        tap(11);

        WritableNativeMap properties = new WritableNativeMap();
        properties.putString("item", "book");
        module.reportEvent("added", properties);

        String custom = awaitEvent("\"name\":\"added\"");
        // The properties arrive unchanged as the event's payload.
        assertTrue(custom, custom.contains("\"payload\":{\"item\":\"book\"}"));
    }

    @Test
    public void viewSetSensitiveArrivesMasked() throws Exception {
        start(APP_ID);
        showActivity();
        WritableNativeMap options = new WritableNativeMap();
        options.putString("touchMode", "CENTER");

        module.setViewAsSensitive(12, options);
        tap(12);

        String tap = awaitEvent(TAP_ON + "Button[1]\",\"position\"");
        // The input shows as five asterisks, and the card digits appear nowhere in the event.
        assertTrue(tap, tap.contains("\"input\":\"*****\""));
        assertFalse(tap, tap.contains("4111"));
    }

    @Test
    public void disableViewHidingAndSetViewTag() throws Exception {
        start(APP_ID);
        showActivity();

        // Button 11 is masked through its "MASK" tag; disableViewHiding on 12 overrides
        // setViewAsSensitive.
        module.setViewTag(11, "MASK");
        module.setViewAsSensitive(12, null);
        module.disableViewHiding(12);
        tap(11);
        // The first tap's event is awaited before the second tap, so each event belongs to its
        // tap.
        String masked = awaitEvent(TAP_ON + "Button[0]\",\"position\"");
        tap(12);

        assertTrue(masked, masked.contains("\"input\":\"*****\""));
        String shown = awaitEvent(TAP_ON + "Button[1]\",\"position\"");
        assertTrue(shown, shown.contains("\"input\":\"Card 4111\""));
    }

    @Test
    public void trackViewSendsThePageTouchesAndItsDom() throws Exception {
        start(APP_ID);
        showActivity();
        WebView webView = (WebView) activity.findViewById(14);
        // trackView is given the FrameLayout (13) that holds the WebView (14).
        module.trackView(13);
        tap(14);
        WebViewManager.PageBridge bridge = (WebViewManager.PageBridge) Shadows.shadowOf(webView).getJavascriptInterface("StoryboardWebBridge");
        bridge.postMessage("{\"kind\":\"touch\",\"type\":\"Tap\",\"timestamp\":" + System.currentTimeMillis() + ",\"complete\":true,"
                + "\"label\":\"Pay with card\",\"category\":\"Button\",\"text\":\"Pay with card\",\"visualName\":\"Pay with card\",\"width\":120,\"height\":40}");
        // a round of uploads falls here, while the native tap is still on its way
        Thread round = new Thread(DefaultAgent.getInstance().dispatchTask.flush);
        round.start();
        round.join(100);

        String tap = awaitEvent("\"label\":\"Pay with card\"");
        // paired with the native tap on the WebView, whose position it takes
        assertTrue(tap, tap.contains("\"coordinate\":{\"x\":5,\"y\":157}"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // on its own, with no other event being processed
        bridge.postMessage("{\"kind\":\"dom\",\"dom\":{\"tag\":\"body\"}}");
        awaitEvent("\"eventType\":\"domEvent\",\"payload\":{\"tag\":\"body\"}");
    }

    @Test
    public void autoTrackWebviewBridgesAWebViewBesideTheFlutterSurface() throws Exception {
        // as the Flutter plugin does, the engine's surface is handed in
        final SurfaceView surface = new SurfaceView(app);
        // The agent is a process-wide instance, so the finally block restores null settings for
        // the tests that follow.
        DefaultAgent.getInstance().setExperimentSettings(new ExperimentSettings() {
            public void setExternalPlatformEngine(PlatformEngineListener listener) { }
            public View getPlatformView() { return surface; }
        });
        try {
            Calls started = new Calls();
            module.handleSessionStartedWithConfiguration(started);
            // Differs from start() only in the third argument, which is true here.
            module.start(APP_ID, "brand1", true, false, EMPTY, false, 0, server.url());
            started.await();
            showActivity();
            WebView webView = (WebView) activity.findViewById(14);

            tap(11);

            // The bridge is added some time later, so this polls for up to 100 × 50 ms, pumping
            // each round.
            for (int i = 0; i < 100 && Shadows.shadowOf(webView).getJavascriptInterface("StoryboardWebBridge") == null; i++) {
                pump();
                Thread.sleep(50);
            }
            assertNotNull("no bridge on the WebView", Shadows.shadowOf(webView).getJavascriptInterface("StoryboardWebBridge"));
        } finally {
            DefaultAgent.getInstance().setExperimentSettings(null);
        }
    }

    @Test
    public void eachLifecycleCallbackReachesJavaScriptOnce() throws Exception {
        // The index of each entry is used below: 0 Initialized, 1 Started, 2 Warning, 4 Failed.
        String[] events = {"Initialized", "StartedWithConfiguration", "WarningReceived", "Stopped", "FailedWithError"};
        Calls[] calls = new Calls[events.length];
        for (int i = 0; i < events.length; i++) {
            calls[i] = new Calls();
            StoryboardReactModule.class.getMethod("handleSession" + events[i], Callback.class).invoke(module, calls[i]);
        }
        Calls updated = new Calls();
        module.handleConfigurationUpdated(updated);
        // The server announces config version "2", so a configuration update is reported during
        // the session.
        server.setConfigVersion("2");

        // The second start happens during a running session; await returns at once because of the
        // first call, and the final count shows no second started call.
        for (int i = 0; i < 2; i++) {
            module.start(APP_ID, "brand1", false, false, EMPTY, false, 0, server.url());
            calls[1].await();
        }
        showActivity();
        tap(11);
        assertTrue(((ReadableMap) updated.await()[0]).getBoolean("monitorSession"));
        module.stop();
        server.stop();
        // With the server down, this start must end in the failed callback.
        module.start(APP_ID, "brand1", false, false, EMPTY, false, 0, server.url());

        assertEquals("java.net.ConnectException: Network is unreachable", calls[4].await()[0]);
        assertEquals("sessionInitialized", calls[0].calls.get(0)[0]);
        assertEquals("Integration appsflyer is enabled without a replay domain", calls[2].calls.get(0)[0]);
        // Each lifecycle callback must have fired exactly once across all the starts and stops.
        for (Calls c : calls) {
            assertEquals(1, c.count());
        }
        assertEquals(1, updated.count());
    }

    /**
     * Starts as the app's JavaScript does and waits for the started callback.
     */
    private Object[] start(String appId) throws Exception {
        Calls started = new Calls();
        module.handleSessionStartedWithConfiguration(started);
        module.start(appId, "brand1", false, false, EMPTY, false, 0, server.url());
        return started.await();
    }

    /**
     * Calls a module method that answers through a success and a failure callback; gives the
     * success arguments, or null and the failure's first argument.
     */
    private Object[] call(String method, Object... args) throws Exception {
        // Parameter types come from the arguments' runtime classes, so each must match the
        // method's declared type exactly for getMethod to find it.
        Class<?>[] types = new Class<?>[args.length + 2];
        Object[] values = new Object[args.length + 2];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
            values[i] = args[i];
        }
        types[args.length] = types[args.length + 1] = Callback.class;
        Calls ok = new Calls(), failed = new Calls();
        values[args.length] = ok;
        values[args.length + 1] = failed;
        StoryboardReactModule.class.getMethod(method, types).invoke(module, values);
        // Does not wait: if neither callback has been called by the time invoke returns, the
        // failed.calls.get(0) lookup throws.
        return ok.count() > 0 ? ok.calls.get(0) : new Object[]{null, failed.calls.get(0)[0]};
    }

    private void showActivity() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button(11, "Checkout"));
        layout.addView(button(12, "Card 4111"));
        FrameLayout web = new FrameLayout(activity);
        web.setId(13);
        // Robolectric's WebView keeps no frame; this one takes the frame it is laid out in, as on a device.
        WebView webView = new WebView(activity) {
            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                ReflectionHelpers.setField(this, "mLeft", left);
                ReflectionHelpers.setField(this, "mTop", top);
                ReflectionHelpers.setField(this, "mRight", right);
                ReflectionHelpers.setField(this, "mBottom", bottom);
                return true;
            }
        };
        webView.setId(14);
        web.addView(webView, new FrameLayout.LayoutParams(300, 100));
        layout.addView(web);
        activity.setContentView(layout);
        // Idling runs the layout, so the views have window locations before any tap.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // React Native's host, as the activity resumes.
        reactContext.onHostResume(activity);
        // Registered after the content is set, so its hierarchy is this activity's decor view.
        reactContext.registerNativeModule(new UIManagerModule(new NativeViewHierarchyManager(activity.getWindow().getDecorView())));
    }

    private Button button(int id, String text) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(text);
        return button;
    }

    private void tap(int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Down and up at the same point, 40 ms apart, 5 px inside the view's top-left corner.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and, as Android would, the reporting service for each request started.
     */
    private void pump() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric only records started services; each one is run here, in order, until none
        // are left, including any that earlier runs started.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(ClarisiteService.class, intent).handleIntent();
        }
    }

    private String find(String part) {
        for (ReportServer.Event event : server.events()) {
            if (event.json.contains(part)) {
                return event.json;
            }
        }
        return null;
    }

    private String awaitEvent(String part) throws InterruptedException {
        // Waits up to 200 × 100 ms = 20 s, pumping each round.
        for (int i = 0; i < 200 && find(part) == null; i++) {
            pump();
            Thread.sleep(100);
        }
        assertNotNull("no event with " + part + " in " + server.events(), find(part));
        return find(part);
    }

    class Calls implements Callback {
        final List<Object[]> calls = new ArrayList<>();

        @Override
        public synchronized void invoke(Object... args) {
            calls.add(args);
        }

        synchronized int count() {
            return calls.size();
        }

        /**
         * The first call's arguments; fails when none came within 20 s (an upload waits for the
         * next of the flush rounds, 5 s apart).
         */
        Object[] await() throws InterruptedException {
            for (int i = 0; i < 400 && count() == 0; i++) {
                pump();
                Thread.sleep(50);
            }
            assertTrue("the callback was not called", count() > 0);
            return calls.get(0);
        }
    }

    /**
     * Empty arguments: size 0, and every getter returns a default.
     */
    static final ReadableArray EMPTY = new ReadableArray() {
        public int size() { return 0; }
        public ReadableType getType(int index) { return null; }
        public boolean getBoolean(int index) { return false; }
        public double getDouble(int index) { return 0; }
        public String getString(int index) { return null; }
        public ReadableArray getArray(int index) { return null; }
        public ReadableMap getMap(int index) { return null; }
    };
}
