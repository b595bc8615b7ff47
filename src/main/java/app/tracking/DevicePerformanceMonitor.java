/*
 * Grades how well the device is doing from its battery level, average screenshot duration and
 * average network throughput, and decides whether its state is good enough. Samples flow through
 * accumulateNetworkSample, recordSnapshot and recordScreenshot into a PerformanceAggregator, and
 * the first two also copy the running averages onto the shared DeviceInfo. isDeviceStateGood
 * combines those averages with the current battery reading, stores a 0 to 100 grade on DeviceInfo
 * and then checks each threshold in turn. configure replaces the thresholds from the
 * performanceThresholds section and can install a device filter.
 */
package app.tracking;

import app.common.BatteryMonitor;
import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import app.config.Filter;
import app.config.FilterParser;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;
import app.payload.DeviceInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DevicePerformanceMonitor implements ConfigListener {

    public static final Logger LOGGER = LoggerFactory.getLogger(DevicePerformanceMonitor.class);

    /**
     * Only these DeviceInfo keys are considered when the configured device filter is matched.
     */
    public static final Set<String> FILTERED_DEVICE_KEYS = new HashSet<String>(Arrays.asList("manufacturer", "osName", "model", "connection", "core", "ram"));

    public final PerformanceAggregator aggregator;
    public final BatteryMonitor batteryProvider;
    public final FeatureRegistry featureFlags;
    public Filter deviceFilter;
    /**
     * These defaults equal the fallbacks in configure, so a missing config key leaves the limit
     * unchanged.
     */
    public int snapshotDurationThreshold = 200;
    public int networkLevelThreshold = 5;
    public int batteryLevelThreshold = 15;
    public final DeviceInfo deviceInfo;
    public int bestNetworkLevelThreshold = 400;


    public DevicePerformanceMonitor(final BatteryMonitor batteryProvider, final DeviceInfo deviceInfo, FeatureRegistry featureFlags) {
        this.batteryProvider = batteryProvider;
        this.deviceInfo = deviceInfo;
        this.featureFlags = featureFlags;
        aggregator = new PerformanceAggregator();
    }

    /**
     * Fraction by which lowVal falls short of highVal; a negative result, where lowVal exceeds
     * highVal, becomes 0.0. Example: (200, 150) gives 0.25, (200, 300) gives 0.0. highVal 0
     * divides a double by zero.
     */
    public final double computeRatio(final int highVal, final int lowVal) {
        final double ans = ((double) (highVal - lowVal)) / highVal;
        return ans < 0 ? 0.0 : ans;
    }

    /**
     * Averages three scores. Example: battery 80 gives 0.8, snapshot 100 ms against 200 gives 0.5,
     * network 200 against 400 gives 0.5, so the score is 0.6. A snapshot slower than its
     * threshold scores 0, and a network level above the best threshold scores 1.
     */
    public double computeScore(final int snapshotDuration, final int networkLevel, final int batteryLevel) {
        final double batteryScore = 1.0 - computeRatio(100, batteryLevel);
        final double snapshotDurationScore = computeRatio(snapshotDurationThreshold, snapshotDuration);
        final double networkLevelScore = 1.0 - computeRatio(bestNetworkLevelThreshold, networkLevel);
        return (snapshotDurationScore + batteryScore + networkLevelScore) / 3;
    }

    public void accumulateNetworkSample(final int bitsPerMs) {
        LOGGER.log('d', "accumulateNetworkPerMsSum, bitsPerMs=%d", bitsPerMs);
        // Zero and negative samples are dropped by the aggregator, but the average is still
        // written back to DeviceInfo.
        aggregator.addNetworkSample(bitsPerMs);
        deviceInfo.setAvgNetwork(aggregator.getAverageBitsPerMs());
    }

    public void recordSnapshot(final long duration) {
        LOGGER.log('d', "onSnapshot, duration=%d", duration);
        aggregator.addScreenshotDuration(duration);
        deviceInfo.setAvgCPU(aggregator.getAverageScreenshotDuration());
        // Memory ratio is the frame count divided by the snapshot count, so frames recorded
        // through recordScreenshot between snapshots raise it; for example, 6 frames over 3
        // snapshots gives 2.0.
        deviceInfo.setMemRatio(aggregator.getAverageScreenshotFrames());
    }

    public int getSnapshotDurationThreshold() {
        return snapshotDurationThreshold;
    }

    public void recordScreenshot() {
        aggregator.addScreenshotFrame();
    }


    public boolean isDeviceStateGood() {
        // The battery level is scaled by 100 and truncated: 0.157 gives 15, which passes the
        // default threshold of 15, while 0.149 gives 14 and fails it.
        final int batteryPercent = (int) (batteryProvider.getBatteryLevel() * 100);
        final double score = computeScore(aggregator.getAverageScreenshotDuration(), aggregator.getAverageBitsPerMs(), batteryPercent);
        // The grade is written before the feature check, so it is updated even when the thresholds
        // feature is off.
        deviceInfo.setPerformanceGrade((int) (score * 100));
        if (!featureFlags.isEnabled(Feature.performanceThresholds)) {
            LOGGER.log('w', "performanceThresholds feature close - aggregator=%s", aggregator);
            return true;
        }
        if (batteryPercent < batteryLevelThreshold) {
            LOGGER.log('w', "low batteryLevel- aggregator=%s", aggregator);
            return false;
        }
        int sampleNetworkCounter = aggregator.getNetworkSampleCount();
        // With no positive network samples the average is 0, so the count guard keeps an
        // unmeasured network from failing the check.
        if (sampleNetworkCounter > 0 && aggregator.getAverageBitsPerMs() < networkLevelThreshold) {
            LOGGER.log('w', "low getAvgBitsPerMs - aggregator=%s", aggregator);
            return false;
        }
        // The comparison is strict, so an average exactly at the threshold still passes.
        if (aggregator.getAverageScreenshotDuration() > snapshotDurationThreshold) {
            LOGGER.log('w', "high AvgScreenshotDuration - aggregator=%s", aggregator);
            return false;
        }
        // Without a filter, which is the case until a config supplies a device section, this check
        // never rejects.
        if (deviceFilter != null && deviceFilter.matches(deviceInfo, FILTERED_DEVICE_KEYS)) {
            LOGGER.log('w', "filter aggregator=%s", aggregator);
            return false;
        }
        LOGGER.log('d', "Device state look just fine aggregator=%s", aggregator);
        return true;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        Config section = config.getSection("performanceThresholds");
        // The cpuThreshold key sets the snapshot duration limit.
        this.snapshotDurationThreshold = section.getValue("cpuThreshold", 200);
        this.networkLevelThreshold = section.getValue("networkLevel", 5);
        this.batteryLevelThreshold = section.getValue("batteryLevel", 15);
        this.bestNetworkLevelThreshold = section.getValue("bestNetworkLevelThreshold", 400);

        Map<String, Object> filterMap = (Map<String, Object>) config.getObject("device");
        // Without a device section the filter parsed earlier is kept, not cleared.
        if (filterMap != null) {
            this.deviceFilter = new FilterParser().parseFilter(filterMap);
        }


        LOGGER.log('d', "on config: snapshotDurationThreshold=%d, networkLevelThreshold=%d, batteryLevelThreshold=%d", this.snapshotDurationThreshold, this.networkLevelThreshold, this.batteryLevelThreshold);
    }
}
