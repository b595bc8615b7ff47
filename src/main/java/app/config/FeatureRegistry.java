package app.config;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Switches each feature on or off once, by drawing a percentage against its rate. The config's
 * "features" section may give a feature another rate ("features": {"clickmap": 50}); a feature
 * asked for before any config arrives is decided on its own rate.
 */
public class FeatureRegistry implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(FeatureRegistry.class);

    /**
     * A decision, once made, is kept for the life of this registry. Later configs never change it.
     */
    public final Map<Feature, Boolean> decisions = new EnumMap<>(Feature.class);

    public FeatureRegistry() {
    }

    public synchronized boolean isEnabled(Feature feature) {
        Boolean enabled = decisions.get(feature);
        if (enabled == null) {
            // A feature asked for before any config is decided on its own rate and then fixed.
            enabled = decide(feature, feature.getRate());
        }
        return enabled;
    }

    public final boolean decide(Feature feature, int rate) {
        // randomPercent is 0 to 99, so rate 50 is on about half the time, 0 is never on and 100 is
        // always on.
        boolean enabled = RemoteConfig.randomPercent() < rate;
        decisions.put(feature, enabled);
        LOG.log('d', "feature %s at rate %d is %s", feature, rate, enabled ? "on" : "off");
        return enabled;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public synchronized void configure(Config configuration) {
        Config rates = configuration.getSection("features");
        for (Feature feature : Feature.values()) {
            // Only features not yet decided take the rate from the config.
            if (!decisions.containsKey(feature)) {
                decide(feature, rates.getInt(feature.name(), feature.getRate()));
            }
        }
    }
}
