package util;

/**
 * A factory interface for creating locks.
 */
public interface LockFactory {
    /**
     * Creates a lock for the given path.
     */
    Lock create(String path);
}
