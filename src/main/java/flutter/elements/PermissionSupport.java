package flutter.elements;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionSupport {

    private PermissionSupport() {
    }

    /**
     * A checker that asks the context whether the calling process holds the permission.
     */
    public static PermissionChecker createChecker(final Context context) {
        return new PermissionChecker() {
            @Override
            public boolean hasPermission(String permission) {
                // Outside an IPC call this checks the app's own permissions, since the caller is
                // then this process.
                return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        };
    }
}
