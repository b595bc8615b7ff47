package app.masking;

import android.text.TextUtils;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.event.EventKind;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.network.HttpClient;
import app.reporting.ServiceContract;
import app.reporting.Transport;
import e4.SendContext;
import m3.ConfigException;

/**
 * The report server's HTTP interface over an HttpClient; subclasses give the two base URLs.
 * <p>
 * Keys and config: GET {config}/publicKey answers {"key":"<base64 X.509 RSA key>"}; GET
 * {config}/config answers the config JSON, sealed with the client key of the request when it
 * carries one. Uploads are POSTs under {report}: /event (a sealed event JSON), /snapshot (a sealed
 * snapshot), /batch (a sealed gzip of records) and /records (the snapshot records of a batch); a
 * 2xx status is a success. Every request names the app, and the uploads their event, in the
 * X-Report-* headers below; the session's tokens go as the Cookie header.
 */
public abstract class AbstractSender implements Transport {
    public static final Logger LOG = LoggerFactory.getLogger(AbstractSender.class);
    public static final String APP = "X-Report-App";
    public static final String SESSION = "X-Report-Session";
    public static final String EVENT_NUMBER = "X-Report-Event-Number";
    public static final String KIND = "X-Report-Kind";
    public static final String CORRELATION = "X-Report-Correlation";
    public static final String INTEGRATION = "X-Report-Integration";
    public static final String STORAGE_KEY = "X-Report-Key";
    public static final String COUNT = "X-Report-Count";

    public final HttpClient client;
    public final ServiceContract.ReportPayload payload;

    public AbstractSender(HttpClient client, ServiceContract.ReportPayload payload) {
        this.client = client;
        this.payload = payload;
    }

    /**
     * Base URL of the uploads.
     */
    public abstract String reportUrl();

    /**
     * Base URL of the key and config requests.
     */
    public abstract String configUrl();

    @Override
    public boolean sendMessage(String url, String sessionId, int eventNumber, EventKind eventKind, UUID correlationId,
                               String integrationId, SendContext context, String storageKey) {
        Map<String, String> headers = headers(sessionId, eventNumber, correlationId, integrationId, storageKey);
        headers.put(KIND, String.valueOf(eventKind.getCode()));
        // The body is empty, so the event travels only in the headers, including its kind code.
        return post(url, new byte[0], headers, context);
    }

    @Override
    public boolean sendRecord(byte[] encryptedPayload, String sessionId, int eventNumber, UUID correlationId,
                              SendContext sendContext, String storageKey) {
        // Record uploads carry no integration header.
        return post(reportUrl() + "/records", encryptedPayload,
                headers(sessionId, eventNumber, correlationId, null, storageKey), sendContext);
    }

    @Override
    public boolean sendBytes(byte[] payload, String sessionId, int eventNumber, String integrationId,
                             UUID correlationId, SendContext sendContext, String storageKey) {
        return post(reportUrl() + "/snapshot", payload,
                headers(sessionId, eventNumber, correlationId, integrationId, storageKey), sendContext);
    }

    @Override
    public boolean sendEncrypted(byte[] encryptedPayload, String sessionId, int eventNumber, EventKind kind, String integrationId,
                                 UUID correlationId, String route, SendContext sendContext, String storageKey,
                                 boolean isAzurStorage) {
        Map<String, String> headers = headers(sessionId, eventNumber, correlationId, integrationId, storageKey);
        headers.put(KIND, String.valueOf(kind.getCode()));
        // The route is the path under the report URL; for example, "event" posts to
        // {report}/event.
        return post(reportUrl() + "/" + route, encryptedPayload, headers, sendContext);
    }

    @Override
    public boolean sendBatch(byte[] encodedBatch, String sessionId, int eventNumber, String integrationId, int eventCount,
                             SendContext sendContext, String storageKey, boolean isAzurite) {
        // Batches carry no correlation header, and COUNT gives the number of events in the batch.
        Map<String, String> headers = headers(sessionId, eventNumber, null, integrationId, storageKey);
        headers.put(COUNT, String.valueOf(eventCount));
        return post(reportUrl() + "/batch", encodedBatch, headers, sendContext);
    }

    @Override
    public String fetchPublicKey() throws ConnectException, ConfigException {
        // No extra headers are sent here; get still adds the app header.
        return get(configUrl() + "/publicKey", null);
    }

    @Override
    public String fetchConfig(Map<String, String> headers) throws ConnectException, ConfigException {
        return get(configUrl() + "/config", headers);
    }

    public final Map<String, String> headers(String sessionId, int eventNumber, UUID correlationId, String integrationId,
                                             String storageKey) {
        // A new mutable map on each call, so callers can add KIND or COUNT without affecting other
        // requests.
        Map<String, String> headers = new HashMap<>();
        headers.put(APP, payload.getAppId());
        // The session and event number are always set; the optional ids are set only when present.
        headers.put(SESSION, sessionId);
        headers.put(EVENT_NUMBER, String.valueOf(eventNumber));
        if (correlationId != null) {
            headers.put(CORRELATION, correlationId.toString());
        }
        // Null or empty integration ids and storage keys are left out rather than sent blank.
        if (!TextUtils.isEmpty(integrationId)) {
            headers.put(INTEGRATION, integrationId);
        }
        if (!TextUtils.isEmpty(storageKey)) {
            headers.put(STORAGE_KEY, storageKey);
        }
        return headers;
    }

    public final boolean post(String url, byte[] body, Map<String, String> headers, SendContext context) {
        // A new TokenParams per request, so the Cookie header reflects the session's tokens at
        // send time.
        HttpClient.HttpResponse response = client.post(url, body, headers, new TokenParams(), context);
        // A failure is only logged here; the returned flag is the caller's only signal.
        if (!response.isSuccessful()) {
            LOG.log('w', "POST %s answered %d", url, response.getStatusCode());
        }
        return response.isSuccessful();
    }

    /**
     * No status at all means the server was not reached; any other failure is the server's
     * answer.
     */
    public final String get(String url, Map<String, String> headers) throws ConnectException, ConfigException {
        // Copied into a new map so the caller's map is not changed; APP is put last, so it
        // overrides any APP the caller gave.
        Map<String, String> all = new HashMap<>();
        if (headers != null) {
            all.putAll(headers);
        }
        all.put(APP, payload.getAppId());
        HttpClient.HttpResponse response = client.get(url, new TokenParams(), all);
        // A status of -1 means no answer arrived, and the body then becomes the ConnectException
        // message.
        if (response.getStatusCode() == -1) {
            throw new ConnectException(response.getBody());
        }
        // An empty body counts as a failure even with a 2xx status.
        if (!response.isSuccessful() || TextUtils.isEmpty(response.getBody())) {
            throw new ConfigException(String.format("GET %s answered %d", url, response.getStatusCode()));
        }
        return response.getBody();
    }

    /**
     * Sends the session's tokens as cookies and keeps those the server sets.
     */
    public class TokenParams implements HttpClient.RequestParams {
        @Override
        public String getReferrerCookie() {
            return null;
        }

        @Override
        public boolean isSaveCookies() {
            return true;
        }

        @Override
        public String getCookie() {
            Map<String, String> tokens = payload.getHeaders();
            if (tokens == null || tokens.isEmpty()) {
                // Returns null when the session has no tokens.
                return null;
            }
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                // For example, tokens {a=1, b=2} give "a=1; b=2", in the map's iteration order.
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(token.getKey()).append('=').append(token.getValue());
            }
            return cookie.toString();
        }
    }
}
