/*
 * Creates mutable HashMaps either in one call, through the of overloads that put the given pairs
 * in argument order, or step by step through a Builder that hands out its map once.
 */
package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for creating and building maps.
 */
public class MapBuilder {
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();

    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> newMap() {
        return newHashMap();
    }

    /**
     * With a repeated key the later pair wins, since each put replaces the earlier value.
     */
    public static <K,V> Map<K,V> of(K k1, V v1) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        return map;
    }

    public static <K,V> Map<K,V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static <K,V> Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static <K,V> Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        return map;
    }

    public static <K,V> Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        return map;
    }

    public static <K,V> Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        Map<K, V> map = newMap();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        return map;
    }

    /**
     * put adds entries and returns the same builder for chaining; build returns the builder's own
     * map, not a copy, and closes the builder so that any later put or build throws
     * IllegalStateException.
     */
    public static final class Builder<K, V> {
        /**
         * Declared without type arguments; the typed put keeps entries to K and V.
         */
        private Map map = newHashMap();
        private boolean open = true;

        private Builder() {
        }

        public Map<K, V> build() {
            if (!open) {
                throw new IllegalStateException("Underlying map has already been built");
            }
            // The caller can still change the returned map; only the builder's own methods are
            // closed.
            open = false;
            return map;
        }

        public Builder<K, V> put(K key, V value) {
            if (!open) {
                throw new IllegalStateException("Underlying map has already been built");
            }
            this.map.put(key, value);
            return this;

        }
    }
}
