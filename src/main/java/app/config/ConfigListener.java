package app.config;

import java.util.Collection;

/**
 * A config listener can register itself for config changes.
 *
 */
public interface ConfigListener {
    /**
     * Indicates what property the listener needs from the config object.
     */
    Collection<Integer> getRequiredIds();

    /**
     * Applies the given configuration.
     */
    void configure(Config configuration);
}
