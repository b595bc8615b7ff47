package agent2;

import android.app.Application;
import android.app.Service;

import com.clarisite.mobile.ClarisiteService;

/**
 * Keeps the application and the recording service of the agent; created once and kept across
 * restarts.
 */
public class SessionHolder implements StartupOptions {
    public final Application application;
    public final Class<? extends Service> serviceClass;

    public SessionHolder(Application application, Class<? extends Service> serviceClass) {
        this.application = application;
        this.serviceClass = serviceClass;
    }

    /**
     * The given service, or the built-in one when none is given.
     */
    public static Class<? extends Service> resolveService(Application application, Class<? extends Service> serviceClass) {
        // Only a null serviceClass selects the built-in service.
        return serviceClass != null ? serviceClass : ClarisiteService.class;
    }

    @Override
    public Class<? extends Service> getServiceClass() {
        // The class exactly as the constructor received it, which may be null.
        return serviceClass;
    }
}
