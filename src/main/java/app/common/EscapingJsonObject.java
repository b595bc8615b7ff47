/*
 * A JSONObject that remembers which keys were put and serializes only those, through a
 * FilteringJsonStringer that can drop, rename or override each member. Every put overload records
 * its key in keys, and toString walks those keys via writeKeys. putEscaped swaps each "/" in a
 * value for the ESCAPE_CHAR marker so the stringer writes it unescaped; toString turns each marker
 * back into "/" in the finished text. The static toJson helpers convert plain Java maps,
 * collections and enums into values the JSON classes accept.
 */
package app.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 *
 * Changes from {@link JSONObject}:
 *
 * * Escaping "/" with bogus string which will be replaced after translation by {@link FilteringJsonStringer}
 *
 */
public class EscapingJsonObject extends JSONObject {

    /**
     * Keys written by toString. They come out in this collection's iteration order, which for the
     * HashSet is not insertion order.
     */
    public final Collection<String> keys;
    /**
     * Per-key replacement values handed to the stringer: a key found here is written with this
     * value instead of the stored one.
     */
    public final Map<String, Object> values;
    /**
     * Output name for each stored key that has one.
     */
    public final Map<String, String> renames;
    /**
     * Keys left out of the output entirely, both name and value.
     */
    public final Collection<String> skipKeys;

    public EscapingJsonObject() {
        this.keys = new HashSet<String>();
        this.values = Collections.emptyMap();
        this.renames = Collections.emptyMap();
        this.skipKeys = Collections.emptyList();
    }

    /**
     * Starts with no members. The given maps steer the filtering, and only keys put afterwards are
     * written.
     */
    public EscapingJsonObject(Map<String, Object> objectValues, Map<String, String> renames, Collection<String> skipKeys) {
        this.keys = new HashSet<String>();
        this.values = objectValues;
        this.renames = renames;
        this.skipKeys = skipKeys;
    }

    /** Builds the object from the given map; the written keys are the map's keys */
    public EscapingJsonObject(Map<String, Object> source, Map<String, Object> objectValues, Map<String, String> renames, Collection<String> skipKeys) {
        // The source is converted by toJsonMap first, so a non-String key throws
        // IllegalArgumentException here.
        super(toJsonMap(source));
        // Uses the source map's own key set, so the written keys are the source's keys rather than
        // ones collected by put.
        this.keys = source.keySet();
        this.values = objectValues;
        this.renames = renames;
        this.skipKeys = skipKeys;
    }

    /** Wraps and replaces all occurrences with wrapped objects */
    public static EscapingJsonObject wrapObjects(JSONObject object, Collection<String> wrapInner) throws JSONException {
        // Copies each entry into a fresh object. Nested objects are wrapped recursively only under
        // keys named in wrapInner, at every depth; other nested objects and arrays are put as they
        // are.
        Iterator<String> it = object.keys();

        EscapingJsonObject obj = new EscapingJsonObject();

        while (it.hasNext()) {
            String key = it.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                if (wrapInner.contains(key)) {
                    value = wrapObjects((JSONObject) value, wrapInner);
                }
            }
            obj.put(key, value);
        }
        return obj;
    }

    /**
     * Null and any unsupported type become JSONObject.NULL, enums become their name, and
     * collections and maps are converted recursively. Wrappers and strings pass through unchanged;
     * for example a list [1, new Object()] becomes [1, NULL].
     */
    public static Object toJsonValue(Object value) {
        if(value == null) {
            return JSONObject.NULL;
        }
        else if(value instanceof Boolean) {
            return value;
        }
        else if(value instanceof Byte) {
            return value;
        }
        else if(value instanceof Character) {
            return value;
        }
        else if(value instanceof Double) {
            return value;
        }
        else if(value instanceof Float) {
            return value;
        }
        else if(value instanceof Integer) {
            return value;
        }
        else if(value instanceof Long) {
            return value;
        }
        else if(value instanceof Short) {
            return value;
        }
        else if(value instanceof String) {
            return value;
        }
        else if(value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        else if(value instanceof Collection) {
            return toJsonList((Collection<?>) value);
        }
        else if(value instanceof Map) {
            return toJsonMap((Map<?, ?>) value);
        }
        else {
            return JSONObject.NULL;
        }
    }

    public static Collection<Object> toJsonList(Collection<?> collection) {
        ArrayList<Object> list = new ArrayList<Object>((collection).size());
        for(Object value : collection) {
            list.add(toJsonValue(value));
        }
        return list;
    }

    /**
     * Creates a map of valid JSON values
     *
     * All entries of the map have values that are either Boolean, Byte, Character,
     * Double, Float, Integer, Long, Short, String, Collection, Map, NULL
     *
     */
    public static Map<String, Object> toJsonMap(Map<?, ?> map) {
        // Example: a map of "k" to an enum constant A becomes a map of "k" to the string "A".
        Map<String, Object> result = new HashMap<String, Object>((map).size());
        for(Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            String keyStr = (key instanceof String) ? (String) key : null;
            if(keyStr == null) {
                throw new IllegalArgumentException("Only maps with String key are supported");
            }

            result.put(keyStr, toJsonValue(entry.getValue()));
        }
        return result;
    }

    public JSONObject putEscaped(String name, String value) throws JSONException {
        recordKey(name);
        // A null value goes to super.put as null, which removes the name from the JSONObject. The
        // key stays recorded, however, so writeKeys later writes NULL for it. A value "a/b" is
        // stored with the marker in place of the slash.
        return super.put(name, value != null ? value.replace("/", FilteringJsonStringer.ESCAPE_CHAR) : null);
    }

    public final void recordKey(final String key) {
        keys.add(key);
    }

    public final void writeKeys(JSONStringer stringer) throws JSONException {
        stringer.object();
        for (String k : keys) {
            // A recorded key with no current value, for example after a null put, is written as
            // NULL rather than skipped.
            stringer.key(k).value(has(k) ? get(k) : NULL);
        }
        stringer.endObject();
    }

    @Override
    public JSONObject put(String name, double value) throws JSONException {
        recordKey(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        recordKey(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        recordKey(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        recordKey(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        recordKey(name);
        return super.put(name, value);
    }

    @Override
    public String toString() {
        try {
            // A new stringer per call, so its skip and override flags start clear each time.
            JSONStringer stringer = new FilteringJsonStringer(values, renames, skipKeys);
            writeKeys(stringer);

            String rawVal = stringer.toString();
            // Every marker in the output becomes "/", in keys as well as values. The contains
            // check avoids a copy when nothing was escaped.
            return rawVal.contains(FilteringJsonStringer.ESCAPE_CHAR) ? rawVal.replace(FilteringJsonStringer.ESCAPE_CHAR, "/") : rawVal;

        } catch(JSONException exception) {
        }
        // Reached only when serialization throws a JSONException, so callers can receive null.
        return null;
    }
}
