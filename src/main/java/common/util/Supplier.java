package common.util;

/**
 * Supplies a value each time it is asked.
 */
public interface Supplier<T> {
    /**
     * May return a different value on each call; nothing caches it.
     */
    T get();
}
