package app.masking;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import app.logging.Logger;

/**
 * Debug-logs each component callback. Subclasses supply only the logger.
 */
abstract public class LoggingComponentCallbacks implements ComponentCallbacks2 {
    abstract public Logger getLogger();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getLogger().log('d', "Configuration changed %s", newConfig);
    }

    @Override
    public void onLowMemory() {
        getLogger().log('d', "Low memory");
    }

    /**
     * The level is logged as the raw ComponentCallbacks2 value; nothing here frees memory,
     * whatever the level.
     */
    @Override
    public void onTrimMemory(int level) {
        getLogger().log('d', "Trim memory level %d", level);
    }
}
