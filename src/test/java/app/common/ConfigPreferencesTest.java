package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        // A second DeviceIdentity returns the same id, so it is stored, not kept per instance.
        assertEquals(first, new DeviceIdentity().getDeviceId(context));
    }
}
