package app.config;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration read from a map of JSON values: nested objects are maps, arrays are lists. Keys may
 * be dotted ("monitorMetrics.cpu") to reach into nested maps. Each config carries the id of its
 * source: 0 fetched from the server, 1 stored or bundled locally, 2 set at runtime.
 */
public interface Config extends Iterable<Pair<String, Object>> {

    /**
     * The ids of all three sources; every listener accepts configs from each.
     */
    Collection<Integer> ALL_SOURCE_IDS = Collections.unmodifiableList(Arrays.asList(0, 1, 2));

    /**
     * The value at key, or defVal when it is absent or null. A number is returned as the type of a
     * number default, so an Integer read with a Long default comes back as a Long.
     */
    <T> T get(String key, T defVal);

    <T> T get(String key);

    <T> T getValue(String key);

    <T> T getValue(String key, T defVal);

    <T> T getOrDefault(String key, T defVal);

    /**
     * In AbstractConfig this is the same as getValue(key).
     */
    Object getObject(String key);

    Number getNumber(String key, Number defVal);

    /**
     * In AbstractConfig, typed reads give defVal when the value is missing or of another kind.
     * Numbers are narrowed, not rounded.
     */
    int getInt(String key, int defVal);

    Integer getInteger(String key, Integer defVal);

    Long getLong(String key, Long defVal);

    float getFloat(String key, float defVal);

    boolean getBoolean(String key, boolean defVal);

    String getString(String key, String defVal);

    <T> Collection<T> getCollection(String key, Collection<T> defVal);

    <T> Collection<T> getValues(String key, Collection<T> defVal);

    <T> List<T> getList(String key, List<T> defVal);

    /**
     * A copy of the collection at key as a set (JSON arrays arrive as lists).
     */
    <T> Set<T> getSet(String key, Set<T> defVal);

    /**
     * The nested map at key as a config; never null, an empty config when absent.
     */
    Config getChild(String key);

    /**
     * In AbstractConfig, getSection, section and getSubConfig are other names for getChild.
     */
    Config getSection(String key);

    Config section(String key);

    Config getSubConfig(String key);

    Collection<Config> getChildren(String key);

    /**
     * In AbstractConfig this is another name for getChildren.
     */
    Collection<Config> getSections(String key);

    /**
     * The backing map itself, so changes to it change this config.
     */
    Map<String, Object> getMap();

    /**
     * In AbstractConfig, getValues, toMap and getData are other names for getMap.
     */
    Map<String, Object> getValues();

    Map<String, Object> toMap();

    Map<String, Object> getData();

    /**
     * The source id.
     */
    int getSourceId();

    boolean isEmpty();

    int size();

    boolean contains(String key);

    /**
     * In AbstractConfig, hasKey and has are other names for contains.
     */
    boolean hasKey(String key);

    boolean has(String key);

    void put(String key, Object value);

    void remove(String key);

    void merge(Config other);

    <T> T getFromContext(String key, T def);
}
