package app.config;

import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A config with no values: every read gives the default, every section is this same config, and
 * writes are ignored. Its source id, -1, is accepted by no listener.
 */
public final class EmptyConfig extends AbstractConfig {
    /**
     * One shared instance is enough, since the config holds no state and ignores writes.
     */
    public static final EmptyConfig INSTANCE = new EmptyConfig();

    private EmptyConfig() {
    }

    public static EmptyConfig getInstance() {
        return INSTANCE;
    }

    public static EmptyConfig getEmpty() {
        return INSTANCE;
    }

    @Override
    public <T> T get(String key, T defVal) {
        return defVal;
    }

    @Override
    public <T> T getValue(String key) {
        // Returning null makes the typed reads in AbstractConfig fall back to their defaults.
        return null;
    }

    @Override
    public Number getNumber(String key, Number defVal) {
        return defVal;
    }

    @Override
    public <T> Collection<T> getCollection(String key, Collection<T> defVal) {
        return defVal;
    }

    @Override
    public Config getChild(String key) {
        // Returning itself means chains such as getChild("a").getChild("b") never meet null.
        return this;
    }

    @Override
    public Collection<Config> getChildren(String key) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> getMap() {
        // The map is unmodifiable, so writing into it throws instead of changing anything.
        return Collections.emptyMap();
    }

    @Override
    public int getSourceId() {
        // -1 is not in ALL_SOURCE_IDS, so notifyListeners skips every listener that uses that set.
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean contains(String key) {
        return false;
    }

    @Override
    public void put(String key, Object value) {
    }

    @Override
    public void remove(String key) {
    }

    @Override
    public void merge(Config other) {
    }

    @Override
    public <T> T getFromContext(String key, T def) {
        return def;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return Collections.<Pair<String, Object>>emptyList().iterator();
    }
}
