package app.common;

/**
 * Tells whether an item is kept.
 */
public interface FilterPredicate<T> {
    /**
     * True keeps the item, false drops it.
     */
    boolean apply(T item);
}
