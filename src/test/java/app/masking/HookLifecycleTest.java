package app.masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import agent.DefaultAgent;
import app.event.EventBus;
import app.event.EventBusImpl;
import app.event.EventData;
import app.event.ExceptionInterceptor;
import app.event2.EventDispatcher;
import app.event2.EventTypes;
import app.hook.HookCoordinator;
import app.hook.RootViewFinder;
import app.hook.WindowFilter;
import app.hook.WindowHooker;
import app.lifecycle.HookFactory;
import app.reflect.ReflectionHelper;
import app.service.ScheduledTaskExecutor;
import app.service.TaskScheduler;
import app.tracking.BackgroundTracker;
import device.DeviceIdentity;
import flutter.elements.ElementResolver;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The hook layer as the agent wires it: activity callbacks to the hook coordinator and the window
 * monitor, hooked windows to the event dispatcher, trims and resumes to the session state.
 */
@RunWith(RobolectricTestRunner.class)
public class HookLifecycleTest {
    /**
     * Scheduled tasks are recorded here instead of run, so a test can inspect the last one.
     */
    private final List<Runnable> scheduled = new ArrayList<>();
    private SessionState sessionState;
    private ScheduledTaskExecutor scheduler;
    private ActivityLifecycleDispatcher activityCallbacks;
    private WindowMonitor windowMonitor;

    @Before
    public void setUp() {
        // SessionState is a shared instance; resetting it keeps one test's root view and
        // background flag out of the next.
        SessionState.reset();
        sessionState = SessionState.getInstance();
        scheduler = new ScheduledTaskExecutor() {
            @Override
            public void scheduleDelayed(Runnable task, TaskType taskType, boolean replacing, long delay) {
                scheduled.add(task);
            }
        };
        ServiceLocator locator = new ServiceLocator() {
            @Override
            public <T> T getService(int id) {
                // No services are available to the hook layer in these tests.
                return null;
            }
        };
        EventDispatcher dispatcher = new EventDispatcher(null, null, scheduler, new DeviceIdentity(), new EventBusImpl(), sessionState,
                null, new ExceptionInterceptor(null, scheduler), null, locator, null);
        HookCoordinator hookCoordinator = new HookCoordinator();
        WindowHooker hooker = new WindowHooker(new HookFactory(dispatcher), ReflectionHelper.getInstance(), new WindowFilter(null, true), Boolean.TRUE, true);
        windowMonitor = new WindowMonitor(sessionState, hooker, new RootViewFinder(), dispatcher, hookCoordinator, null, new EventBusImpl(),
                scheduler, new ElementResolver(ReflectionHelper.getInstance(), locator), new FragmentCoordinator());
        // Activity callbacks flow from the application to activityCallbacks, then to the
        // coordinator, then to the window monitor. The monitor also receives inactive notices
        // directly.
        hookCoordinator.addActivityListener(windowMonitor);
        activityCallbacks = new ActivityLifecycleDispatcher(sessionState);
        activityCallbacks.addActivityListener(hookCoordinator);
        activityCallbacks.addInactiveListener(windowMonitor);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    @After
    public void tearDown() {
        // Removing the callbacks and closing the executor keeps each test's wiring out of the
        // next.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
        scheduler.close();
    }

    @Test
    public void startedActivityWindowIsHookedAndItsTapReachesTheDispatcher() {
        // setup() runs the activity through resume, so its window is already hooked by the time
        // these asserts run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decorView = activity.getWindow().getDecorView();
        assertTrue(HookFactory.isHooked(activity.getWindow().getCallback()));
        assertSame(decorView, sessionState.getRootView());
        assertTrue(sessionState.isScreenLoaded());

        long now = SystemClock.uptimeMillis();
        // A down and an up at (40, 60), 40 ms apart, make one tap.
        decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        decorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 40, 60, 0));

        // The tap is the last task the dispatcher scheduled.
        EventDispatcher.EventTask task = (EventDispatcher.EventTask) scheduled.get(scheduled.size() - 1);
        assertEquals(EventTypes.EventType.Touch, task.type);
        assertEquals(app.event.EventType.Tap, task.event.getActionType());
        assertEquals(40, sessionState.getLastTouchPoint().x);

        // Once the agent stops, the window gets its own callback back.
        windowMonitor.onAgentStop();
        assertFalse(HookFactory.isHooked(activity.getWindow().getCallback()));
    }

    @Test
    public void backgroundAndBackNotifyTheLifecycleListeners() throws Exception {
        final List<String> calls = new ArrayList<>();
        sessionState.addLifecycleListener(new LifecycleListener() {
            @Override
            public void onBackground(Object source) {
                calls.add("background");
            }

            @Override
            public void onForeground(Object source) {
                calls.add("foreground");
            }
        });
        EventBusImpl bus = new EventBusImpl();
        final List<EventData> backgroundEvents = new ArrayList<>();
        bus.register(EventBus.Topic.Background, new EventBus.EventListener() {
            @Override
            public void onEvent(EventData data) {
                backgroundEvents.add(data);
            }
        });
        sessionState.addLifecycleListener(new BackgroundTracker(bus));
        ScheduledTaskExecutor tasks = new ScheduledTaskExecutor();
        sessionState.addLifecycleListener(tasks);
        // Repeats every 60 s and is scheduled while in the foreground.
        tasks.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
            }
        }, TaskScheduler.TaskType.Anr, 60000L, 60000L);
        OrientationDispatcher componentCallbacks = new OrientationDispatcher(sessionState);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // After these two trim levels the session counts as in the background.
        componentCallbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        componentCallbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertTrue(sessionState.isInBackground());
        // Non-critical repeating work pauses in the background ...
        assertTrue(tasks.repeatingTasks.get(TaskScheduler.TaskType.Anr).getFuture().isCancelled());
        // ... while one scheduled in the background runs on as it is.
        tasks.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
            }
        }, TaskScheduler.TaskType.ProfileMemory, 60000L, 60000L);
        Future<?> scheduledInBackground = tasks.repeatingTasks.get(TaskScheduler.TaskType.ProfileMemory).getFuture();

        // Restarting and resuming the activity brings the session back to the foreground.
        controller.pause().stop().start().resume();
        assertFalse(sessionState.isInBackground());
        assertEquals(2, calls.size());
        assertEquals("background", calls.get(0));
        assertEquals("foreground", calls.get(1));
        // Only one Background event is published for the whole round trip.
        assertEquals(1, backgroundEvents.size());
        // ... and runs again in the foreground.
        assertFalse(tasks.repeatingTasks.get(TaskScheduler.TaskType.Anr).getFuture().isCancelled());
        // The one scheduled in the background is kept, not doubled.
        assertSame(scheduledInBackground, tasks.repeatingTasks.get(TaskScheduler.TaskType.ProfileMemory).getFuture());
        // Stops the executor's repeating tasks so they do not outlive the test.
        tasks.close();
    }

    @Test
    public void aComposeStartWithoutAppInfoLeavesTheHostClassesUnset() {
        // The Compose plugin's handler may come without the app-info map of host class names.
        new DefaultAgent().applyStaticConfig(null);
        assertNull(ElementResolver.composeViewClass);
        assertNull(ElementResolver.componentActivityClass);
    }
}
