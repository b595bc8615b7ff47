/*
 * Decides whether recording and uploading may proceed on the current network: configure maps the
 * configured policy name to a code, and the two allowed checks combine that code with whether the
 * device reports a WiFi connection.
 */
package app.config;

import app.common.NetworkUtils;
import app.payload.DeviceInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Policy for recording and uploading, read from the configuration.
 *
 */
public class RecordUploadPolicy implements ConfigListener {
    public static final Map<String, Integer> POLICIES = new HashMap<>();
    static {
        POLICIES.put("All", 0);
        POLICIES.put("WiFi", 1);
        POLICIES.put("RecordAllUploadWiFi", 2);
    }

    public Integer policy = 0;
    public DeviceInfo networkInfo;

    public RecordUploadPolicy(DeviceInfo info) {
        this.networkInfo = info;
    }

    public boolean isUploadAllowed() {
        // Codes 1 and 2 both limit uploading to WiFi.
        return !requiresWifi() || isOnWifi();
    }

    public boolean isRecordAllowed() {
        // Only code 1 limits recording to WiFi.
        return 1 != policy || isOnWifi();
    }

    public final boolean isOnWifi() {
        return NetworkUtils.ConnectionType.Wifi == networkInfo.getConnection();
    }

    public final boolean requiresWifi() {
        return 1 == policy || 2 == policy;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config configuration) {
        String optValue = configuration.get("recordAndUploadPolicy", "All");
        Integer policy = POLICIES.get(optValue);
        // A missing or unknown name falls back to code 0, which limits neither action; for example
        // "RecordAllUploadWiFi" gives 2, so off WiFi recording is allowed but uploading is not.
        this.policy = policy != null ? policy : 0;
    }
}
