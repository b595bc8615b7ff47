package app.config;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.DeviceInfo;

import java.util.Collection;

/**
 * Keeps whether the current configuration monitors the session on this device.
 */
public class SessionAnalyzer implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(SessionAnalyzer.class);

    public final DeviceInfo deviceInfo;
    /**
     * Volatile so a value set by configure is seen by readers on other threads without locking.
     */
    public volatile boolean monitored;

    public SessionAnalyzer(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config configuration) {
        // A config without "monitorSession" leaves the session unmonitored.
        monitored = configuration.getValue("monitorSession", Boolean.FALSE).booleanValue();
        LOG.log('d', "session monitored: %b", monitored);
    }
}
