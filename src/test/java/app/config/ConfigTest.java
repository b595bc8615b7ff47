package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.common.NetworkUtils;
import app.common.Transformer;
import app.event.EventType;
import app.payload.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void loadedWifiPolicyStopsUploadsOnMobileAndBadJsonIsRefused() {
        DeviceInfo device = new DeviceInfo();
        device.setConnection(NetworkUtils.ConnectionType.Mobile);
        RecordUploadPolicy policy = new RecordUploadPolicy(device);
        RemoteConfig remote = new RemoteConfig();
        remote.addListener(policy);

        assertTrue(remote.loadConfig("{\"recordAndUploadPolicy\":\"WiFi\"}", 0));
        // A WiFi policy on a mobile connection blocks uploads.
        assertFalse(policy.isUploadAllowed());
        // Bad or null JSON returns false and leaves the last loaded config in place, as the next
        // assert shows.
        assertFalse(remote.loadConfig("not json", 0));
        assertFalse(remote.loadConfig(null, 0));
        assertEquals("WiFi", remote.getConfig().get("recordAndUploadPolicy", ""));

        assertTrue(remote.loadConfig("{\"recordAndUploadPolicy\":\"RecordAllUploadWiFi\"}", 0));
        assertTrue(policy.isRecordAllowed());
        // Recording is allowed, but uploads still wait for WiFi.
        assertFalse(policy.isUploadAllowed());
    }

    @Test
    public void readsAfterRemoveOrMergeSeeTheNewValues() {
        ConfigMap config = new ConfigMap(new HashMap<String, Object>(), 0);
        config.put("a", 1);
        config.put("b", 1);
        assertEquals(Integer.valueOf(1), config.get("a", 0));
        assertEquals(Integer.valueOf(1), config.get("b", 0));

        // Merging overwrites b and leaves keys absent from the merged map, like a, untouched.
        config.merge(new ConfigMap(new HashMap<String, Object>(Collections.singletonMap("b", 2)), 0));
        assertEquals(Integer.valueOf(2), config.get("b", 0));
        assertEquals(Integer.valueOf(1), config.get("a", 0));
        config.remove("a");
        // After removal the default comes back.
        assertEquals(Integer.valueOf(0), config.get("a", 0));
    }

    @Test
    public void dottedKeysCoercionAndDefaults() {
        RemoteConfig remote = new RemoteConfig();
        assertTrue(remote.getConfig().isEmpty());
        remote.loadConfig("{\"a\":{\"b\":5,\"gone\":null},\"delay\":700,\"ratio\":1,\"list\":[\"x\",\"y\",\"x\"]}", 0);
        Config config = remote.getConfig();

        assertEquals(Integer.valueOf(5), config.get("a.b", 0));
        // A missing key, a path through a number, and a null value all give the default.
        assertEquals(Integer.valueOf(7), config.get("a.c", 7));
        assertEquals(Integer.valueOf(9), config.get("a.b.c", 9));
        assertEquals("d", config.get("a.gone", "d"));
        // 700 is read back as a Long and the integer 1 as the double 1.0.
        assertEquals(700L, config.getValue("delay", Long.valueOf(0)).longValue());
        assertEquals(1.0, config.getValue("ratio", 0.3).doubleValue(), 0);
        assertEquals(1.0f, config.getFloat("ratio", 0f), 0);
        assertTrue(config.getBoolean("missing", true));
        assertEquals(5, config.getSection("a").getInt("b", 0));

        Set<String> set = config.getSet("list", null);
        // The set drops the repeated "x", giving 2 values; the list keeps all 3.
        assertEquals(2, set.size());
        assertEquals(3, config.getList("list", null).size());

        Config none = config.getSection("none").getSection("deeper");
        // A missing section, even nested, is the shared EmptyConfig, and put on it is ignored.
        assertSame(EmptyConfig.getInstance(), none);
        none.put("k", 1);
        assertEquals(Integer.valueOf(3), none.getInteger("k", 3));
    }

    @Test
    public void listenersGetOnlyAcceptedSourcesInOrder() {
        List<String> calls = new ArrayList<>();
        RemoteConfig remote = new RemoteConfig();
        remote.addListener(new Recorder("remoteOnly", calls, 0));
        remote.addListener(new Recorder("both", calls, 0, 1));
        Recorder first = new Recorder("localFirst", calls, 1);
        // Prepending puts this listener ahead of those added earlier.
        remote.prependListener(first);

        remote.loadConfig("{}", 1);
        // Source 1 reaches only listeners that list id 1, in list order.
        assertEquals(Arrays.asList("localFirst", "both"), calls);
        calls.clear();
        remote.removeListener(first);
        remote.notifyListeners(new ConfigMap(null, 0));
        // Source 0 now reaches the listeners that list 0; the removed one is no longer called.
        assertEquals(Arrays.asList("remoteOnly", "both"), calls);
    }

    @Test
    public void fetchedJsonOverridesAssetButHardeningKeepsAssetSensitiveData() throws Exception {
        RemoteConfig remote = new RemoteConfig();
        remote.loadConfig("{\"a\":1,\"b\":1,\"sensitiveData\":{\"v\":\"asset\"}}", 1);
        Config asset = remote.getConfig();
        String fetched = "{\"a\":2,\"sensitiveData\":{\"v\":\"server\"}}";

        // Without hardening, fetched keys win and asset-only keys such as b are kept.
        JSONObject open = new JSONObject(remote.buildConfigJson(asset, fetched, false));
        assertEquals(2, open.getInt("a"));
        assertEquals(1, open.getInt("b"));
        assertEquals("server", open.getJSONObject("sensitiveData").getString("v"));
        JSONObject hardened = new JSONObject(remote.buildConfigJson(asset, fetched, true));
        assertEquals("asset", hardened.getJSONObject("sensitiveData").getString("v"));
        // With no asset config, the fetched values are used as they are.
        assertEquals(2, new JSONObject(remote.buildConfigJson(null, fetched, true)).getInt("a"));
    }

    @Test
    public void monitorDecisionFollowsRatiosAndMaskTypesByLabel() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Boolean> decisions = new ArrayList<>();
        Transformer<Boolean, Void> record = new Transformer<Boolean, Void>() {
            @Override
            public Void apply(Boolean monitor) {
                decisions.add(monitor);
                return null;
            }
        };
        RemoteConfig.decideMonitorSession(context, null, null, record);
        RemoteConfig.decideMonitorSession(context, 100, 100, record);
        RemoteConfig.decideMonitorSession(context, 0, 100, record);
        RemoteConfig.decideMonitorSession(context, 100, 0, record);
        // No ratios means monitor; a ratio of 0 on either side turns monitoring off.
        assertEquals(Arrays.asList(true, true, false, false), decisions);

        Collection<EventType> types = RemoteConfig.parseMaskTypes(Arrays.asList("Tap", "Long Press", "unknown"));
        // Names are matched by label, so "Long Press" maps to LongPress and unknown names are
        // dropped.
        assertEquals(2, types.size());
        assertTrue(types.contains(EventType.LongPress));
    }

    static class Recorder implements ConfigListener {
        final String name;
        final List<String> calls;
        final Collection<Integer> ids;

        Recorder(String name, List<String> calls, Integer... ids) {
            this.name = name;
            this.calls = calls;
            this.ids = Arrays.asList(ids);
        }

        @Override
        public Collection<Integer> getRequiredIds() {
            return ids;
        }

        @Override
        public void configure(Config configuration) {
            calls.add(name);
        }
    }
}
