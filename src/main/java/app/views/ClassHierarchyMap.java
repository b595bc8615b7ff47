package app.views;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap<Class, V> that supports lookups for a key match or up the Class hierarchy
 * to find an ancestor class.
 *
 */
@SuppressWarnings("serial")
public class ClassHierarchyMap<V> extends HashMap<Class<?>, V> {

    /**
     * Checks the HashMap and checks the Class<?> hierachy even if
     * not directly contained.
     *
     * @param key The class to search up the class hierarchy
     */
    @Override
    public boolean containsKey(Object key) {
        // First check the map directly
        if (super.containsKey(key)) {
            return true;
        }

        // Then move up the hierarchy
        if (key instanceof Class) {
            Class<?> keyClass = (Class<?>) key;

            // Any registered superclass or interface of the key counts as a match.
            for (Class<?> ancestorClass : keySet()) {
                if (ancestorClass.isAssignableFrom(keyClass)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public V get(Object key) {

        // First check the map directly
        V returnValue = super.get(key);
        // A key mapped directly to null falls through to the ancestor search.
        if (returnValue != null) {
            return returnValue;
        }

        // Then move up the hierarchy
        if (!(key instanceof Class)) {
            return null;
        }

        Class<?> keyClass = (Class<?>) key;

        Class<?> currentBestMatch = null;

        // Keeps the most specific registered ancestor: an entry replaces the current match only if
        // it is a subtype of it. With Object and View registered, a Button key gets the View value
        // whatever the iteration order.
        for (Map.Entry<Class<?>, V> entry : entrySet()) {
            if (entry.getKey().isAssignableFrom(keyClass)
                    && (currentBestMatch == null || currentBestMatch.isAssignableFrom(entry.getKey()))) {
                currentBestMatch = entry.getKey();
                returnValue = entry.getValue();
            }
        }

        return returnValue;
    }
}
