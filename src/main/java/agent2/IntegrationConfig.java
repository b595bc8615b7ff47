package agent2;

import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigListener;
import app.reporting.ServiceContract;
import app.reporting.SessionConfig;

import device.DeviceIdentity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the integrations (0 AppsFlyer, 1 Crashlytics) from the "integrations" section of
 * the configuration: whether each is enabled and the domain its replay links point to. Its tokens
 * let the integration's reports find the session's replay.
 */
public class IntegrationConfig implements ConfigListener {
    public static final String[] NAMES = {"appsflyer", "crashlytics"};
    public final CallbackDelegate callbacks;
    public final ServiceContract.ReportPayload payload;
    public final DeviceIdentity identity;
    /**
     * Indexed like NAMES. All entries are false until configure runs.
     */
    public final boolean[] enabled = new boolean[NAMES.length];
    public final Map<String, String> domains = new HashMap<>();

    public IntegrationConfig(CallbackDelegate callbacks, ServiceContract.ReportPayload payload, DeviceIdentity identity) {
        this.callbacks = callbacks;
        this.payload = payload;
        this.identity = identity;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * An enabled integration without a domain still reports, but its replay links can't be built:
     * the app is warned.
     */
    @Override
    public void configure(Config config) {
        Config integrations = config.getSection("integrations");
        for (int i = 0; i < NAMES.length; i++) {
            Config section = integrations.getSection(NAMES[i]);
            // A missing "enabled" setting counts as disabled.
            enabled[i] = section.getValue("enabled", Boolean.FALSE).booleanValue();
            String domain = section.getValue("domain", (String) null);
            // A null domain is stored too, so a domain from an earlier configuration does not
            // linger.
            domains.put(NAMES[i], domain);
            if (enabled[i] && TextUtils.isEmpty(domain)) {
                callbacks.onSessionWarning(String.format("Integration %s is enabled without a replay domain", NAMES[i]));
            }
        }
    }

    public boolean canReport(int integration) {
        // An index out of range gives false instead of throwing.
        return integration >= 0 && integration < NAMES.length && enabled[integration];
    }

    /**
     * The session id and the integration id that replay links carry; the integration id is made
     * on first use and sent with the session's reports.
     */
    public Map<String, String> getParams(int integration) {
        // Made only when none exists. The new id also becomes the payload's token key, so reports
        // carry it.
        String integrationId = identity.getTransientId();
        if (integrationId == null) {
            integrationId = identity.refreshTransientId();
            ((SessionConfig) payload).setTokenKey(integrationId);
        }
        Map<String, String> params = new HashMap<>();
        params.put("sessionId", identity.getSessionId());
        params.put("integrationId", integrationId);
        return params;
    }

    public String getIntegrationDomain(String name) {
        return domains.get(name);
    }
}
