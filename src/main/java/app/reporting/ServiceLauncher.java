package app.reporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a service of the app with a request Intent.
 */
public class ServiceLauncher {

    /**
     * The Intent is pointed at the service class and started; jobId names the kind of work.
     */
    public static void startService(Context context, Class<? extends Service> serviceClass, int jobId, Intent work) {
        // setClass replaces any component the Intent already named, so the given service class is
        // the one started.
        work.setClass(context, serviceClass);
        context.startService(work);
    }
}
