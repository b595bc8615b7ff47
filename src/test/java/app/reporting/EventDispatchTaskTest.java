package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clarisite.mobile.ClarisiteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config.ConfigMap;
import app.config.EncryptedConfig;
import app.config.FeatureRegistry;
import app.event.EventKind;
import app.event.EventQueueImpl;
import app.event2.EventImpl;
import app.event2.EventSynchronizer;
import app.event2.MemoryEventStore;
import app.event2.ReplayableEvent;
import app.event2.SessionEvent;
import app.service.ScheduledTaskExecutor;
import flutter.elements.SessionState;
import reportserver.ReportServer;

/**
 * The flush loop between the event queue and the reporting service.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDispatchTaskTest {
    private Application app;
    private ReportServer server;
    private MemoryEventStore<SessionEvent> store;
    private EventQueueImpl queue;
    private FeatureRegistry features;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReportServer(0).start();
        Map<String, Object> values = new HashMap<>();
        // Events are sealed with the server's public key so the server can read them;
        // EncryptedConfig is a process-wide instance, so this setup replaces whatever key an
        // earlier test set.
        values.put("encryptionPublicKey", server.publicKey());
        values.put("features", Collections.singletonMap("threadExecutor", 100));
        EncryptedConfig.getInstance().configure(new ConfigMap(values, 0));
        features = new FeatureRegistry();
        features.configure(new ConfigMap(values, 0));
        store = new MemoryEventStore<>();
        // The queue reads from the store, so store.size() is the number of events still waiting to
        // be sent.
        queue = new EventQueueImpl(app, null, null, store, null, new EventSynchronizer(), null, new ScheduledTaskExecutor(), null, null, null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void roundsSendTheQueueAndDrainSendsTheRestThenCallsBack() throws Exception {
        SessionConfig payload = new SessionConfig(server.url() + "/report", "app-1", server.url(), false,
                "session-1", null, null, false, null);
        ReportService service = new ReportService(app, payload, new ManifestServiceConfig(app, ClarisiteService.class,
                new HashMap<String, Object>(), features), null, SessionState.getInstance(), null);
        EventDispatchTask task = new EventDispatchTask(new ScheduledTaskExecutor(), queue, service,
                new ConfigFetcher(null, null, payload), features);

        // One event and one flush round must deliver exactly one event before the drain is tried.
        store.offer(event(1));
        task.flush();
        waitForEvents(1);

        store.offer(event(2));
        store.offer(event(3));
        final CountDownLatch dispatched = new CountDownLatch(1);
        // drain must send the two remaining events and only then call back; the callback alone
        // does not prove delivery, so the server count is checked afterwards.
        task.drain(new EventDispatchTask.DispatchListener() {
            @Override
            public void onDispatched() {
                dispatched.countDown();
            }
        });
        assertTrue(dispatched.await(10, TimeUnit.SECONDS));
        waitForEvents(3);
        // Nothing is left in the store once drain has called back and the server holds all three
        // events.
        assertEquals(0, store.size());
    }

    @Test
    public void batchOfAFailedRequestGoesBackToTheQueue() {
        // Every send fails through the error callback instead of throwing.
        ServiceContract failing = new ServiceContract() {
            @Override
            public boolean hasPendingCallback(int transportType) {
                return false;
            }

            @Override
            public void sendEvents(List<? extends ReplayableEvent> tobeSent, ResultCallback callback) {
                callback.onError(new IllegalStateException("service gone"));
            }

            @Override
            public void sendEventIds(List<Integer> tobeSent, String sessionId, ResultCallback callback) {
            }
        };
        EventDispatchTask task = new EventDispatchTask(new ScheduledTaskExecutor(), queue, failing,
                new ConfigFetcher(null, null, null), features);
        store.offer(event(1));

        task.flush();

        // The failed batch's event is back in the store rather than lost.
        assertEquals(1, store.size());
    }

    /**
     * The number is used as the event's number and as the screen suffix, so events can be told
     * apart.
     */
    private static SessionEvent event(int number) {
        return new EventImpl("session-1", EventKind.userEvent, "{\"screen\":\"S" + number + "\"}", null, number, null, null, 0, null);
    }

    /**
     * Polls for up to 100 × 100 ms = 10 s. The count must be exact, so extra deliveries also fail
     * the test.
     */
    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.events().size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, server.events().size());
    }
}
