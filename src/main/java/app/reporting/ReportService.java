package app.reporting;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import app.common.UrlUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.event2.EventImpl;
import app.event2.EventParcel;
import app.event2.ReplayableEvent;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentLifecycleListener;
import app.masking.AgentTaskFactory;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The Reporting service.
 */
public class ReportService implements ServiceContract, AgentLifecycleListener, ConfigListener {

    /**
     * Logger for the Service
     */
    public static final Logger LOG = LoggerFactory.getLogger(ReportService.class);
    /**
     * Application context used by the transport to send messages.
     */
    public final Context context;

    /**
     * Metadata used in the reporting request.
     */
    public final ReportPayload metadata;

    /**
     * Pending callbacks map. responsible for storing the request callback
     * originated from the caller when performing a request.
     * <p>
     * Callbacks are stored by its request type {@link #createRequest(int)}
     * Key = Request id
     * value = callback
     */
    public final AtomicReferenceArray<ResultCallback> pendingCallbacks;

    /**
     * Handler thread on which results from the service are received.
     */
    public final HandlerThread handlerThread;
    /**
     * Invoked after a security breach has been detected.
     */
    public final BreachListener breachListener;
    /**
     * Service configuration.
     */
    public final ServiceConfig serviceConfig;
    /**
     * Session state used to decide whether a received config version is new.
     */
    public final SessionState sessionState;
    /**
     * Rebuilt on every configure call, since the transport choice can change with settings.
     */
    public Transport transport;
    /**
     * Chooses request type 0, events passed as parcels, over type 5, events kept by reference.
     */
    public boolean rpcEnabled = true;
    public final AgentTaskFactory configStore;
    /**
     * Result receiver passed along with each request.
     */
    public ResultReceiver receiver;
    /**
     * Set when the agent stops; a stopped agent has no application left to build a config update
     * task with, and the next start fetches the config anyway.
     */
    public volatile boolean stopped;

    public ReportService(Context context, ReportPayload metadata, ServiceConfig serviceConfig, AgentTaskFactory configStore, SessionState sessionState, BreachListener breachListener) {
        this.context = context;
        this.metadata = metadata;
        // One callback slot per request type, so at most one request of each type can be in flight
        // with a callback.
        this.pendingCallbacks = new AtomicReferenceArray<>(ACTION_NAMES.length);
        this.serviceConfig = serviceConfig;
        this.transport = serviceConfig.getTransportFactory();
        this.configStore = configStore;
        this.sessionState = sessionState;
        // Results from the service are delivered on this thread rather than the caller's.
        this.handlerThread = new HandlerThread("ClarisiteService.Handler");
        this.handlerThread.start();
        this.receiver = new ResultHandler(new Handler(this.handlerThread.getLooper()));
        this.breachListener = breachListener;
    }

    /**
     * Returns null for events that are neither Parcelable nor EventImpl.
     */
    public static Parcelable toParcelable(ReplayableEvent event) {
        Parcelable item = null;
        if (event instanceof Parcelable) {
            item = (Parcelable) event;
        } else if (event instanceof EventImpl) {
            item = new EventParcel((EventImpl) event);
        }
        return item;
    }

    /**
     * Events that cannot become parcels are skipped, so the list can be shorter than the input.
     */
    public static ArrayList<Parcelable> toParcelableList(List<? extends ReplayableEvent> events) {
        ArrayList<Parcelable> collects = new ArrayList<>(events.size());
        Parcelable item;
        for (ReplayableEvent event : events) {
            item = toParcelable(event);
            if (item != null) {
                collects.add(item);
            }
        }
        return collects;
    }

    @Override
    public void onAgentStop() {
        stopped = true;
    }

    @Override
    public void attach(ServiceLocator locator) {
        //do nothings
    }

    @Override
    public boolean hasPendingCallback(int requestType) {
        return pendingCallbacks.get(requestType) != null;
    }

    @Override
    public void sendEvents(List<? extends ReplayableEvent> tobeSent, ResultCallback callback) {
        // Type 5 only works when the handler runs in this process, because the events are passed
        // by static reference.
        final int requestType = rpcEnabled ? 0 : 5;
        // Registered before sending so a quick reply or a send failure can find the callback.
        registerCallback(requestType, callback);
        final RequestBuilder<?> request = createRequest(requestType);
        // Every event is marked for split batching whenever an additional report url is set.
        boolean sendSplitEvents = (this.metadata.getAdditionalReportUrl() != null);
        for (ReplayableEvent event : tobeSent) {
            event.setSplitBatch(sendSplitEvents);
        }
        if (requestType == 0) {
            request.putParcelableList("events", toParcelableList(tobeSent));
        } else {
            // keep references to the events instead of converting them; the request carries their key
            int key = HandlerRequest.lastKey.incrementAndGet();
            HandlerRequest.events.put(key, tobeSent);
            request.putInt("eventsKey", key);
        }
        dispatch(requestType, request);
    }

    @Override
    public void onQueueDepleted() {
        if (this.handlerThread != null) {
            this.handlerThread.quit();
        }
        // Drops waiting callbacks without calling them, so their callers get no result or error.
        for (int i = 0; i < pendingCallbacks.length(); i++) {
            pendingCallbacks.set(i, null);
        }
    }

    @Override
    public void sendEventIds(List<Integer> tobeSent, String sessionId, ResultCallback callback) {
        final int requestType = 1;
        registerCallback(requestType, callback);
        final RequestBuilder<?> request = createRequest(requestType);
        // Copies the ids into an ArrayList, which the request builder requires.
        request.putIntegerList("event_ids", new ArrayList<>(tobeSent));
        request.putString("session", sessionId);
        dispatch(requestType, request);
    }

    /**
     * Registers a callback to the map of pending callbacks.
     *
     * @param requestType - the key to register.
     * @param callback    - the callback to register.
     */
    public final void registerCallback(final int requestType, ResultCallback callback) {
        if (callback == null) {
            return;
        }
        // A null callback is never registered, so such requests can overlap. With a callback, a
        // second request of the same type fails until the first result arrives.
        if (!pendingCallbacks.compareAndSet(requestType, null, callback)) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", requestType));
        }
    }

    /**
     * Dispatches a request handled by the transport.
     *
     * @param requestType - the key to extract the pending callback.
     * @param request     - the request to dispatch.
     */
    public final void dispatch(int requestType, RequestBuilder<?> request) {
        try {
            // On failure the slot is freed and the callback gets the error instead of waiting
            // forever.
            transport.send(context, request);
        } catch (Exception ex) {
            ResultCallback task = pendingCallbacks.getAndSet(requestType, null);
            if (task != null) {
                task.onError(ex);
            }
        }
    }

    public final void clearConfigVersion(Map<String, String> map) {
        String configVersion = map.get("_cls_cfgver");
        if (isConfigVersionChanged(configVersion)) {
            // remove any sent config version value
            map.remove("_cls_cfgver");
            // A new config version runs the config update task, unless the agent has stopped, and
            // keeps the version out of the stored tokens.
            if (!stopped) {
                configStore.createUpdateTask().execute();
            }
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    public final boolean isConfigVersionChanged(String configVersion) {
        // Empty and "0" never count as a change. Otherwise a new session or a differing stored
        // version does, e.g. "3" stored and "4" received.
        return !(TextUtils.isEmpty(configVersion) || configVersion.equals("0")) && (sessionState.isNewSession() || !sessionState.getConfigVersion().equals(configVersion));
    }

    @Override
    public void configure(Config config) {
        this.transport = serviceConfig.getTransportFactory();
        // An external process always forces RPC, whatever useRpc says.
        this.rpcEnabled = config.getBoolean("useRpc", true) || serviceConfig.isExternalProcess();
        String additionalReportUrl;
        if (config.getSourceId() == 1) {
            // An extra report host needs in-process transport, so source 1 with RPC leaves the
            // additional report url as it was.
            if (rpcEnabled) {
                LOG.log('w', "additional host reporting is not permitted when useRpc is set to true");
                return;
            }
            Config subConfig = config.getSubConfig("additionalReportUrl");
            if (subConfig.hasKey("reportUrl")) {
                additionalReportUrl = subConfig.getValue("reportUrl");
                // An invalid URL also leaves the current additional report url untouched.
                if (!UrlUtils.isValidUrl(additionalReportUrl)) {
                    LOG.log('w', "Received invalid url %s for additionalReportUrl config. ignoring...", additionalReportUrl);
                    return;
                }
                String cuid = subConfig.getValue("cuid");
                if (cuid != null) {
                    // join the cuid with the report url
                    additionalReportUrl = UrlUtils.joinPath(additionalReportUrl, cuid);
                }
            } else {
                // Source 1 without reportUrl clears the additional report url.
                additionalReportUrl = null;
            }
        } else {
            boolean disableAdditionalReportUrl = config.getBoolean("disableAdditionalReportUrl", false);
            // Outside source 1 the additional report url is cleared only when disableAdditionalReportUrl is
            // true.
            if (!disableAdditionalReportUrl) {
                return;
            }
            additionalReportUrl = null;
        }
        metadata.setAdditionalReportUrl(additionalReportUrl);
    }

    public final RequestBuilder<?> createRequest(int requestType) {
        final RequestBuilder<?> request = transport.createRequest(context);
        request.putInt("Request", requestType);
        request.putParcelable("receiver", receiver);
        // The metadata must be Parcelable or this cast throws.
        request.putParcelable("agentMetadata", (Parcelable) this.metadata);
        return request;
    }

    public interface Transport<T> {
        void send(Context context, RequestBuilder<T> request);

        RequestBuilder<T> createRequest(Context context);
    }

    public interface RequestBuilder<TRANSPORT> {

        void putInt(String key, int value);

        void putString(String key, String value);

        void putParcelable(String key, Parcelable value);

        void putParcelableList(String key, ArrayList<Parcelable> list);

        void putIntegerList(String key, ArrayList<Integer> arrayList);

        TRANSPORT getTransport();
    }

    /**
     * <code>ResultHandler</code> handles results sent back by the service
     * and signals the pending callback of the request.
     *
     * @see app.reporting.ReportService.ResultCallback
     */
    public class ResultHandler extends ResultReceiver {

        public ResultHandler(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle data) {
            // Results with any other code are ignored, leaving the callback pending.
            if (85492 == resultCode) {
                // A missing Request key gives -1, which is out of range for the slot array and
                // throws.
                final int requestType = data.getInt("Request", -1);
                final boolean securityBreach = data.getBoolean("securityBreach", false);
                if (securityBreach) {
                    if (ReportService.this.breachListener != null) {
                        ReportService.this.breachListener.onSecurityBreach();
                    }
                    // unregister this callback
                    pendingCallbacks.getAndSet(requestType, null);
                }
                BaseBundle bundle = data.getBundle("token");
                if (bundle != null) {
                    final HashMap<String, String> tokens = new HashMap<>();
                    for (String key : bundle.keySet()) {
                        tokens.put(key, bundle.getString(key));
                    }
                    // Only a non-empty token set is checked for a config version change.
                    if (!tokens.isEmpty()) {
                        clearConfigVersion(tokens);
                    }
                    ((SessionConfig) metadata).addTokens(tokens, true);
                }
                bundle = data.getBundle("additionalToken");
                if (bundle != null) {
                    final HashMap<String, String> tokens = new HashMap<>();
                    for (String key : bundle.keySet()) {
                        tokens.put(key, bundle.getString(key));
                    }
                    ((SessionConfig) metadata).addTokens(tokens, false);
                }
                final ResultCallback task = pendingCallbacks.getAndSet(requestType, null);
                if (task != null) {
                    task.onResult(new BundleReader(data));
                }
            }
        }
    }

    /**
     * Exposes a result Bundle to callbacks; missing keys read as 0 or false.
     */
    public static class BundleReader implements ValueReader {
        public final Bundle bundle;

        public BundleReader(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return bundle.getBoolean(key);
        }
    }
}
