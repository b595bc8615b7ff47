package app.config;

import android.content.Context;
import android.text.TextUtils;

import app.common.JsonUtils;
import app.common.Transformer;
import app.event.EventType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import device.DeviceIdentity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current configuration and hands each new one to the listeners, in the order they were
 * added, skipping a listener that does not accept the config's source id.
 */
public class RemoteConfig {
    public static final Logger LOG = LoggerFactory.getLogger(RemoteConfig.class);

    public static final Random RANDOM = new Random();

    /**
     * Copy-on-write lets listeners be added or removed while a config is handed out. The loop sees
     * the list as it was when it began.
     */
    public final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Empty until the first config is loaded, never null.
     */
    public volatile Config config = EmptyConfig.getInstance();

    public RemoteConfig() {
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The current config's own map.
     */
    public Map<String, Object> getRawConfig() {
        // This is the backing map, so changes to it change the current config.
        return config.getMap();
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * The listener is notified before all those added so far.
     */
    public void prependListener(ConfigListener listener) {
        // Inserting at index 0 puts this listener ahead of all those added so far.
        listeners.add(0, listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(Config config) {
        for (ConfigListener l : listeners) {
            if (l.getRequiredIds().contains(config.getSourceId())) {
                l.configure(config);
            }
        }
    }

    /**
     * Makes the JSON the current config, tagged with sourceId, and notifies the listeners. Returns
     * false, keeping the current config, when the JSON is empty or not a JSON object.
     */
    public boolean loadConfig(String json, int sourceId) {
        if (TextUtils.isEmpty(json)) {
            LOG.log('w', "No configuration to load from source %d", sourceId);
            return false;
        }
        Map<String, Object> values;
        try {
            // Valid JSON that is not an object fails here too and keeps the current config.
            values = JsonUtils.parseMap(json);
        } catch (JSONException e) {
            LOG.logException('e', "Bad configuration from source %d", e, sourceId);
            return false;
        }
        Config loaded = new ConfigMap(values, sourceId);
        // The config is set before notifying, so a listener calling getConfig sees the new one.
        config = loaded;
        LOG.log('d', "Loaded configuration from source %d", sourceId);
        notifyListeners(loaded);
        return true;
    }

    /**
     * Lays the stored or fetched JSON over the bundled asset config, key by key, and returns the
     * result as JSON. Either may be null. With hardening on, the asset's sensitiveData section is
     * kept whatever the JSON says.
     */
    public String buildConfigJson(Config assetConfig, String json, boolean hardening) throws JSONException {
        Map<String, Object> merged = new HashMap<>();
        if (assetConfig != null) {
            // The overlay works on top-level keys only. A section in the JSON replaces the asset's
            // whole section rather than merging into it.
            merged.putAll(assetConfig.getMap());
        }
        if (!TextUtils.isEmpty(json)) {
            merged.putAll(JsonUtils.parseMap(json));
        }
        if (hardening && assetConfig != null && assetConfig.contains("sensitiveData")) {
            // sensitiveData is put back after the overlay, so the JSON can neither change nor drop
            // it.
            merged.put("sensitiveData", assetConfig.getMap().get("sensitiveData"));
        }
        return new JSONObject(merged).toString();
    }

    /**
     * Decides whether this session is monitored and hands the answer to callback. A device is in
     * when its stable draw, taken from its persistent id, falls under deviceRatio; the session is
     * in when a fresh draw falls under sessionRatio. A missing ratio lets everything in.
     */
    public static void decideMonitorSession(Context context, Integer deviceRatio, Integer sessionRatio,
                                            Transformer<Boolean, Void> callback) {
        boolean monitor = true;
        if (deviceRatio != null) {
            String deviceId = new DeviceIdentity().getDeviceId(context);
            // Clearing the sign bit keeps the percent in 0..99 even for negative hashes. The same
            // id always gives the same percent.
            int devicePercent = (deviceId.hashCode() & Integer.MAX_VALUE) % 100;
            monitor = devicePercent < deviceRatio;
        }
        // A device left out skips the session draw.
        if (monitor && sessionRatio != null) {
            monitor = randomPercent() < sessionRatio;
        }
        LOG.log('d', "monitor session: %b (device ratio %s, session ratio %s)", monitor, deviceRatio, sessionRatio);
        callback.apply(monitor);
    }

    /**
     * A random percentage, 0 to 99: a draw is under a ratio r in r percent of the cases.
     */
    public static int randomPercent() {
        return RANDOM.nextInt(100);
    }

    /**
     * Event types by their labels; unknown labels are skipped.
     */
    public static Collection<EventType> parseMaskTypes(List<String> names) {
        Collection<EventType> types = new HashSet<>();
        for (String name : names) {
            // Labels are matched exactly. Repeated labels collapse in the set.
            EventType type = EventType.BY_NAME.get(name);
            if (type != null) {
                types.add(type);
            } else {
                LOG.log('w', "Unknown action type %s", name);
            }
        }
        return types;
    }

    /**
     * A config with no values, so every reader gets its defaults.
     */
    public static Config createDefaultConfig() {
        // Source id 1 is in ALL_SOURCE_IDS, so listeners using that set accept this config.
        return new ConfigMap(new HashMap<String, Object>(), 1);
    }
}
