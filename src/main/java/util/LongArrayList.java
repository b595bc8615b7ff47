/*
 * Growable list of primitive longs: add grows the backing array when it is full, drop trims from
 * the end, and get and set reach only indices below size.
 */
package util;

/**
 * Basic long collection backed by an array of long primitives. Implements a simple growing array algorithm.
 *
 */
public class LongArrayList {
    private int size;
    private long[] values;

    private LongArrayList(int capacity) {
        this.values = new long[capacity];
        this.size = 0;
    }

    public static LongArrayList create(int capacity) {
        return new LongArrayList(capacity);
    }

    private void grow() {
        if (size == values.length) {
            // New capacity is 1.8 times the old, but at least one more slot, so a list created
            // with capacity 0 grows to 1, then 2, 3, 5 (int of 5.4) and 9.
            int growth = Math.max(size + 1, (int)(size * 1.8));
            long[] buffer = new long[growth];
            System.arraycopy(values, 0, buffer, 0, size);
            values = buffer;
        }
    }

    public void add(long value) {
        grow();
        values[size++] = value;
    }

    public void drop(int amount) {
        if (amount > size) {
            throw new IndexOutOfBoundsException("Trying to drop " + amount
                    + " items from array of length " + size);
        }

        // Only the count shrinks; the dropped slots keep their values until add overwrites them.
        size -= amount;
    }

    public long get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }

        return values[index];
    }

    public void set(int index, long value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }

        values[index] = value;
    }

    public int size() {
        return size;
    }
}
