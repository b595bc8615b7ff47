package app.config;

import app.payload.DeviceInfo;

import java.util.Collection;

/**
 * A condition on the device profile.
 */
public interface Filter {
    /**
     * @param keysToIgnore device properties left out of the match: a condition on one of them
     *                     counts as met
     */
    boolean matches(DeviceInfo info, Collection<String> keysToIgnore);
}
