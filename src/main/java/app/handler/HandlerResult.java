package app.handler;

import android.os.Bundle;

/**
 * What handling a request came to; it becomes the reply that the agent's result receiver gets.
 */
public class HandlerResult {
    public final boolean success;
    /**
     * Set when a server certificate was rejected; it is independent of success.
     */
    public boolean securityBreach;

    public HandlerResult(boolean success) {
        this.success = success;
    }

    /**
     * The reply read by ReportService.ResultHandler and the request's ResultCallback.
     */
    public Bundle toBundle(int requestType) {
        Bundle bundle = new Bundle();
        // The keys "Request", "success" and "securityBreach" must match the names the readers of
        // the bundle look up.
        bundle.putInt("Request", requestType);
        bundle.putBoolean("success", success);
        bundle.putBoolean("securityBreach", securityBreach);
        return bundle;
    }
}
