/*
 * Loads the application configuration from a bundled asset and from storage, merges the two
 * through remoteConfig, and starts a fetch. It saves accepted JSON with some key fields removed.
 * loadConfig is the entry point: it fills the shared cachedConfig from the asset, loads the merge
 * of that with the stored JSON, then calls fetchConfig. handleConfigResult picks the newest usable
 * JSON, loads it and saves it, and reports failures to the registered listeners through
 * notifyError. The static fetchInProgress flag is shared by all instances; execute sets it and the
 * fetch callbacks clear it.
 */
package app.masking;

import android.content.Context;
import android.text.TextUtils;

import app.common.AssetReader;
import app.common.ConfigPreferences;
import app.common.JsonUtils;
import app.config.Config;
import app.config.FilterParser;
import app.config.ConfigMap;
import app.config.RemoteConfig;
import flutter.elements.ServiceLocator;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.DeviceInfo;
import app.reporting.ClientSupport;
import app.reporting.ConfigFetcher;
import app.reporting.ServiceConfig;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Loads, validates and stores the application configuration.
 */
public abstract class ConfigLoader implements AgentTask, ConfigFetcher.FetchCallback {

    public static final Logger LOG = LoggerFactory.getLogger(ConfigLoader.class);

    /**
     * Shared by every instance. loadConfig sets it from the asset only while it is null, and
     * handleConfigResult treats null or empty as having no base config to merge with.
     */
    public static Config cachedConfig;

    /**
     * Passed together with the device profile to the filter match in isDeviceExcluded; it holds
     * the single key performanceGrade.
     */
    public static final Set<String> deviceExcludedKeys = new HashSet<>(
            Collections.singletonList("performanceGrade"));

    public final ConfigFetcher fetcher;

    public final ServiceLocator serviceLocator;

    public final ConfigPreferences storage;

    public final TaskScheduler scheduler;

    public final Collection<ConfigLoadListener> listeners;

    /**
     * When true, an unreachable network during a fetch is tolerated and the local config is used
     * instead; see handleConfigResult.
     */
    public final boolean allowOffline;

    public final String assetPath;

    public final AssetReader assetReader;

    public final DeviceInfo deviceProfile;

    /**
     * Lets fetchConfig choose between asking the server and reusing the JSON already in storage.
     */
    public final boolean fetchFromServer;

    public final RemoteConfig remoteConfig;

    public final Context appContext;

    /**
     * One flag for the whole process, not one per instance. execute sets it; onSuccess, onFailure
     * and a rejected fetch in loadConfig clear it.
     */
    public static final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public ConfigLoader(RemoteConfig remoteConfig, ConfigFetcher fetcher, Context appContext,
                        ConfigPreferences storage, TaskScheduler scheduler, DeviceInfo deviceProfile,
                        ServiceLocator serviceLocator, boolean allowOffline, String assetPath,
                        AssetReader assetReader, boolean fetchFromServer) {
        this.remoteConfig = remoteConfig;
        this.fetcher = fetcher;
        this.appContext = appContext;
        this.storage = storage;
        this.scheduler = scheduler;
        // A copy-on-write list lets listeners be added or removed while notifyListeners or
        // notifyError iterates, with no ConcurrentModificationException.
        this.listeners = new CopyOnWriteArrayList<>();
        this.serviceLocator = serviceLocator;
        this.allowOffline = allowOffline;
        this.deviceProfile = deviceProfile;
        this.assetPath = assetPath;
        this.assetReader = assetReader;
        this.fetchFromServer = fetchFromServer;
    }

    public static void setFetchInProgress(boolean inProgress) {
        fetchInProgress.set(inProgress);
    }

    @Override
    public void onFailure(Throwable error) {
        // Releases the slot claimed by execute, so the next execute call can succeed.
        setFetchInProgress(false);
    }

    @Override
    public boolean execute() {
        // Claims the fetch slot atomically. It returns true and sets the flag only if no fetch is
        // marked in progress, so a second caller gets false until a callback clears it.
        return fetchInProgress.compareAndSet(false, true);
    }

    @Override
    public void onSuccess(boolean valid, String fetchedConfig) {
        // The result arguments are not read here; only the in-progress flag is cleared.
        setFetchInProgress(false);
    }

    /**
     * Removes encryption and hardening keys before the config is persisted.
     * resolvePublicKeyPersistency decides whether encryptionPublicKey is kept.
     * The resulting JSON config is stored to disk as a whole.
     */
    public void saveConfig(final String json) throws JSONException {
        final Map<String, Object> map = JsonUtils.parseMap(json);
        // A missing resolvePublicKeyPersistency counts as false, so encryptionPublicKey is
        // dropped. A present value must be a Boolean for the cast to succeed.
        boolean storePublicKey =
                map.containsKey("resolvePublicKeyPersistency") ? (Boolean) map.get("resolvePublicKeyPersistency") : false;
        // key, challengeKey and encryptedKey are stripped in every case. With
        // resolvePublicKeyPersistency true the list stays at these three and encryptionPublicKey
        // survives; otherwise it has four entries.
        List<String> props = new ArrayList<>();
        props.add("key");
        props.add("challengeKey");
        props.add("encryptedKey");
        if (!storePublicKey) {
            props.add("encryptionPublicKey");
        }
        // The alias map pairs encryptionPublicKey with sdkId and is handed to the serializer
        // together with the removal list.
        Map<String, String> alias = new HashMap<>();
        alias.put("encryptionPublicKey", "sdkId");
        final String cleanedJson = JsonUtils.toJsonStringWithAliases(map, alias, props);
        // Overwrites any earlier JSON under the same key that loadConfig, fetchConfig and
        // clearStoredConfig use.
        storage.putString("clarisite_configuration", cleanedJson);
    }

    /*
     * Notifies the corresponding listeners that the config has been loaded
     */
    public void notifyListeners(final Config config) {
        for (final ConfigLoadListener l : listeners) {
            // A listener is configured only when its required ids include the source id of this
            // config.
            if (l.getRequiredIds().contains(config.getSourceId())) {
                l.configure(config);
            }
        }
    }

    public boolean handleFetchResult(boolean valid, String config) throws JSONException {
        return handleConfigResult(valid, config, null);
    }

    public boolean handleConfigResult(boolean valid, String newConfig, String
            localConfig) throws JSONException {
        // Offline is recognised only for an invalid result whose text equals the
        // unreachable-network message, ignoring case. Any other failure message counts as a hard
        // error.
        boolean offline = !valid && "Network is unreachable".equalsIgnoreCase(newConfig);
        Throwable error;
        if (!valid) {
            // Fails at once unless offline execution is allowed and the failure is the
            // unreachable-network one.
            if (!allowOffline || !offline) {
                LOG.log('e', "Application configuration does not exist on server " +
                        "and there is no local configuration on the device storage. " +
                        "aborting...");
                error = new ConnectException(newConfig);
                notifyError(error);
                return false;
            }
            LOG.log('i', "Fetch config failed but offline execution is permitted and " +
                    "the error is recoverable");
            // Clearing the error text keeps it from being taken as config JSON below, so
            // localConfig is used instead.
            newConfig = null;
        }

        // A fetched config takes the place of the local one
        if (!TextUtils.isEmpty(newConfig)) {
            localConfig = newConfig;
        }

        if (!TextUtils.isEmpty(localConfig)) {
            // If current config doesn't exist try loading from the new config
            // because asset and cachedConfig objects were null or empty
            if (cachedConfig == null || cachedConfig.isEmpty()) {
                // With no base config the JSON is loaded on its own. For example, cachedConfig
                // null and a valid fetched JSON gives load, save and true, while a rejected load
                // reports Bad application configuration.
                if (remoteConfig.loadConfig(localConfig, 0)) {
                    saveConfig(localConfig);
                    return true;
                }
                error = new IllegalArgumentException("Bad application configuration");
                notifyError(error);
                return false;
            }
        }

        // Offline trace, with allowOffline true, localConfig empty and a non-empty cachedConfig:
        // cachedConfig is merged with the empty JSON, and if that loads, nothing is saved and true
        // is returned.
        if (cachedConfig != null && !cachedConfig.isEmpty()) {
            final String
                    mergedJson =
                    remoteConfig.buildConfigJson(cachedConfig, localConfig, isHardeningEnabled());

            if (remoteConfig.loadConfig(mergedJson, 0)) {
                // The new or local JSON is saved, not the merged result; offline with no local
                // config there is nothing new to save.
                if (!TextUtils.isEmpty(localConfig)) {
                    saveConfig(localConfig);
                }
                return true;
            } else {
                error = new IllegalArgumentException("Bad application configuration");
            }
        } else {
            // Reached when there is no base config and no new or local JSON, for example offline
            // with nothing stored.
            error = new IllegalArgumentException("No application configuration");
        }

        notifyError(error);
        return false;
    }

    public void clearStoredConfig() {
        // Stores null under the key that loadConfig reads. loadConfig calls this after a stored
        // config fails to load.
        storage.putString("clarisite_configuration", null);
    }

    public void notifyError(final Throwable e) {
        for (final ConfigLoadListener l : listeners) {
            // Every listener gets the error, whatever its required source ids.
            l.onError(e);
        }
    }

    public boolean isDeviceExcluded(final Config config) {
        boolean isExcluded = false;
        Config deviceConfig = config.getSection("device");

        // An empty device section means there is no filter, so the device is not excluded.
        if (!deviceConfig.isEmpty()) {
            final FilterParser parser = new FilterParser();
            // The device is excluded when the parsed filter does not match the device profile.
            isExcluded =
                    !parser
                            .parseFilter(deviceConfig.getData())
                            .matches(deviceProfile, deviceExcludedKeys);
        }
        return isExcluded;
    }

    public boolean isMonitoringOff(final Config config) {
        // True is returned both when monitoring is off and when the device is
        // excluded; in the second case monitoring is switched off in the config. False means
        // monitor.
        if (!config.getValue("monitorSession", Boolean.FALSE).booleanValue()) {
            // monitorSession defaults to false, so a missing key also ends here as monitoring off.
            return true;
        }
        if (isDeviceExcluded(config)) {
            // Both values are written into the config passed in, so later readers of that object
            // see monitoring disabled.
            config.put("isDeviceMonitored", Boolean.FALSE);
            config.put("monitorSession", Boolean.FALSE);
            return true;
        }
        return false;
    }

    public void loadConfig() {
        // Read first, because the merge below combines it with the asset config.
        final String cfg = storage.getString("clarisite_configuration");
        if (!TextUtils.isEmpty(cfg)) {
            LOG.log('d', "loaded configuration which was already stored to disk");
        }
        // The asset is read only while cachedConfig is still null. Because cachedConfig is static,
        // later calls reuse the parsed asset.
        if (!TextUtils.isEmpty(assetPath) && cachedConfig == null) {
            final String assetCfg = assetReader.readAssetText(assetPath);
            if (!TextUtils.isEmpty(assetCfg)) {
                try {
                    LOG.log('d', "loading configuration from asset folder");
                    // A JSON error leaves cachedConfig null, so the next call tries the asset
                    // again.
                    cachedConfig = new ConfigMap(JsonUtils.parseMap(assetCfg), 1);
                } catch (JSONException e) {
                    LOG.log('w', "Failed building configuration from %s", assetPath);
                }
            } else {
                LOG.log('s', "can't load config from assets folders %s", assetPath);
            }
        }
        // Skipped when neither the asset nor storage gave any config; the fetch below still runs.
        if (cachedConfig != null || !TextUtils.isEmpty(cfg)) {
            try {
                final String
                        configJson =
                        remoteConfig.buildConfigJson(cachedConfig, cfg, isHardeningEnabled());
                // On a successful load, service 3's domRecordingEnabled takes the loaded
                // takeSnapshot value, or true when it is absent. A rejected load clears the stored
                // JSON so it is not loaded again.
                if (remoteConfig.loadConfig(configJson, 1)) {
                    ServiceConfig sc = serviceLocator.getService(3);
                    sc.put("domRecordingEnabled", remoteConfig.getConfig().getValue("takeSnapshot", Boolean.TRUE));
                } else {
                    clearStoredConfig();
                }
            } catch (JSONException e) {
                LOG.log('w', "Failed building configuration from %s, using default configuration", cfg);
            }
        }

        try {
            // Runs even when the load above failed or was skipped.
            fetchConfig();
        } catch (RejectedExecutionException reE) {
            LOG.log('w', "Fetching configuration is already underway.");
            // Clears the shared flag so that a later execute call can claim it again.
            setFetchInProgress(false);
        }
    }

    public final void fetchConfig() {
        if (fetchFromServer) {
            LOG.log('d', "Attempting to fetch new configuration from server");
            // The loader passes itself as the callback; the sender is built from service 26 and
            // the locator.
            fetcher.fetchConfig(this, ClientSupport.createSender((ServiceContract.ReportPayload)
                    serviceLocator.getService(26),
                    serviceLocator));
        } else {
            String configJson = storage.getString("clarisite_configuration");
            LOG.log('d', "Using current existing configuration");
            // Without a server fetch, the stored JSON is reported as a valid result, which here
            // only clears the in-progress flag.
            onSuccess(true, configJson);
        }
    }

    public final boolean isHardeningEnabled() {
        ServiceConfig sc = serviceLocator.getService(3);
        // A missing setting counts as false. The result is passed to each buildConfigJson call in
        // this class.
        return sc.getOrDefault("sensitiveDataHardeningConfiguration", Boolean.FALSE).booleanValue();
    }
}
