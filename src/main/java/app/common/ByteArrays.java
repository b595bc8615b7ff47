package app.common;

import java.util.Collection;
import java.util.Iterator;

/**
 * Byte search and first-element helpers.
 */
public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * The index of the first occurrence of target lying wholly in data[from, toExclusive), or -1.
     */
    public static int indexOfInRange(byte[] data, byte[] target, int from, int toExclusive) {
        // last is the final start index where target still fits: toExclusive 10 and a target of
        // length 3 give 7. An empty target matches at the clamped start if that start is within
        // range.
        int last = Math.min(toExclusive, data.length) - target.length;
        outer:
        for (int i = Math.max(from, 0); i <= last; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static <T> T firstOrNull(Collection<T> items) {
        if (items == null) {
            return null;
        }
        Iterator<T> iterator = items.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
