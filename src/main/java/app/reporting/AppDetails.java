package app.reporting;

import android.app.Application;

/**
 * The application whose events the queue holds.
 */
public class AppDetails {
    /**
     * This only holds the reference given at construction.
     */
    public final Application application;

    public AppDetails(Application application) {
        this.application = application;
    }
}
