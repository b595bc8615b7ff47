package app.reporting;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session metadata that travels with each request to the reporting service.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionConfigTest {

    @Test
    public void metadataParcelsWithoutUserProperties() {
        SessionConfig config = new SessionConfig("http://127.0.0.1/report", "app-1", null, false, "session-1",
                null, null, false, null);

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; without this the read would start past the written
        // data.
        parcel.setDataPosition(0);
        // The instance id survives the parcel round trip with every optional argument null.
        assertEquals("session-1", SessionConfig.CREATOR.createFromParcel(parcel).getInstanceId());
    }
}
