package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.JsonUtils;
import app.masking.UpdateConfigAgent;
import app.payload.DeviceInfo;
import app.tracking.DevicePerformanceMonitor;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilterTest {
    /**
     * Filter rules: manufacturer must be samsung or google, at least one of the "or" branches must
     * hold (RAM of at least 4096 or OS version of at least "10"), and performanceGrade is capped
     * at 30.
     */
    static final String CONFIG = "{\"monitorSession\":true,\"device\":{"
            + "\"manufacturer\":[\"samsung\",\"google\"],"
            + "\"or\":[{\"ram\":{\"min\":4096}},{\"osVersion\":{\"min\":\"10\"}}],"
            + "\"performanceGrade\":{\"max\":30}}}";

    /**
     * Sets only the four fields the filter reads; anything else stays at its default.
     */
    static DeviceInfo device(String manufacturer, int ram, String osVersion, int grade) {
        DeviceInfo info = new DeviceInfo();
        info.setManufacturer(manufacturer);
        info.setRam(ram);
        info.setOsVersion(osVersion);
        info.setPerformanceGrade(grade);
        return info;
    }

    /**
     * A new agent is built for each device, because the device info is passed only at
     * construction.
     */
    static boolean excluded(DeviceInfo info) throws Exception {
        UpdateConfigAgent loader = new UpdateConfigAgent(new RemoteConfig(), null,
                RuntimeEnvironment.getApplication(), null, info, null, false, null);
        return loader.isDeviceExcluded(new ConfigMap(JsonUtils.parseMap(CONFIG), 0));
    }

    @Test
    public void configLoaderExcludesDevicesOutsideTheFilter() throws Exception {
        // performanceGrade is left out of the match, so a grade of 80 does not exclude.
        assertFalse(excluded(device("Google", 2048, "13", 80)));
        // OS version "8.1.0" fails the "10" minimum, but 8192 RAM meets the RAM branch, so one
        // "or" branch is enough.
        assertFalse(excluded(device("samsung", 8192, "8.1.0", 80)));
        // Both "or" branches fail here: 2048 is below 4096 and "8.1.0" is below "10".
        assertTrue(excluded(device("google", 2048, "8.1.0", 10)));
        // The "or" holds, so only the manufacturer outside the list excludes this device.
        assertTrue(excluded(device("xiaomi", 8192, "13", 10)));
        // A device with no fields set is excluded rather than let through.
        assertTrue(excluded(new DeviceInfo()));

        UpdateConfigAgent loader = new UpdateConfigAgent(new RemoteConfig(), null,
                RuntimeEnvironment.getApplication(), null, device("xiaomi", 8192, "13", 10), null, false, null);
        Config config = new ConfigMap(JsonUtils.parseMap(CONFIG), 0);
        // The config says monitorSession true, but after an excluded device it reads false, so
        // isMonitoringOff writes the flag back into the config it is given.
        assertTrue(loader.isMonitoringOff(config));
        assertEquals(Boolean.FALSE, config.get("monitorSession", Boolean.TRUE));
    }

    @Test
    public void ignoringTheStaticKeysLeavesThePerformanceQuery() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) JsonUtils.parseMap(CONFIG).get("device");
        // The "device" object is parsed on its own here, without the loader.
        Filter filter = new FilterParser().parseFilter(map);
        // The monitor ignores manufacturer and ram, so only the grade can fail.
        assertTrue(filter.matches(device("xiaomi", 8192, "13", 20), DevicePerformanceMonitor.FILTERED_DEVICE_KEYS));
        // Grade 31 is over the max of 30, while 20 is under it.
        assertFalse(filter.matches(device("xiaomi", 8192, "13", 31), DevicePerformanceMonitor.FILTERED_DEVICE_KEYS));
    }

    @Test
    public void slowSnapshotsLowerTheGradeAndFastNetworksRaiseIt() {
        // Snapshot durations against 200 ms, network levels against the best level of 400.
        DevicePerformanceMonitor monitor = new DevicePerformanceMonitor(null, null, null);
        // A larger first argument gives a lower score when the other two arguments stay the same.
        assertTrue(monitor.computeScore(400, 400, 100) < monitor.computeScore(100, 400, 100));
        // A larger second argument gives a higher score when the other two arguments stay the
        // same.
        assertTrue(monitor.computeScore(100, 800, 100) > monitor.computeScore(100, 200, 100));
    }
}
