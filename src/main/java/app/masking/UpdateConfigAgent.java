/*
 * Fetches a configuration update on top of ConfigLoader and hands the raw configuration to a
 * CallbackDelegate once the result is accepted. execute() lets the base class decide first, then
 * builds a sender from the ServiceLocator's service 26. It then asks the fetcher to fetch, with
 * this object as the callback. onSuccess calls applyUpdate only when handleFetchResult returns
 * true. Failures are only logged.
 */
package app.masking;

import android.content.Context;

import app.common.ConfigPreferences;
import app.config.RemoteConfig;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.DeviceInfo;
import app.reporting.ClientSupport;
import app.reporting.ConfigFetcher;
import app.reporting.ServiceContract;
import app.service.TaskScheduler;
import agent2.CallbackDelegate;
import flutter.elements.ServiceLocator;

public class UpdateConfigAgent extends ConfigLoader {
    public static final Logger LOG = LoggerFactory.create(UpdateConfigAgent.class);

    public final CallbackDelegate updateCallback;

    public UpdateConfigAgent(RemoteConfig store, ConfigFetcher configFetcher, Context context, TaskScheduler scheduler, DeviceInfo deviceInfo, ServiceLocator serviceContract, boolean remote, CallbackDelegate callback) {
        // Passes null for blob and asset reader and true for the last flag, and builds its own
        // ConfigPreferences from the context.
        super(store,configFetcher, context, new ConfigPreferences(context), scheduler, deviceInfo, serviceContract, remote,null,null,true);
        updateCallback = callback;
    }

    @Override
    public void onFailure(Throwable throwable) {
        super.onFailure(throwable);
        LOG.log('s', "Fetching configuration for update could not start error %s", throwable.getMessage());
    }

    @Override
    public boolean execute() {


        if (!super.execute())
        {
            return false;
        }
        try {

            // If the service is not a ReportPayload the cast throws. Like any other exception
            // here, that clears the fetch-in-progress flag and returns false.
            AbstractSender sender = ClientSupport.createSender((ServiceContract.ReportPayload)serviceLocator.getService(26),serviceLocator);

            fetcher.fetchConfig(this, sender);
            return true;
        } catch (Exception e) {
            LOG.log('e', "Agent startup failed with exception %s", e.getMessage());
            setFetchInProgress(false);
            return false;
        }
    }

    @Override
    public void onSuccess(boolean isServer, String config) {
        try {
            super.onSuccess(isServer, config);
            LOG.log('d', "Received update configuration response %b from service app configuration value %s", isServer, config);
            if(handleFetchResult(isServer,config))
            {
                applyUpdate();
            }

        } catch (Exception throwable) {
            // Exceptions, including those from the delegate in applyUpdate, are only logged;
            // Errors are not caught here.
            LOG.log('s', "Exception %s after receiving update on configuration call back from server", throwable.getMessage());
        }


    }


    public final void applyUpdate() {
        updateCallback.onConfigurationUpdated(remoteConfig.getRawConfig());
    }

}
