package flutter.elements;

/**
 * Tells whether the application holds a permission.
 */
public interface PermissionChecker {
    /**
     * Returns true only when the named permission is currently granted.
     */
    boolean hasPermission(String permission);
}
