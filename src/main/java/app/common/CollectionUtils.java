package app.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null-safe collection helpers.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The transformed items, without the null results; a null collection gives an empty list.
     */
    public static <I, O> List<O> mapNonNull(Collection<? extends I> items, Transformer<? super I, ? extends O> transformer) {
        List<O> result = new ArrayList<>();
        if (items != null) {
            for (I item : items) {
                // The transformer sees every item, null items included.
                O mapped = transformer.apply(item);
                if (mapped != null) {
                    result.add(mapped);
                }
            }
        }
        return result;
    }

    public static <T> Collection<T> filterItems(Collection<T> items, FilterPredicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (predicate.apply(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> T lastElementOf(Collection<T> items) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items instanceof List) {
            // Lists answer by index. Other collections are walked to the end, so for a set "last"
            // means last in its iteration order.
            return lastItem((List<T>) items);
        }
        T last = null;
        Iterator<T> iterator = items.iterator();
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    public static <T> T lastItem(List<T> items) {
        return isNullOrEmpty(items) ? null : items.get(items.size() - 1);
    }

    /**
     * Same elements in any order; two nulls are the same.
     */
    public static boolean isSameCollection(Collection<?> first, Collection<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Duplicates are not counted: [a, a, b] and [a, b, b] have equal sizes and contain each
        // other, so they count as the same.
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }

    /**
     * Same elements in the same order; two nulls are the same.
     */
    public static boolean isSameSequence(List<?> first, List<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        // List.equals compares element by element, in order.
        return first.equals(second);
    }

    public static <T> boolean containsAnyOf(Collection<T> collection, Collection<T> candidates) {
        if (collection == null || candidates == null) {
            return false;
        }
        for (T candidate : candidates) {
            // Stops at the first candidate found.
            if (collection.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hash that ignores order, so it agrees with isSameCollection.
     */
    public static int hashOf(Collection<?> collection) {
        int hash = 0;
        // Takes a non-null collection. Addition ignores order, and int overflow just wraps.
        for (Object item : collection) {
            hash += item != null ? item.hashCode() : 0;
        }
        return hash;
    }

    /**
     * The elements joined with ", ".
     */
    public static String toDisplayString(Collection<?> collection) {
        if (collection == null) {
            // A null collection prints as the text "null", an empty one as an empty string.
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        String separator = "";
        for (Object item : collection) {
            builder.append(separator).append(item);
            separator = ", ";
        }
        return builder.toString();
    }

    public static <T, R> R fold(Collection<T> items, Accumulator<? super T, R> accumulator, R initial) {
        R result = initial;
        // An empty collection returns initial unchanged. E.g. summing [1, 2, 3] from 0 gives 6.
        for (T item : items) {
            result = accumulator.accumulate(result, item);
        }
        return result;
    }
}
