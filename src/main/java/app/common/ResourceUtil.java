package app.common;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    /**
     * The app's string resource of that name, or null when there is none.
     */
    public static String getStringResource(Context context, String name) {
        // getIdentifier gives 0 when the app's package has no string resource of that name.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
