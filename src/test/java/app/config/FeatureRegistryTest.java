package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.JsonUtils;
import app.masking.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureRegistryTest {

    @Test
    public void eachFeatureIsDecidedOnceFromItsRateOrTheConfigs() throws Exception {
        FeatureRegistry registry = new FeatureRegistry();
        // Asked before any config: decided on its own rate (0) and kept.
        assertFalse(registry.isEnabled(Feature.threadExecutor));

        registry.configure(new ConfigMap(JsonUtils.parseMap(
                "{\"features\":{\"rawCapture\":100,\"clickmap\":0,\"threadExecutor\":100}}"), 0));
        // A rate of 100 turns the feature on and a rate of 0 turns it off.
        assertTrue(registry.isEnabled(Feature.rawCapture));
        assertFalse(registry.isEnabled(Feature.clickmap));
        // cpuProfiling is not in the map, so it is decided on its own rate, which comes out on.
        assertTrue(registry.isEnabled(Feature.cpuProfiling));
        assertFalse(registry.isEnabled(Feature.anrDetection));
        // The config rate is 100, but the decision made earlier without a config still holds.
        assertFalse(registry.isEnabled(Feature.threadExecutor));

        registry.configure(new ConfigMap(JsonUtils.parseMap("{\"features\":{\"rawCapture\":0}}"), 0));
        // A later config with rate 0 does not reverse a feature that has already been decided.
        assertTrue(registry.isEnabled(Feature.rawCapture));
    }
}
