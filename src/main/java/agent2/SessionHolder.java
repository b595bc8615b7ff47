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
    public final Class<? extends Service> session;

    public SessionHolder(Application application, Class<? extends Service> session) {
        this.application = application;
        this.session = session;
    }

    /**
     * The given service, or the built-in one when none is given.
     */
    public static Class<? extends Service> create(Application application, Class<? extends Service> session) {
        return session != null ? session : ClarisiteService.class;
    }

    @Override
    public Class<? extends Service> getSession() {
        return session;
    }
}
