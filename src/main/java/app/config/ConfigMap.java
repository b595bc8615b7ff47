package app.config;

import android.text.TextUtils;
import android.util.Pair;

import app.common.ConfigLoader;

import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Application configuration. This class takes "." separated keys to look up
 * values resolving nested structures.
 */
public class ConfigMap extends AbstractConfig {
    /**
     * Splits keys on literal dots, so "config.version" becomes ["config", "version"].
     */
    public static final Pattern DOT_PATTERN = Pattern.compile("\\.");
    public static final Logger LOG = LoggerFactory.getLogger(ConfigMap.class);
    public final Map<String, Object> values;
    public final Map<String, Object> cache;
    public final int sourceId;
    public final ConfigLoader configLoader;

    /**
     * @param map     map holding the config values
     * @param sourceId id of the source this config came from
     */
    public ConfigMap(Map<String, Object> map, int sourceId) {
        this(map, sourceId, ConfigLoader.getInstance());
    }


    public ConfigMap(Map<String, Object> map, int sourceId, ConfigLoader configLoader) {
        // A null map becomes an empty map, so the other methods never need to null-check values.
        this.values = map != null ? map : new HashMap<>();
        this.cache = new HashMap<>();
        this.sourceId = sourceId;
        this.configLoader = configLoader;
    }

    /**
     * Gets a value for key. If the key exists but the value is null, return default value.
     *
     * @param key    the key can be nested deep in the map using "." notation. like config.version
     * @param defVal default value returned if the map does not contain the value for key
     * @return the value or default if it does not exist.
     */
    @Override
    public <T> T get(String key, T defVal) {
        return coerce(lookup(key, defVal, false), defVal);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getCollection(String key, Collection<T> defVal) {
        // Reads top-level keys only, without dotted paths or the cache. A value that is not a
        // collection gives defVal.
        Object o = values.get(key);

        return o instanceof Collection ? (Collection<T>) o : defVal;
    }

    @Override
    public Number getNumber(String key, Number defVal) {
        return get(key, defVal);
    }

    @Override
    public Config getChild(String key) {
        // A missing key or a scalar value gives EmptyConfig. A found map is wrapped as it is, so
        // writes through the child change this config, and the child keeps this source id.
        Object map = lookup(key, null, true);

        return map instanceof Map ? new ConfigMap((Map) map, sourceId) : EmptyConfig.getInstance();
    }

    /**
     * Walks a dotted key one segment at a time through nested maps. A non-null leaf is cached
     * under the full key and returned. With isSubfolder set, a nested map is returned instead.
     * Otherwise defVal is returned, including when the key exists with a null value.
     */
    @SuppressWarnings("unchecked")
    public final <T> T lookup(String key, T defVal, boolean isSubfolder) {
        // optimistically try cache first

        Object res = cache.get(key);

        // A cached entry stays until put is called with this exact key, or remove or merge runs.
        if (res != null) {
            return (T) res;
        }

        String[] paths = TextUtils.split(key, DOT_PATTERN);

        Map<String, Object> current = values;

        // For "a.b" with a={b:5}, current becomes a's map and then res is 5. For "a.b.c", segment
        // c is looked up in null, so res becomes null and the result is defVal.
        for (String p : paths) {
            Object o = current != null ? current.get(p) : null;
            // A JSON null counts as absent.
            o = o == JSONObject.NULL ? null : o;

            if (o instanceof Map) {
                current = (Map<String, Object>) o;
            } else {
                current = null;
                res = o;
            }
        }

        // Maps are never cached, because res is only set on non-map values.
        if (res != null) {
            cache.put(key, res);

            return (T) res;
        } else if (current != null && isSubfolder) {
            // return the nested map at key, unless the key resolved to the root map

            return !current.equals(values) ? (T) current : null;
        } else {
            return defVal;
        }
    }

    @Override
    public Map<String, Object> getMap() {
        return values;
    }

    @Override
    public int getSourceId() {
        return sourceId;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        // Iterates top-level entries only, each wrapped as a Pair.
        return new EntryIterator(values.entrySet().iterator());
    }

    public static class EntryIterator implements Iterator<Pair<String, Object>> {
        public final Iterator<Map.Entry<String, Object>> iterator;

        public EntryIterator(final Iterator<Map.Entry<String, Object>> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Pair<String, Object> next() {
            Map.Entry<String, Object> e = iterator.next();

            return new Pair<String, Object>(e.getKey(), e.getValue());
        }
    }


    @Override
    public <T> T getValue(String key) {
        return get(key, null);
    }

    /**
     * Merges in place and recursively. Maps merge key by key, collections are appended with
     * duplicates kept, and anything else is overwritten by from's value. A value from from is
     * stored by reference when to has no matching map or collection.
     */
    @SuppressWarnings("unchecked")
    public final void mergeInto(Map<String, Object> to, Map<String, Object> from) {
        for (Map.Entry<String, Object> o : from.entrySet()) {
            if (o.getValue() instanceof Map && to.get(o.getKey()) instanceof Map) {
                mergeInto((Map<String, Object>) to.get(o.getKey()), (Map<String, Object>) o.getValue());
            } else if (o.getValue() instanceof Collection && to.get(o.getKey()) instanceof Collection) {
                Collection<Object> collection = (Collection<Object>) to.get(o.getKey());

                collection.addAll((Collection<?>) o.getValue());

                to.put(o.getKey(), collection);
            } else {
                to.put(o.getKey(), o.getValue());
            }
        }
    }

    @Override
    public void remove(String key) {
        // Top-level keys only. An absent key throws.
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("key : " + key + " does not exist");
        }

        values.remove(key);
        cache.clear();
    }

    @Override
    public <T> T getFromContext(String key, T def) {
        // Reads the loader's configuration, not this map.
        return configLoader.loadConfiguration().get(key, def);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public void merge(Config config) {
        // A null config is ignored.
        if (config == null) {
            return;
        }

        Map<String, Object> other = config.getMap();

        mergeInto(values, other);
        cache.clear();

        LOG.log('d', "configurations merge result: %s", values.toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Config> getChildren(String key) {
        // Top-level key only. A non-collection gives an empty list, and elements that are not maps
        // are skipped.
        Object o = values.get(key);

        if (!(o instanceof Collection)) {
            return Collections.emptyList();
        }

        Collection<Config> configs = new ArrayList<>();

        for (Object p : (Collection<Object>) o) {
            if (p instanceof Map) {
                configs.add(new ConfigMap((Map<String, Object>) p, sourceId));
            }
        }

        return configs;
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
        // Drops the cached value for this exact key so the next get re-reads it.
        cache.remove(key);
    }
}
