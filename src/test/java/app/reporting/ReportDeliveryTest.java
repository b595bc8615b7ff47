package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.clarisite.mobile.ClarisiteService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import agent.DefaultAgent;
import agent.SessionConfiguration;
import agent.StoryboardSdk;
import agent2.CallbackDelegate;
import app.config.ChallengeKeySource;
import app.config.Config;
import app.config.ConfigMap;
import app.config.EncryptedConfig;
import app.config.FeatureRegistry;
import app.connection.ConnectionConfigurer;
import app.event.EventKind;
import app.event2.BatchSizePolicy;
import app.event2.EventImpl;
import app.event2.Payload;
import app.event2.SessionEvent;
import app.exception.CertificateValidationException;
import app.handler.HandlerResult;
import app.masking.AbstractSender;
import app.network.ConnectionSettings;
import app.network.CookieStore;
import app.network.DefaultHttpClient;
import app.network.DefaultHttpClientFactory;
import app.network.HttpClient;
import app.service.ScheduledTaskExecutor;
import e4.SendContext;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import reportserver.ReportServer;

/**
 * Delivery to the report server stand-in: the key exchange and config, and batches.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDeliveryTest {
    private Application app;
    private ReportServer server;
    private SessionConfig payload;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReportServer(0).start();
        // Reports go to "/report/cuid" and config is fetched from "/cfg" on the same server.
        payload = new SessionConfig(server.url() + "/report/cuid", "app-1", server.url() + "/cfg", false,
                "session-1", null, null, false, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keyExchangeGetsTheConfigSealedForThisClient() throws Exception {
        // Each answer is "<success> <message>", or "failure <cause>" when onFailure is called.
        BlockingQueue<String> answers = fetchConfig();
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("true {"));
        assertTrue(answer.contains("\"monitorSession\": true"));
        // The config that comes back carries this server's public key.
        assertTrue(answer.contains(server.publicKey()));

        // no answer at all reads as offline, which a config loader may accept
        server.stop();
        answers = fetchConfig();
        // An unreachable server comes back through onSuccess with false and the error text, not
        // through onFailure.
        assertEquals("false Network is unreachable", answers.poll(10, TimeUnit.SECONDS));
        // The server is started again because tearDown stops it.
        server.start();
    }

    @Test
    public void certificateFailureDuringTheFetchIsABreach() throws Exception {
        final CountDownLatch breach = new CountDownLatch(1);
        // Every request from this client throws a certificate failure.
        AbstractSender untrusted = new AbstractSender(new HttpClient() {
            @Override
            public HttpResponse get(String url, RequestParams getParams, Map<String, String> headers) {
                throw new CertificateValidationException("untrusted server");
            }

            @Override
            public HttpResponse post(String url, Object content, Map<String, String> headers, RequestParams params, SendContext context) {
                throw new CertificateValidationException("untrusted server");
            }
        }, payload) {
            @Override
            public String reportUrl() {
                return server.url();
            }

            @Override
            public String configUrl() {
                return server.url();
            }
        };
        // No fetch callback is given; the only signal that is checked is the breach listener.
        new ConfigFetcher(new ScheduledTaskExecutor(), new BreachListener() {
            @Override
            public void onSecurityBreach() {
                breach.countDown();
            }
        }, payload).fetchConfig(null, untrusted);
        assertTrue(breach.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void batchOfEventsIsReadBackByTheServer() {
        // The keys come from the server's public key, so the server can open the batch.
        EncryptedConfig keys = EncryptedConfig.forConfig(serverConfig(null));
        // The snapshot's array holds 6 bytes but the Payload is given 4; the server is expected to
        // report snapshotSize 4.
        List<SessionEvent> events = new ArrayList<>(Arrays.<SessionEvent>asList(
                event(4, "{\"screen\":\"Home\"}", new Payload(new byte[]{1, 2, 3, 4, 0, 0}, 4)),
                new EventImpl("session-1", EventKind.custom, "{\"screen\":\"Cart\"}", null, 6, null, null, 0, null)));
        // The limit is 200 * 1024 = 204800 bytes, so both small events fit in a single batch
        // event.
        Collection<SessionEvent> batches = new EventBatcher(keys, BatchSizePolicy.<SessionEvent>create(200 * 1024)).apply(events);
        assertEquals(1, batches.size());
        assertEquals(EventKind.batchEvent, batches.iterator().next().getEventType());

        HandlerResult result = DefaultHandlerRegistry.create(app, ClientSupport.createSender(payload, new Services()))
                .handle(new HandlerRequest(5, null, payload, new ArrayList<>(batches), Collections.<Integer>emptyList(), null));

        assertTrue(result.success);
        List<ReportServer.Event> received = server.events();
        // The server unpacks the one batch into its two events, in the order they were given.
        assertEquals(2, received.size());
        assertEquals("userEvent", received.get(0).kind);
        assertEquals("Home", received.get(0).screen);
        assertEquals(4, received.get(0).snapshotSize);
        assertEquals("custom", received.get(1).kind);
        assertEquals("Cart", received.get(1).screen);
    }

    @Test
    public void batchesEndWhereTheSizePolicySays() {
        EncryptedConfig keys = EncryptedConfig.forConfig(serverConfig(null));
        // 60 + 60 bytes reach the 100-byte limit, 60 + 10 + 10 stay below it
        List<SessionEvent> events = new ArrayList<>(Arrays.asList(event(1, text(60), null), event(2, text(60), null),
                event(3, text(10), null), event(4, text(10), null)));
        List<Integer> counts = new ArrayList<>();
        for (SessionEvent batch : new EventBatcher(keys, new BatchSizePolicy<SessionEvent>(100)).apply(events)) {
            counts.add(batch.getNumEventsInBatch());
        }
        // Only the sizes are compared, not which batch comes first.
        Collections.sort(counts);
        assertEquals(Arrays.asList(1, 3), counts);
    }

    @Test
    public void getOfAnOversizedBodyOrABadUrlAnswersInsteadOfThrowing() {
        // With 10 as the last argument, the /publicKey reply is treated as oversized below.
        DefaultHttpClient client = new DefaultHttpClient(new ConnectionConfigurer() {
            @Override
            public void configure(HttpURLConnection connection) {
            }
        }, new ConnectionSettings("test", 5000, null), null, DefaultHttpClientFactory.urlFactory, 10);
        HttpClient.RequestParams params = new HttpClient.RequestParams() {
            public String getReferrerCookie() { return null; }
            public boolean isSaveCookies() { return false; }
            public String getCookie() { return null; }
        };

        HttpClient.HttpResponse oversized = client.get(server.url() + "/publicKey", params, null);
        // An oversized body keeps the status code but comes back as a null body.
        assertEquals(200, oversized.getStatusCode());
        assertNull(oversized.getBody());
        // A malformed URL comes back as status -1 instead of throwing.
        assertEquals(-1, client.get("no url", params, null).getStatusCode());
    }

    @Test
    public void serviceConfigWithoutARegistryStillGivesATransport() {
        // This constructor takes no FeatureRegistry and must still provide an IntentTransport.
        assertTrue(new ManifestServiceConfig(app, ClarisiteService.class, new HashMap<String, Object>())
                .getTransportFactory() instanceof IntentTransport);
    }

    @Test
    public void requestsSentInARowWithoutRpcEachCarryTheirOwnEvents() throws Exception {
        // This replaces the process-wide keys so the server can read these requests.
        EncryptedConfig.getInstance().configure(serverConfig(null));
        ReportService service = reportService();
        service.configure(new ConfigMap(Collections.<String, Object>singletonMap("useRpc", false), 0));
        // the service's worker is still busy while the requests are sent
        final CountDownLatch sent = new CountDownLatch(1);
        // This task holds the worker until all three sendEvents calls have returned, so the
        // requests pile up; each must still carry only its own event.
        BundleCollector.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sent.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        service.sendEvents(Collections.singletonList(event(1, "{\"screen\":\"A\"}", null)), null);
        service.sendEvents(Collections.singletonList(event(2, "{\"screen\":\"B\"}", null)), null);
        service.sendEvents(Collections.singletonList(event(3, "{\"screen\":\"C\"}", null)), null);
        // The worker is released only after the third send.
        sent.countDown();

        for (int i = 0; i < 100 && server.events().size() < 3; i++) {
            Thread.sleep(100);
        }
        // The order must be exactly A, B, C, and each screen must appear once.
        assertEquals(Arrays.asList("A", "B", "C"), screens(server.events()));
    }

    @Test
    public void resultNamingANewConfigVersionAfterStopThrowsNothing() throws Exception {
        // The SDK level and the permission are set before start.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        final CountDownLatch started = new CountDownLatch(1);
        StoryboardSdk.setListener(new CallbackDelegate() {
            @Override
            public void onSessionStarted(Map<String, Object> configuration) {
                started.countDown();
            }
        });
        // The app id must be a UUID; a non-UUID id is refused.
        StoryboardSdk.start(SessionConfiguration.Builder.create().setAppId("0b8e5a4c-1f2d-4e6a-9c3b-7d5e1f2a3b4c").setContext(app)
                .setBaseUrl(server.url()).build());
        assertTrue("no session start", started.await(10, TimeUnit.SECONDS));
        ReportService service = (ReportService) DefaultAgent.getInstance().transport;
        // The service is taken before stop so a reply can reach it after the stop.
        StoryboardSdk.stop();

        // the reply to an upload sent before the stop, from a server that now names version v9
        Bundle token = new Bundle();
        token.putString("_cls_cfgver", "v9");
        Bundle reply = new Bundle();
        reply.putInt("Request", 0);
        // There is no assertion: the test fails only if handling this reply after stop throws.
        reply.putBundle("token", token);
        ((ReportService.ResultHandler) service.receiver).onReceiveResult(85492, reply);
    }

    /**
     * Uses a live sender against the server, with the services answered by Services.
     */
    private BlockingQueue<String> fetchConfig() {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        new ConfigFetcher(new ScheduledTaskExecutor(), null, payload).fetchConfig(new ConfigFetcher.FetchCallback() {
            @Override
            public void onSuccess(boolean success, String message) {
                answers.add(success + " " + message);
            }

            @Override
            public void onFailure(Throwable cause) {
                answers.add("failure " + cause);
            }
        }, ClientSupport.createSender(payload, new Services()));
        return answers;
    }

    /**
     * A null challenge puts a null "challengeKey" entry into the config.
     */
    private Config serverConfig(String challenge) {
        Map<String, Object> values = new HashMap<>();
        values.put("encryptionPublicKey", server.publicKey());
        values.put("challengeKey", challenge);
        return new ConfigMap(values, 0);
    }

    private static SessionEvent event(int number, String json, Payload snapshot) {
        return new EventImpl("session-1", EventKind.userEvent, json, snapshot, number, null, null, 0, null);
    }

    /**
     * Gives a string of length n made of 'x', for example text(3) is "xxx".
     */
    private static String text(int length) {
        return new String(new char[length]).replace('\0', 'x');
    }

    private static List<String> screens(List<ReportServer.Event> events) {
        List<String> screens = new ArrayList<>();
        for (ReportServer.Event event : events) {
            screens.add(event.screen);
        }
        return screens;
    }

    /**
     * The reporting service of the agent, running its requests in this process.
     */
    private ReportService reportService() {
        Map<String, Object> features = new HashMap<>();
        features.put("features", Collections.singletonMap("threadExecutor", 100));
        FeatureRegistry registry = new FeatureRegistry();
        registry.configure(new ConfigMap(features, 0));
        return new ReportService(app, payload, new ManifestServiceConfig(app, ClarisiteService.class,
                new HashMap<String, Object>(), registry), null, SessionState.getInstance(), null);
    }

    /**
     * The agent's services that a sender uses.
     */
    private class Services implements ServiceLocator {
        /**
         * Ids 6, 11, 15 and 18 return the application, an empty config, a cookie store and a
         * challenge source; every other id returns null.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getService(int id) {
            switch (id) {
                case 6:
                    return (T) app;
                case 11:
                    return (T) new ConfigMap(new HashMap<String, Object>(), 0);
                case 15:
                    return (T) new CookieStore() {
                        @Override
                        public void saveCookies(Map<String, String> keyValues, boolean savePreferences) {
                            // Cookies that the sender saves end up as tokens on this test's
                            // SessionConfig.
                            payload.addTokens(keyValues, savePreferences);
                        }
                    };
                case 18:
                    return (T) new ChallengeKeySource() {
                        @Override
                        public String getChallengeKey() {
                            return null;
                        }
                    };
                default:
                    return null;
            }
        }
    }
}
