package result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import detection.DetectionResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Rect, PointF and Uri are plain Java in android-all, so no Robolectric is needed. */
public class ResultFactoryTest {

    @Test
    public void createsDataFromItsParts() {
        Map<String, Object> info = new HashMap<>();
        Uri uri = Uri.parse("file:///scan.png");
        // Rect(10, 20, 110, 70) gives width 100 and height 50; x and y come from the PointF, not
        // the rect.
        DetectionResult.Data data = ResultFactory.create(info, null, null, new Rect(10, 20, 110, 70),
                "QR", new PointF(1.5f, 2.5f), null, "payload", uri);

        assertEquals(100, data.width);
        assertEquals(50, data.height);
        assertEquals(1.5f, data.x, 0f);
        assertEquals(2.5f, data.y, 0f);
        assertEquals("QR", data.symbology);
        assertEquals("payload", data.detection);
        // The same map instance is kept.
        assertSame(info, data.imageInfo);
        assertSame(uri, data.uri);

        // All-null parts give zero sizes and positions, not an exception.
        DetectionResult.Data bare = ResultFactory.create(info, null, null, null, null, null, null, null, null);
        assertEquals(0, bare.width);
        assertEquals(0f, bare.x, 0f);
    }
}
