/*
 * Declares the operations a reporting service offers, the request type names, and the payload,
 * result and callback types it exchanges with callers.
 */
package app.reporting;

import app.event2.ReplayableEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ServiceContract {

    /**
     * Indexed by request type: ReportService sizes its pending callback array from this length,
     * sends events as 0 or 5, and sends event ids as 1.
     */
    public static final String[] ACTION_NAMES = {
            "Event",
            "EventIds",
            "FetchConfiguration",
            "DatabaseStore",
            "FAILURE",
            "BatchEvent"
    };

    interface ReportPayload {
        String getAppId();
        boolean isInternalConfig();
        String getInstanceId();
        String getReportUrl();
        Map<String,String> getHeaders();
        String getTokenKey();
        Map<String,String> getSecondaryTokens();
        String getCertificate();
        JSONObject getUserProperties();
        String getApplicationConfigUrl();
        boolean isNewSessionizingDisabled();
        String getAdditionalReportUrl();
        void setAdditionalReportUrl(String additionalReportUrl);
    }

    /**
     * Read-only view of a result, which ReportService implements over the returned Bundle.
     */
    interface ValueReader {
        int getInt(String key);
        boolean getBoolean(String key);
    }

    /**
     * Result callback invoked with
     * the result arriving from the reporting service.
     *
     * @see app.reporting.ReportService
     */
    interface ResultCallback {
        void onResult(ValueReader result);

        /**
         * ReportService calls this with the exception when the transport fails to send the
         * request.
         */
        void onError(Throwable ex);
    }
    /**
     * True while a callback registered for this type still awaits its result.
     */
    boolean hasPendingCallback(int requestType);
    void sendEvents(List<? extends ReplayableEvent> tobeSent, ResultCallback callback);
    void sendEventIds(List<Integer> tobeSent, String sessionId, ResultCallback callback);
}
