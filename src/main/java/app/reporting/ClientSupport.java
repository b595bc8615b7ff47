package app.reporting;

import android.os.Build;

import app.masking.AbstractSender;
import app.network.DefaultHttpClientFactory;
import flutter.elements.ServiceLocator;

/**
 * Builds the sender that talks to the report server of a session.
 */
public final class ClientSupport {
    public static final int TIMEOUT_MILLIS = 15000;

    /**
     * Uploads go to the session's report URL and key and config requests to its config URL, over a
     * client that pins the session's certificate asset if it names one. The locator gives the
     * context (6), the config (11), the cookie store (15) and the challenge key source (18).
     */
    public static AbstractSender createSender(final ServiceContract.ReportPayload payload, ServiceLocator locator) {
        // The user agent reads "Android <release>; <model>", from the device's build fields.
        DefaultHttpClientFactory factory = new DefaultHttpClientFactory(
                String.format("Android %s; %s", Build.VERSION.RELEASE, Build.MODEL),
                locator.getService(15), locator.getService(6),
                locator.getService(18), locator.getService(11));
        // Every request on this client times out after 15 seconds.
        return new AbstractSender(factory.createClient(TIMEOUT_MILLIS, payload.getCertificate()), payload) {
            @Override
            public String reportUrl() {
                // The URLs are read from the payload on every call, not fixed when the sender is
                // made.
                return payload.getReportUrl();
            }

            @Override
            public String configUrl() {
                return payload.getApplicationConfigUrl();
            }
        };
    }
}
