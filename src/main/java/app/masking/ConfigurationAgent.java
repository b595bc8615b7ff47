/*
 * Runs the startup configuration load on top of ConfigLoader and, once a configuration is
 * accepted, starts the features it enables. execute() lets the base class decide first and only
 * then calls loadConfig and resets the EventImpl counters. An exception there goes to notifyError
 * and clears ConfigLoader's class-wide fetch-in-progress flag. The fetched value arrives in
 * onSuccess, which calls applyConfiguration when handleConfigResult accepts it. applyConfiguration
 * notifies listeners in every case, but it marks the launch, runs the StartupHandler, collects
 * location and schedules the ANR monitor only when monitoring is on.
 */
package app.masking;

import android.content.Context;

import app.common.AssetReader;
import app.common.ConfigPreferences;
import app.common.LocationCollector;
import app.config.Config;
import app.config.FeatureRegistry;
import app.config.RemoteConfig;
import app.event.EventBus;
import app.event2.EventImpl;
import app.exception.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.monitoring.AnrMonitorRunnable;
import app.payload.DeviceInfo;
import app.reporting.ConfigFetcher;
import app.service.TaskScheduler;
import flutter.elements.PermissionChecker;
import flutter.elements.ServiceLocator;

public class ConfigurationAgent extends ConfigLoader {
    public static final Logger LOG = LoggerFactory.create(ConfigurationAgent.class);
    public final EventBus eventBus;
    public final FeatureRegistry features;
    public final StartupHandler startupHandler;
    public final PermissionChecker permissionChecker;

    /**
     * The base constructor takes its arguments in a different order: prefs come before scheduler,
     * and blob comes before reader. Keep that mapping in step when changing parameters.
     */
    public ConfigurationAgent(RemoteConfig store, ConfigFetcher fetcher, TaskScheduler scheduler, EventBus tracker, Context ctx, ConfigPreferences prefs, AssetReader reader, DeviceInfo profile, FeatureRegistry registry, StartupHandler handler, PermissionChecker checker, ServiceLocator contract, String blob, boolean remote, boolean callback) {
        super(store, fetcher, ctx, prefs, scheduler, profile, contract, remote, blob, reader,callback);
        eventBus = tracker;
        features = registry;
        startupHandler = handler;
        permissionChecker = checker;
    }

    public ConfigurationAgent(RemoteConfig store, ConfigFetcher fetcher, TaskScheduler scheduler, EventBus tracker, Context ctx, DeviceInfo profile, FeatureRegistry registry, StartupHandler handler, PermissionChecker checker, ServiceLocator contract, String blob, boolean remote, boolean callback) {
        // Builds ConfigPreferences and AssetReader from the same Context passed in.
        this(store, fetcher, scheduler, tracker, ctx, new ConfigPreferences(ctx), new AssetReader(ctx), profile, registry, handler, checker, contract, blob, remote, callback);
    }

    @Override
    public void onFailure(Throwable  throwable)
    {
        super.onFailure(throwable);
        LOG.log('e', "Fetching configuration could not start error %s",throwable.getMessage());
        notifyError(throwable);
    }

    @Override
    public boolean execute()
    {
        // When the base class declines to start, loadConfig is not called and the counters are
        // left as they were.
        if (!super.execute())
        {
            return false;
        }
        try {
            loadConfig();
            // Counters are reset only after loadConfig returns without throwing.
            EventImpl.resetCounters();
            return true;
        } catch (Exception e) {
            LOG.log('e', "Agent startup failed with exception %s", e.getMessage());
            notifyError(e);
            // The fetch-in-progress flag is static on ConfigLoader, so clearing it here affects
            // every loader instance.
            ConfigLoader.setFetchInProgress(false);
            return false;
        }
    }

    @Override
    public void onSuccess(boolean isServer, String config) {
        try {
            super.onSuccess(isServer,config);
            LOG.log('d', "Received response %b from service app configuration value %s", isServer, config);
            // The previously stored configuration string is passed to handleConfigResult together
            // with the new value, and that call decides whether to apply it.
            String oldCfg = storage.getString("clarisite_configuration");
            if(handleConfigResult(isServer,config,oldCfg))
            {
                applyConfiguration();
            }

        } catch (Throwable throwable) {
            // Any Throwable from the base call, handleConfigResult or applyConfiguration is caught
            // here, logged and passed to notifyError instead of leaving the callback.
            LOG.log('e', "Exception %s after receiving on configuration call back from server", throwable.getMessage());
            notifyError(throwable);
        }
    }

    public void addListener(ConfigLoadListener listener)
    {
        // Adds to the inherited listeners collection with no duplicate check.
        listeners.add(listener);
    }

    public final void scheduleAnrMonitor(Config cfg) {
        // Does nothing unless the anrDetection feature is enabled.
        if (features.isEnabled(Feature.anrDetection)) {
            try {
                AnrMonitorRunnable task = new AnrMonitorRunnable(eventBus, cfg);
                // Initial delay 0 and period 250, in the scheduler's unit. A SchedulingException
                // is only logged, so ANR monitoring stays off for this configuration.
                scheduler.scheduleRepeating(task, TaskScheduler.TaskType.Anr, 0L, 250L);

            } catch (SchedulingException e) {
                LOG.logException('e', "Failed scheduling AnrMonitorRunnable", e);
            }
        }
    }

    public void applyConfiguration() {
        Config cfg = remoteConfig.getConfig();
        // Checked before notifying, so listeners hear of the configuration even when monitoring is
        // off.
        boolean paused = isMonitoringOff(cfg);
        notifyListeners(cfg);
        if(paused)
        {
            return;
        }
        device.DeviceInfo.markLaunched(storage);
        this.startupHandler.run();
        // Location is collected once per applyConfiguration call, and only when locationReporting
        // is enabled.
        if (features.isEnabled(Feature.locationReporting)) {
            new LocationCollector().addLocation(deviceProfile, appContext, permissionChecker);
        }
        scheduleAnrMonitor(cfg);
    }



}
