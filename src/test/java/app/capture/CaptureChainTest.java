package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import agent.PlatformEngineListener;
import agent2.AppContextHolder;
import app.clock.TouchTargetHelperFactory;
import app.common.AsyncCallback;
import app.common.ViewPixelCopier;
import app.config.PixelConfigProvider;
import app.core.AgentCore;
import app.event.EventKind;
import app.event.EventType;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.hook.ViewElement;
import app.masking.MaskingManager;
import app.payload.UiControl;
import app.reporting.ReportService;
import app.reporting.ServiceConfig;
import app.selector.SensitiveViewScanner;
import app.service.CancelableLatchFactory;
import app.service.MainLooperChecker;
import app.service.UiExecutor;
import app.service.UiThreadExecutor;
import app.settings.ExperimentSettings;
import app.touch.TouchRegistry;
import app.touch.TouchTarget;
import app.tracking.DevicePerformanceMonitor;
import app.tracking.ScreenNameTracker;
import app.views.ViewDetails;
import app.views.ViewUtils;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import flutter.elements.ViewKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The capture chain over views laid out in a Robolectric activity: the touched view and the masked
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureChainTest {

    /**
     * The map answers the locator by the same ids the production code asks for, so a test can add
     * or swap one service.
     */
    final Map<Integer, Object> services = new HashMap<>();
    final ServiceLocator sl = new ServiceLocator() {
        @SuppressWarnings("unchecked")
        public <T> T getService(int id) {
            return (T) services.get(id);
        }
    };
    Activity activity;
    LinearLayout root;
    TextView title;
    Button pay;
    TextView card;

    @Before
    public void layOut() {
        // Set before the activity and services are built so anything reading the holder finds the
        // application.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        title = add(new TextView(activity), "Checkout");
        pay = add(new Button(activity), "Pay");
        // This id makes info.getId() "button1" and the selector end in "button1[0]".
        pay.setId(android.R.id.button1);
        pay.setContentDescription("Pay now");
        pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        card = add(new TextView(activity), "4111 1111 1111 1111");
        // The tests rely on this tag to make the card masked, both in the description and in the
        // screenshot.
        card.setTag("MASK");
        activity.setContentView(root);
        // Runs the pending layout so every view has screen bounds before a tap is aimed at it.
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh state per test, so no window or listener from an earlier test is seen.
        SessionState.reset();
        SessionState sessionState = SessionState.getInstance();
        View decor = activity.getWindow().getDecorView();
        // The decor view is the only hooked window, so it is the top element and the root for
        // capture.
        sessionState.addViewElement(new ViewElement(decor, activity.getWindow(), ViewKind.ViewKindType.Activity, "Activity"));
        ServiceConfig serviceConfig = new ServiceConfig() {
            public ReportService.Transport<?> getTransportFactory() { return null; }
            public <T> void put(String key, T object) { }
            public <T> T get(String key) { return null; }
            public <T> T getOrDefault(String key, T defaultValue) { return defaultValue; }
            public String getProcessName() { return null; }
            public boolean isExternalProcess() { return false; }
        };
        // The same SessionState serves ids 1 and 2.
        services.put(1, sessionState);
        services.put(2, sessionState);
        services.put(3, serviceConfig);
        services.put(7, new MaskingManager(activity, AgentCore.getInstance().getSubtreeTraverser()));
        services.put(9, new UiThreadExecutor(null));
        services.put(13, device.DeviceInfo.getInfo(activity));
        services.put(16, TouchTargetHelperFactory.create());
        services.put(25, new DevicePerformanceMonitor(null, null, null));
        services.put(28, new ScreenNameTracker(null, sessionState, null, false, serviceConfig));
    }

    <T extends TextView> T add(T view, String text) {
        view.setText(text);
        // Every row is 100 px high, so title, pay and card stack at 0, 100 and 200 within root.
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        return view;
    }

    /** A touch event as EventDispatcher builds it, with the screen context SessionEventProcessor sets. */
    EventInfo touch(float x, float y, long time) {
        EventInfo event = new EventInfo("session", new TouchTarget(x, y, 1), EventType.Tap, activity.getWindow().getDecorView());
        ScreenNameTracker.ScreenNamesState screen = ((ScreenNameTracker) sl.getService(28)).getScreenNamesState();
        event.setScreenInfo(screen);
        event.setScreenRules(((MaskingManager) sl.getService(7)).resolveMask(screen));
        event.setStartTime(time);
        return event;
    }

    EventInfo tapOn(View view, long time) {
        Rect bounds = ViewUtils.getBoundsOnScreen(view);
        // Aims at the centre of the view's screen bounds, so the tap lands inside it and not on a
        // neighbour.
        return touch(bounds.centerX(), bounds.centerY(), time);
    }

    SensitiveViewScanner scanner() {
        return new SensitiveViewScanner(AgentCore.getInstance().getSubtreeTraverser(), (MaskingManager) sl.getService(7),
                new HashMap<Integer, Map<Integer, android.util.Pair<java.lang.ref.WeakReference<View>, agent.VisibilityFlags>>>(), null);
    }

    UiThreadExecutor.BaseUiAction adding(final List<String> ran, final String name) {
        return new UiThreadExecutor.BaseUiAction() {
            public void execute() {
                ran.add(name);
            }
        };
    }

    @Test
    public void actionsSentFromAWorkerBeforeTheUiThreadRunsEachRunOnce() throws Exception {
        List<String> ran = new ArrayList<>();
        UiThreadExecutor executor = new UiThreadExecutor(new UiExecutor.MainThreadChecker() {
            public boolean isOnMainThread() {
                return false;
            }
        }, null, new Handler(Looper.getMainLooper()), new CancelableLatchFactory());
        // the main looper runs nothing until idle: the wait times out, then two posts follow
        executor.executeAndWait(adding(ran, "waited"), 1);
        executor.post(adding(ran, "first post"));
        executor.post(adding(ran, "second post"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each action ran once and in send order, the timed-out one included, when the looper
        // finally ran.
        assertEquals("[waited, first post, second post]", ran.toString());
    }

    @Test
    public void tapResolvesToTheViewUnderItWithSelectorAndDescription() throws Exception {
        EventInfo event = tapOn(pay, 1000L);

        BaseProcessor head = new ClickTargetStrategy(sl, null, AgentCore.getInstance().getSubtreeTraverser(), (TouchRegistry) sl.getService(16));
        head.setNext(new ViewInfoProcessor(sl, AgentCore.getInstance().getAncestorTraverser(), AgentCore.getInstance().getSubtreeTraverser(),
                scanner(), false, false));
        head.execute(EventTypes.EventType.Touch, event);

        assertSame(pay, event.getParentView());
        ViewDetails info = event.getDeviceInfo();
        assertEquals("button1", info.getId());
        // The [0] index marks the first match for this id.
        assertTrue(info.getSelector(), info.getSelector().endsWith("button1[0]"));
        assertEquals("Pay now", info.getDesc());
        assertEquals("Pay", info.getLabel());

        JSONObject control = ((UiControl) new ViewDescriptionProcessor(new AtomicBoolean()).buildViewDescription(event))
                .toJson().getJSONObject("control");
        assertEquals("Pay", control.getString("visualName"));
        assertEquals(info.getSelector(), control.getString("selector"));
        assertEquals("Pay now", control.getString("description"));
    }

    @Test
    public void tapOnAMaskedViewSendsNeitherItsTextNorItsContentDescription() throws Exception {
        card.setContentDescription("Card 4111");
        EventInfo event = tapOn(card, 1000L);

        BaseProcessor head = new ClickTargetStrategy(sl, null, AgentCore.getInstance().getSubtreeTraverser(), (TouchRegistry) sl.getService(16));
        head.setNext(new ViewInfoProcessor(sl, AgentCore.getInstance().getAncestorTraverser(), AgentCore.getInstance().getSubtreeTraverser(),
                scanner(), false, false));
        head.execute(EventTypes.EventType.Touch, event);

        assertTrue(event.getDeviceInfo().isMasked());
        JSONObject control = ((UiControl) new ViewDescriptionProcessor(new AtomicBoolean()).buildViewDescription(event))
                .toJson().getJSONObject("control");
        // The visual name is a fixed five asterisks, not one per hidden character.
        assertEquals("*****", control.getString("visualName"));
        assertFalse(control.toString(), control.has("description"));
    }

    @Test
    public void sensitiveViewIsPaintedOverInTheScreenshot() throws Exception {
        ScreenMasker masker = new ScreenMasker((DevicePerformanceMonitor) sl.getService(25));
        FlutterSnapshotProcessor snapshots = new FlutterSnapshotProcessor(masker, new PixelConfigProvider(), sl, scanner(),
                new MainLooperChecker());
        EventInfo event = tapOn(pay, 1000L);

        assertEquals(ProcessResult.Processed, snapshots.process(event, EventTypes.EventType.Touch));

        assertNotNull(event.getVisualPayload());
        Bitmap shot = masker.maskingState.bitmap;
        Rect cardBounds = ViewUtils.getBoundsOnScreen(card);
        assertTrue(event.getClipRects().contains(cardBounds));
        // every pixel of the card number is black, so none of its digits can be read
        for (int x = cardBounds.left; x < cardBounds.right; x += 3) {
            for (int y = cardBounds.top; y < cardBounds.bottom; y += 3) {
                assertEquals(Color.BLACK, shot.getPixel(x, y));
            }
        }
        Rect titleBounds = ViewUtils.getBoundsOnScreen(title);
        // A corner of the unmasked title keeps the white background, so masking stays inside the
        // sensitive bounds.
        assertEquals(Color.WHITE, shot.getPixel(titleBounds.right - 2, titleBounds.bottom - 2));
    }

    @Test
    public void aSwipeOverAFlutterSurfaceIsMaskedOnceWithTheTreeFetchedAfterTheCopy() {
        final SurfaceView surface = new SurfaceView(activity);
        root.addView(surface, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // the masked node moves from y=0 to y=50 between the two fetches of the tree
        final String[] trees = {"{\"isMasking\":true,\"x\":0,\"y\":0,\"w\":10,\"h\":10}",
                "{\"isMasking\":true,\"x\":0,\"y\":50,\"w\":10,\"h\":10}"};
        final int[] fetches = {0}, reports = {0};
        services.put(29, new ExperimentSettings() {
            public void setExternalPlatformEngine(PlatformEngineListener listener) {
                // Each fetch returns the next tree; a third fetch would run past the array and
                // fail the test.
                listener.onExternalPlatformEngineCreated(trees[fetches[0]++], null);
            }
            public View getPlatformView() { return surface; }
        });
        services.put(31, new ViewPixelCopier() {
            public void copyViewPixels(SurfaceView view, Bitmap bitmap, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
                // The copy reports success at once, so the whole capture finishes before
                // recordFlutterTree returns.
                listener.onPixelCopyFinished(PixelCopy.SUCCESS);
            }
        });
        ScreenMasker.MaskingCanvas canvas = new ScreenMasker((DevicePerformanceMonitor) sl.getService(25))
                .prepareCanvas(320, 470, Bitmap.Config.ARGB_8888, 1, false);
        EventInfo swipe = new EventInfo("session", new TouchTarget(5, 5, 1), new TouchTarget(5, 60, 1), EventType.Swipe,
                activity.getWindow().getDecorView());

        new ViewTreeCapture(sl).recordFlutterTree(canvas, new AsyncCallback<View>() {
            public void onResult(View view, boolean success, Exception error) {
                reports[0]++;
            }
        }, swipe);

        // One report and one clip rect: the swipe was masked once, not once per tree.
        assertEquals(1, reports[0]);
        assertEquals(1, swipe.getClipRects().size());
        // A top above zero means the rect came from the second tree, at y=50.
        assertTrue(swipe.getClipRects().iterator().next().top > 0);
    }

    @Test
    public void aResizedScreenGetsABitmapOfItsNewSize() {
        ScreenMasker masker = new ScreenMasker((DevicePerformanceMonitor) sl.getService(25));
        masker.prepareCanvas(300, 400, Bitmap.Config.ARGB_8888, 1, false);
        // A smaller height must give a new bitmap; reusing the first would leave the height at
        // 400.
        masker.prepareCanvas(300, 250, Bitmap.Config.ARGB_8888, 1, false);

        assertEquals(250, masker.maskingState.bitmap.getHeight());
    }

    @Test
    public void clickmapOfAScreenWithNoNameIsTakenOnceAndAPageTouchPassesWithoutOne() {
        ClickmapProcessor clickmaps = new ClickmapProcessor(sl, AgentCore.getInstance().getSubtreeTraverser());
        // Both flags on so the processor takes clickmaps here instead of relying on config.
        clickmaps.clickmapEnabled = true;
        clickmaps.forceClickmap = true;
        ScreenNameTracker.ScreenNamesState noName = new ScreenNameTracker.ScreenNamesState(null, null, null);
        EventInfo first = tapOn(pay, 1000L), second = tapOn(pay, 2000L), pageTouch = tapOn(pay, 3000L);
        first.setScreenInfo(noName);
        second.setScreenInfo(noName);
        // a page's touch, on a screen with no clickmap yet, has no view of its own to take one from
        pageTouch.setScreenInfo(new ScreenNameTracker.ScreenNamesState("Checkout", null, null));
        pageTouch.setTargetView(null);

        assertEquals(ProcessResult.Processed, clickmaps.process(first, EventTypes.EventType.Touch));
        assertEquals(ProcessResult.Processed, clickmaps.process(second, EventTypes.EventType.Touch));
        assertEquals(ProcessResult.Processed, clickmaps.process(pageTouch, EventTypes.EventType.Web));

        // Only the first touch on the unnamed screen becomes the clickmap; the second stays a user
        // event.
        assertEquals(EventKind.clickMap, first.getEventType());
        assertEquals(EventKind.userEvent, second.getEventType());
        // Without a target view the page touch passes through as a user event rather than a
        // clickmap.
        assertEquals(EventKind.userEvent, pageTouch.getEventType());
    }
}
