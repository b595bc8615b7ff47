package agent2;

import android.app.Service;

/**
 * How the agent starts: the recording service whose manifest meta-data holds the settings.
 */
public interface StartupOptions {
    /**
     * May be null when the holder was built without a service class.
     */
    Class<? extends Service> getServiceClass();
}
