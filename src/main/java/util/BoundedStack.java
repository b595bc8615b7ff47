package util;

import androidx.core.util.Pools;

/**
 * Very simple thread-safe bounded pool.
 *
 */
public class BoundedStack<T> implements Pools.Pool<T> {
    /**
     * Works as a stack: acquire returns the most recently released instance.
     */
    private final Object[] items;
    private int size = 0;

    public BoundedStack(int capacity) {
        this.items = new Object[capacity];
    }

    /**
     * Release a resource to the pool.
     * @param instance instance to release
     * @return true if the instance could be released, false otherwise (if pool has reached its capacity)
     */
    @Override
    public synchronized boolean release(T instance) {
        // A full pool rejects the instance. With capacity 0, every release is rejected.
        if (size == items.length) {
            return false;
        }

        items[size] = instance;
        size++;

        return true;
    }

    /**
     * Get a resource from the pool.
     * @return resource instance if the allocation was successful, or null indicating pool is empty
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized T acquire() {
        if (size == 0) {
            return null;
        }

        size--;

        T instance = (T) items[size];

        // Clearing the slot keeps the pool from holding a reference to a handed-out instance.
        items[size] = null;

        return instance;
    }

    public synchronized void clear() {
        // Only slots below size can hold references.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }

        size = 0;
    }
}
