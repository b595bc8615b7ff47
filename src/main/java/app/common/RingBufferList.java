package app.common;

import java.lang.reflect.Array;
import java.util.AbstractList;

/**
 * A list of bounded size: once full, each add overwrites the oldest element. Elements are
 * listed oldest first.
 */
public class RingBufferList<T> extends AbstractList<T> {
    private final T[] items;
    private int start;
    private int size;

    @SuppressWarnings("unchecked")
    public RingBufferList(int capacity, Class<T> type) {
        // Capacity must be above zero, since add and get take positions modulo the array length.
        this.items = (T[]) Array.newInstance(type, capacity);
    }

    @Override
    public boolean add(T item) {
        // This is the slot after the newest element. When the list is full it is the oldest one,
        // at start, which gets overwritten.
        items[(start + size) % items.length] = item;
        if (size < items.length) {
            size++;
        } else {
            // When full, the oldest position moves one on, so the size stays at capacity.
            start = (start + 1) % items.length;
        }
        modCount++;
        return true;
    }

    @Override
    public T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        // With capacity 3 and start 2, index 0 is slot 2 and index 1 is slot 0.
        return items[(start + index) % items.length];
    }

    @Override
    public int size() {
        return size;
    }
}
