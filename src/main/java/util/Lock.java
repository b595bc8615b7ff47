package util;

/**
 * A lock that can be acquired and released.
 */
public interface Lock {
    /**
     * Acquires the lock.
     */
    void lock();

    /**
     * Attempts to acquire the lock and returns whether it succeeded.
     */
    boolean tryLock();

    /**
     * Resets the lock.
     */
    void reset();

    /**
     * Tags the lock with the given text.
     */
    void setTag(String tag);

    /**
     * Releases the lock.
     */
    void unlock();

    /**
     * Queries if the lock has been acquired.
     */
    boolean isLocked();
}
