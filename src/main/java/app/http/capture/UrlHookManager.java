package app.http.capture;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;

import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import app.event.EventBus;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;
import app.masking.AgentLifecycleListener;
import app.reflect.ReflectionHelper;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;
import flutter.elements.ServiceLocator;

/**
 * Makes the app's URL connections go through InstrumentedHttpConnection (http) and
 * TrackingHttpsURLConnection (https) while raw capture is on: feature rawCapture and a "rawCapture"
 * config section.
 * <p>
 * The process gets one URLStreamHandlerFactory, set the first time capture is turned on. Its
 * handlers open each connection with the platform's own handler, reached through a URL made
 * before the factory was set (a URL built against another URL of its protocol keeps that URL's
 * handler), and wrap it when a session captures. Connections to the session's own report and
 * config URLs are never wrapped.
 */
public class UrlHookManager implements AgentLifecycleListener, ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(UrlHookManager.class);

    /**
     * The manager whose session captures now, if any.
     */
    public static volatile UrlHookManager active;
    /**
     * A non-null httpBase marks the factory as installed. Both bases are set and cleared together.
     */
    public static URL httpBase;
    public static URL httpsBase;

    public final ReflectionHelper reflectionHelper;
    public ServiceLocator locator;
    public Config config;
    public volatile PayloadEventReporter reporter;
    /**
     * 4096 holds until a config sets rawCapture.maxPayLoadSize.
     */
    public volatile int maxCaptureSize = 4096;
    /**
     * Until attach finds the payload service, no URL counts as own.
     */
    public volatile String[] ownUrls = new String[0];

    public UrlHookManager(ReflectionHelper reflectionHelper) {
        this.reflectionHelper = reflectionHelper;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public synchronized void configure(Config configuration) {
        this.config = configuration;
        update();
    }

    @Override
    public synchronized void attach(ServiceLocator serviceLocator) {
        this.locator = serviceLocator;
        ServiceContract.ReportPayload payload = serviceLocator.getService(26);
        // Without the service, ownUrls keeps its previous value.
        if (payload != null) {
            ownUrls = new String[]{payload.getReportUrl(), payload.getApplicationConfigUrl()};
        }
        update();
    }

    @Override
    public synchronized void onAgentStop() {
        // The factory cannot be removed. With no reporter, its handlers pass connections through
        // unwrapped.
        reporter = null;
        // Another manager may have become active since. That one is left in place.
        if (active == this) {
            active = null;
        }
    }

    @Override
    public void onQueueDepleted() {
    }

    /**
     * Needs both the services and a config; a config can come before the services.
     */
    public final void update() {
        // configure and attach can arrive in either order. Each calls update, and only the second
        // one does any work.
        if (locator == null || config == null) {
            return;
        }
        FeatureRegistry features = locator.getService(12);
        // Capture needs both the feature and a non-empty rawCapture section.
        if (features.isEnabled(Feature.rawCapture) && !config.getSection("rawCapture").isEmpty()) {
            EventBus eventBus = locator.getService(4);
            TaskScheduler scheduler = locator.getService(10);
            // The reporter is set before active, so once wrap sees this manager, its reporter is
            // already in place.
            reporter = new PayloadEventReporter(eventBus, config, scheduler);
            maxCaptureSize = config.getInt("rawCapture.maxPayLoadSize", 4096);
            // When another factory was set first, install fails and active stays as it was.
            if (install()) {
                active = this;
            }
        } else {
            // Only the reporter is dropped, and active may still point here. wrap then finds no
            // reporter and passes connections through.
            reporter = null;
        }
    }

    public static synchronized boolean install() {
        if (httpBase != null) {
            return true;
        }
        try {
            // The bases are made before the factory is set, so they hold the platform's own
            // handlers. HookHandler opens through them; without them, opening a connection would
            // call back into HookHandler endlessly.
            httpBase = new URL("http://localhost/");
            httpsBase = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if ("http".equals(protocol)) {
                        return new HookHandler(httpBase);
                    } else if ("https".equals(protocol)) {
                        return new HookHandler(httpsBase);
                    }
                    // Null lets URL use its default handler for every other protocol.
                    return null;
                }
            });
            return true;
        } catch (MalformedURLException | Error e) {
            // The factory can be set only once per process; another one was set first.
            LOG.log('w', "Could not install the URL hook: %s", e.getMessage());
            httpBase = null;
            httpsBase = null;
            return false;
        }
    }

    /**
     * The wrapped connection while a session captures, else the connection itself.
     */
    public static URLConnection wrap(URL url, URLConnection connection) {
        // active is read once, so the manager and its reporter come from the same read.
        UrlHookManager manager = active;
        PayloadEventReporter reporter = manager != null ? manager.reporter : null;
        // Own URLs match by prefix, so a query string or deeper path on a report or config URL is
        // also left unwrapped.
        if (reporter == null || manager.isOwnUrl(url)) {
            return connection;
        }
        // HTTPS is tested first because HttpsURLConnection is a subclass of HttpURLConnection.
        if (connection instanceof HttpsURLConnection) {
            return new TrackingHttpsURLConnection(url, (HttpsURLConnection) connection, reporter, manager.maxCaptureSize);
        } else if (connection instanceof HttpURLConnection) {
            return new InstrumentedHttpConnection(url, (HttpURLConnection) connection, reporter, manager.maxCaptureSize);
        }
        return connection;
    }

    public final boolean isOwnUrl(URL url) {
        String text = url.toExternalForm();
        for (String own : ownUrls) {
            if (own != null && text.startsWith(own)) {
                return true;
            }
        }
        return false;
    }

    public static class HookHandler extends URLStreamHandler {
        public final URL base;

        public HookHandler(URL base) {
            this.base = base;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // The spec is absolute and has the base's protocol, so the new URL keeps the base's
            // platform handler, not this one.
            return wrap(url, new URL(base, url.toExternalForm()).openConnection());
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return wrap(url, new URL(base, url.toExternalForm()).openConnection(proxy));
        }
    }
}
