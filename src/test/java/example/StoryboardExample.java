package example;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.clarisite.mobile.ClarisiteService;
import com.evdevel.StoryboardReactModule;
import com.evdevel.StoryboardReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import reportserver.ReportServer;

/**
 * A React Native app that records its session, in one run: it starts the report server stand-in,
 * loads the Storyboard package as React Native does, shows a screen and calls the module as the
 * app's JavaScript would, then prints what the server received.
 * Run: mvn -q test -Dtest=StoryboardExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardExample {
    /**
     * The views' tags, as React Native gives them to JavaScript.
     */
    private static final int ADD = android.R.id.button1, CARD = android.R.id.edit, CHECKOUT = android.R.id.button2;
    private Application app;
    private Activity activity;

    @Test
    public void run() throws Exception {
        // The device: Android 14, 80% battery, and an app allowed to use the network.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Sent as sticky, so a receiver registered later still gets it; level 80 of scale 100 is
        // 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Port 0 picks a free port; url() reports the one chosen.
        ReportServer server = new ReportServer(0).start();
        System.out.println("report server stand-in at " + server.url());

        // The app's screen: two buttons and a card number field.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(button(ADD, "Add to cart"));
        EditText card = new EditText(activity);
        card.setId(CARD);
        card.setText("4111 1111 1111 1111");
        screen.addView(card);
        screen.addView(button(CHECKOUT, "Checkout"));
        activity.setContentView(screen);
        // Runs the posted layout work, so views have positions before the first tap.
        idle();

        // React Native's host: its UI manager, the activity it resumed, and the app's packages, whose
        // native modules it finds by their names.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.registerNativeModule(new UIManagerModule(new NativeViewHierarchyManager(activity.getWindow().getDecorView())));
        reactContext.onHostResume(activity);
        // Stays null if no module is named "Storyboard", and the first call on it below then
        // throws NullPointerException.
        StoryboardReactModule storyboard = null;
        for (NativeModule module : new StoryboardReactPackage().createNativeModules(reactContext)) {
            if ("Storyboard".equals(module.getName())) {
                storyboard = (StoryboardReactModule) module;
            }
        }

        // The app's JavaScript.
        final boolean[] started = new boolean[1];
        storyboard.handleSessionStartedWithConfiguration(new Callback() {
            @Override
            public void invoke(Object... args) {
                started[0] = true;
                System.out.println("JS: session started");
            }
        });
        storyboard.handleSessionStopped(new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println("JS: session stopped");
            }
        });
        storyboard.start("0b8e5a4c-1f2d-4e6a-9c3b-7d5e1f2a3b4c", "brand1", false, false, NO_SDKS, false, 0, server.url());
        // Waits up to 100 rounds of at least 50 ms each for the started callback.
        for (int i = 0; i < 100 && !started[0]; i++) {
            run(50);
        }
        storyboard.startScreen("Cart");
        // Marked before the taps on the card field.
        storyboard.setViewAsSensitive(CARD, null);
        tap(ADD);
        tap(CARD);
        WritableNativeMap properties = new WritableNativeMap();
        properties.putString("item", "book");
        properties.putDouble("price", 12.5);
        storyboard.reportEvent("addedToCart", properties);
        tap(CHECKOUT);
        run(6000);
        storyboard.stop();
        run(1000);

        System.out.println();
        System.out.println("The report server received " + server.events().size() + " events:");
        for (ReportServer.Event event : server.events()) {
            System.out.println("  " + event.kind + " on screen " + event.screen + ": " + payload(event.json));
        }
        server.stop();
    }

    private Button button(int id, String text) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(text);
        return button;
    }

    /**
     * A finger down and up on the middle of the view.
     */
    private void tap(int id) throws InterruptedException {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Float division keeps half pixels: a 201 px wide view at x 0 gives 100.5.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Both events share the same down time; the up comes 40 ms after it.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    /**
     * Lets the app run for a while: its main looper, and the reporting service for each request
     * the SDK starts it with.
     */
    private void run(long millis) throws InterruptedException {
        // Timed by the wall clock; each pass idles the looper, handles every started service
        // intent, then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            Intent intent;
            while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
                // Each intent is handled on this thread before the next is taken.
                Robolectric.buildIntentService(ClarisiteService.class, intent).handleIntent();
            }
            Thread.sleep(50);
        }
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The event's "payload" object, as sent.
     */
    private static String payload(String json) {
        // "\"payload\":" is 10 characters long, hence start + 10.
        int start = json.indexOf("\"payload\":");
        if (start < 0) {
            return json;
        }
        int depth = 0;
        // The value must begin with '{' right after the colon; otherwise depth is 0 at its first
        // character and only that character is returned. Braces inside strings are counted too.
        for (int i = start + 10; i < json.length(); i++) {
            char c = json.charAt(i);
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (depth == 0) {
                return json.substring(start + 10, i + 1);
            }
        }
        // No matching brace: everything from the key to the end.
        return json.substring(start);
    }

    /**
     * size() is 0, so none of the getters is reached.
     */
    private static final ReadableArray NO_SDKS = new ReadableArray() {
        public int size() { return 0; }
        public ReadableType getType(int index) { return null; }
        public boolean getBoolean(int index) { return false; }
        public double getDouble(int index) { return 0; }
        public String getString(int index) { return null; }
        public ReadableArray getArray(int index) { return null; }
        public ReadableMap getMap(int index) { return null; }
    };
}
