package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import device.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigPreferencesTest {

    @Test
    public void deviceIdIsStoredOnceAndReused() {
        Context context = RuntimeEnvironment.getApplication();
        String first = new DeviceIdentity().getDeviceId(context);
        assertNotNull(first);
        assertEquals(first, new DeviceIdentity().getDeviceId(context));
    }

    @Test
    public void nullRemovesAndFlagsDefaultToFalse() {
        ConfigPreferences preferences = new ConfigPreferences(RuntimeEnvironment.getApplication());
        preferences.putString2("stored", "{}");
        assertEquals("{}", new ConfigPreferences(RuntimeEnvironment.getApplication()).getString("stored"));
        preferences.putString2("stored", null);
        assertNull(preferences.getString("stored"));

        assertFalse(preferences.getBoolean("optOut"));
        preferences.putBoolean("optOut", true);
        assertTrue(preferences.getBoolean("optOut"));
    }
}
