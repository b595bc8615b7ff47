package agent2;

import android.content.Context;

/**
 * Holds the application context of the running session.
 */
public final class AppContextHolder {
    /**
     * Volatile, so a context set on one thread is seen on others. It is null before set and after
     * clear.
     */
    private static volatile Context context;

    private AppContextHolder() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void clearContext() {
        context = null;
    }

    public static Context getContext() {
        return context;
    }
}
