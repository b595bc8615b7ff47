package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The accessors of Config that are other names or typed forms of its basic ones, shared by
 * ConfigMap and EmptyConfig.
 */
public abstract class AbstractConfig implements Config {

    /**
     * A number value is turned into the boxed type of a number default; anything else is returned
     * as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T coerce(Object value, T defVal) {
        // Non-numbers, number defaults of the same type and non-number defaults pass through
        // unchanged, so a null value stays null.
        if (!(value instanceof Number) || !(defVal instanceof Number) || value.getClass() == defVal.getClass()) {
            return (T) value;
        }
        Number n = (Number) value;
        Object res;
        // An Integer 5 with a Long default becomes 5L. A Double 2.7 with an Integer default
        // becomes 2, because it is truncated, not rounded.
        if (defVal instanceof Integer) {
            res = n.intValue();
        } else if (defVal instanceof Long) {
            res = n.longValue();
        } else if (defVal instanceof Double) {
            res = n.doubleValue();
        } else if (defVal instanceof Float) {
            res = n.floatValue();
        } else if (defVal instanceof Short) {
            res = n.shortValue();
        } else if (defVal instanceof Byte) {
            res = n.byteValue();
        } else {
            // A number default of another class, such as BigDecimal, gets the value as it is.
            res = n;
        }
        return (T) res;
    }

    @Override
    public <T> T get(String key) {
        // The aliases below all lead to the basic reads (get with a default, getValue,
        // getCollection, getChild, getChildren, getMap, contains), which subclasses supply.
        return getValue(key);
    }

    @Override
    public <T> T getValue(String key, T defVal) {
        return get(key, defVal);
    }

    @Override
    public <T> T getOrDefault(String key, T defVal) {
        return get(key, defVal);
    }

    @Override
    public Object getObject(String key) {
        return getValue(key);
    }

    @Override
    public int getInt(String key, int defVal) {
        Object v = getValue(key);
        // Anything that is not a Number, including the string "5", gives the default. Fractions
        // are truncated.
        return v instanceof Number ? ((Number) v).intValue() : defVal;
    }

    @Override
    public Integer getInteger(String key, Integer defVal) {
        Object v = getValue(key);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defVal;
    }

    @Override
    public Long getLong(String key, Long defVal) {
        Object v = getValue(key);
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : defVal;
    }

    @Override
    public float getFloat(String key, float defVal) {
        Object v = getValue(key);
        return v instanceof Number ? ((Number) v).floatValue() : defVal;
    }

    @Override
    public boolean getBoolean(String key, boolean defVal) {
        Object v = getValue(key);
        // Only a real Boolean counts, so the string "true" gives the default.
        return v instanceof Boolean ? (Boolean) v : defVal;
    }

    @Override
    public String getString(String key, String defVal) {
        Object v = getValue(key);
        // Any non-null value gives its toString, so the number 5 gives "5".
        return v != null ? v.toString() : defVal;
    }

    @Override
    public <T> Collection<T> getValues(String key, Collection<T> defVal) {
        return getCollection(key, defVal);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, List<T> defVal) {
        // Reading with a null default tells a missing key apart from a supplied default.
        Collection<T> c = getCollection(key, null);
        if (c == null) {
            return defVal;
        }
        // A List is returned itself. Any other collection is copied into a new list.
        return c instanceof List ? (List<T>) c : new ArrayList<T>(c);
    }

    @Override
    public <T> Set<T> getSet(String key, Set<T> defVal) {
        Collection<T> c = getCollection(key, null);
        // This is always a new set, so duplicates in the stored list collapse.
        return c != null ? new HashSet<T>(c) : defVal;
    }

    @Override
    public Config getSection(String key) {
        return getChild(key);
    }

    @Override
    public Config section(String key) {
        return getChild(key);
    }

    @Override
    public Config getSubConfig(String key) {
        return getChild(key);
    }

    @Override
    public Collection<Config> getSections(String key) {
        return getChildren(key);
    }

    @Override
    public Map<String, Object> getValues() {
        return getMap();
    }

    @Override
    public Map<String, Object> toMap() {
        return getMap();
    }

    @Override
    public Map<String, Object> getData() {
        return getMap();
    }

    @Override
    public boolean hasKey(String key) {
        return contains(key);
    }

    @Override
    public boolean has(String key) {
        return contains(key);
    }
}
