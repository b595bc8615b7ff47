package agent2;

import app.config.Config;
import app.config.RemoteConfig;
import app.config.SessionAnalyzer;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ConfigLoadListener;

import java.util.Collection;

/**
 * Tells the app's callback how its session start went: once the configuration is applied the
 * session is initialized, then started when the configuration monitors it or excluded when not;
 * a start error fails it.
 */
public class SessionStateListener implements ConfigLoadListener {
    public static final Logger LOG = LoggerFactory.getLogger(SessionStateListener.class);
    public final RemoteConfig remoteConfig;
    public final SessionAnalyzer sessionAnalyzer;
    public final CallbackDelegate callbacks;

    public SessionStateListener(RemoteConfig remoteConfig, SessionAnalyzer sessionAnalyzer, CallbackDelegate callbacks) {
        this.remoteConfig = remoteConfig;
        this.sessionAnalyzer = sessionAnalyzer;
        this.callbacks = callbacks;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // Sent first on every applied configuration, before started or excluded.
        callbacks.onSessionInitialized();
        // A missing "monitorSession" counts as not monitored.
        if (config.getValue("monitorSession", Boolean.FALSE).booleanValue()) {
            callbacks.onSessionStarted(remoteConfig.getRawConfig());
            return;
        }
        // The config loader marks a device that its device filter excludes.
        String reason = config.getValue("isDeviceMonitored", Boolean.TRUE).booleanValue()
                ? "Session monitoring is turned off by configuration"
                : "Device is excluded by configuration";
        LOG.log('i', "Session excluded: %s", reason);
        callbacks.onSessionExcluded(reason, remoteConfig.getRawConfig());
    }

    @Override
    public void onError(Throwable th) {
        // A start error reaches only onSessionFailed; initialized is not sent.
        callbacks.onSessionFailed(th);
    }
}
