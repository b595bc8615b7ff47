package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import app.event2.BatchPolicy;
import app.event2.EventDispatcher;
import app.event2.EventImpl;
import app.event2.EventInfo;
import app.event2.EventSynchronizer;
import app.event2.EventTypes;
import app.event2.FrustrationSignal;
import app.event2.MemoryEventStore;
import app.event2.SessionEvent;
import app.events.EventStoreFactory;
import app.masking.AgentTaskFactory;
import app.masking.AgentTask;
import app.payload.CustomEvent;
import app.payload.FragmentInfo;
import app.service.ScheduledTaskExecutor;
import app.touch.TouchTarget;
import app.tracking.ScreenNameTracker;
import device.DeviceIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventModelTest {

    /**
     * Collects the events handed to termination tasks, in the order they arrive.
     */
    final List<SessionEvent> terminated = new ArrayList<>();

    /**
     * Only termination tasks are built; the update and config tasks come back null.
     */
    EventQueueImpl newQueue(DeviceIdentity identity) {
        AgentTaskFactory tasks = new AgentTaskFactory() {
            public AgentTask createUpdateTask() { return null; }
            public AgentTask createConfigTask(boolean fetch) { return null; }
            public AgentTask createTerminationTask(final List<SessionEvent> events, boolean reportRequired) {
                return new AgentTask() {
                    public boolean execute() { return terminated.addAll(events); }
                };
            }
        };
        return new EventQueueImpl(RuntimeEnvironment.getApplication(), identity, null, new MemoryEventStore<SessionEvent>(), null,
                new EventSynchronizer(), null, new ScheduledTaskExecutor(), null, tasks, null, null);
    }

    EventInfo tap(DeviceIdentity identity, String screen) {
        EventInfo tap = new EventInfo(identity.getSessionId(), new TouchTarget(10, 20, 1), EventType.Tap, null);
        tap.setScreenInfo(new ScreenNameTracker.ScreenNamesState(screen, Collections.<FragmentInfo>emptyList(), "MainActivity"));
        tap.setPayload(new CustomEvent("buy", 3, null));
        // Gives the tap its start time before it is queued.
        EventDispatcher.setTimestamp(EventTypes.EventType.Touch, tap);
        return tap;
    }

    @Test
    public void queuedEventComesOutAsSessionEventWithItsModel() throws Exception {
        DeviceIdentity identity = new DeviceIdentity();
        EventQueueImpl queue = newQueue(identity);
        // A value put on the queue ends up in the model of the next queued event, as the
        // DISCARD_EVENT check further down shows.
        queue.put("DISCARD_EVENT", "an earlier event was dropped");

        queue.addEvent(tap(identity, "Checkout"));

        List<SessionEvent> batch = queue.takeBatch();
        assertEquals(1, batch.size());
        SessionEvent event = batch.get(0);
        assertEquals(identity.getSessionId(), event.getSessionId());
        assertEquals(EventKind.userEvent, event.getEventType());
        assertFalse(event.isEncrypted());
        JSONObject model = new JSONObject(event.getModelData());
        assertEquals("userEvent", model.getString("eventType"));
        assertEquals(identity.getSessionId(), model.getString("sessionId"));
        assertEquals("Checkout", model.getString("screen"));
        assertEquals("buy", model.getJSONObject("payload").getString("name"));
        assertEquals("an earlier event was dropped", model.getString("DISCARD_EVENT"));
        // takeBatch drains the queue, so a second call returns nothing.
        assertTrue(queue.takeBatch().isEmpty());
    }

    @Test
    public void crashSendsEverythingHeldWithTheCrashEvent() {
        DeviceIdentity identity = new DeviceIdentity();
        EventQueueImpl queue = newQueue(identity);
        queue.addEvent(tap(identity, "Home"));
        EventInfo crash = new EventInfo(identity.getSessionId(), EventType.UnHandledException);
        crash.markCrash(new IllegalStateException(), Thread.currentThread(), null, 5L, Boolean.TRUE);

        queue.onApplicationTerminate(crash);

        // Termination sends the held tap first and the crash last, in one call, and leaves the
        // queue empty.
        assertEquals(2, terminated.size());
        assertEquals(EventKind.userEvent, terminated.get(0).getEventType());
        assertEquals(EventKind.crashReport, terminated.get(1).getEventType());
        assertTrue(queue.takeBatch().isEmpty());
    }

    @Test
    public void eventKeepsTheStartTimeItWasBuiltWith() {
        // The start time given at construction (1000) is kept by setTimestamp.
        EventInfo activity = new EventInfo("s", android.app.Activity.class, null, 1000L);
        EventDispatcher.setTimestamp(EventTypes.EventType.Activity, activity);
        assertEquals(1000L, activity.getStartTime());

        EventInfo back = new EventInfo("s", EventType.Back);
        EventDispatcher.setTimestamp(EventTypes.EventType.Key, back);
        // An event built without a time gets the current time, which is later than 1000.
        assertTrue(back.getStartTime() > 1000L);
    }

    @Test
    public void busDeliversEachTopicToItsOwnListeners() {
        EventBusImpl bus = new EventBusImpl();
        final List<String> seen = new ArrayList<>();
        bus.register(EventBus.Topic.Background, new EventBus.EventListener() {
            public void onEvent(EventData data) { seen.add("background:" + data.getEventName()); }
        });
        bus.register(EventBus.Topic.Custom, new EventBus.EventListener() {
            public void onEvent(EventData data) { seen.add("custom:" + data.getEventName()); }
        });

        bus.dispatch(EventBus.Topic.Background, new EventData("AppBackground"));
        // Error has no listener, so this dispatch reaches nobody.
        bus.dispatch(EventBus.Topic.Error, new EventData("crash"));
        assertEquals(Arrays.asList("background:AppBackground"), seen);

        // Once the queue is depleted, later dispatches reach no listener, not even a registered
        // one.
        bus.onQueueDepleted();
        bus.dispatch(EventBus.Topic.Custom, new EventData("late"));
        assertEquals(1, seen.size());
    }

    @Test
    public void pageTypeNamesLeaveTheSharedLabelAlone() {
        // Creating named page types must not change the label that NonNative prints.
        EventType.withName("Pinch");
        EventType.withName("Shake");
        assertEquals("NonNative", EventType.NonNative.toString());
    }

    EventInfo touch(EventType type, int source, long time) {
        EventInfo event = new EventInfo("s", type);
        event.setSourceType(source);
        event.setStartTime(time);
        return event;
    }

    @Test
    public void pageLongPressPairsWithTheNativeTapAndAPageTouchWithoutTimeWithNone() {
        EventSynchronizer sync = new EventSynchronizer();
        EventInfo pageLongPress = touch(EventType.LongPress, 1, 1010L);
        // A tap of source 6 and a long press of source 1 ten units later are paired, and only the
        // long press is emitted.
        sync.dispatch(touch(EventType.Tap, 6, 1000L));
        sync.dispatch(pageLongPress);
        List<EventInfo> out = new ArrayList<>();
        sync.dispatchAll(out);
        assertEquals(1, out.size());
        assertSame(pageLongPress, out.get(0));

        EventInfo nativeTap = touch(EventType.Tap, 6, 2000L);
        sync.dispatch(nativeTap);
        // A source-1 tap with time -1 pairs with nothing: neither tap is emitted, and the source-6
        // tap stays held in nativeEvents.
        sync.dispatch(touch(EventType.Tap, 1, -1L));
        out.clear();
        sync.dispatchAll(out);
        assertTrue(out.isEmpty());
        assertTrue(sync.nativeEvents.contains(nativeTap));
    }

    @Test
    public void eventWithoutTimeSortsBeforeStampedOnes() {
        EventInfo stamped = touch(EventType.Tap, 2, 1700000000000L);
        EventInfo missing = touch(EventType.Tap, 2, -1L);
        List<EventInfo> events = new ArrayList<>(Arrays.asList(stamped, missing));
        // A time of -1 sorts ahead of any stamped time.
        Collections.sort(events, EventSynchronizer.EVENT_TIME_ORDER);
        assertEquals(Arrays.asList(missing, stamped), events);
    }

    @Test
    public void eventsPutBackAfterAnOversizedOneAreNotAlsoInTheBatch() {
        MemoryEventStore<SessionEvent> store = new MemoryEventStore<SessionEvent>();
        store.offer(new EventImpl("s", EventKind.userEvent, "{}", null, 1, null, null, 1, null));
        store.offer(new EventImpl("s", EventKind.userEvent, "{}", null, 2, null, null, 1, null));
        // countFitting returns 0, so nothing fits: the batch is empty and only one of the two
        // events is left in the store.
        List<SessionEvent> batch = store.takeBatch(new BatchPolicy<SessionEvent>() {
            public int countFitting(Collection<SessionEvent> events) { return 0; }
        });
        assertTrue(batch.isEmpty());
        assertEquals(1, store.size());
    }

    @Test
    public void emptyStoredLookupClosesItsCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"session"});
        // A cursor with no rows gives null, and the cursor is closed either way.
        assertNull(new EventStoreFactory.SqliteEventStore(null, null, 0).readEvents(cursor));
        assertTrue(cursor.isClosed());
    }

    @Test
    public void struggleCarriesItsWireTypeName() throws Exception {
        FrustrationSignal signal = new FrustrationSignal(FrustrationSignal.FrustrationType.RAGE_CLICK, Boolean.TRUE, 3);
        // RAGE_CLICK is written as "rageClick" in the JSON.
        assertEquals("rageClick", signal.toJson().getString("type"));
    }
}
