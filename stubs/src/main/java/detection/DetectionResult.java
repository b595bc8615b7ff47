// Stand-in for a scan/detection library's DetectionResult and its Data (the library is not
// available); only the fields this project writes.
package detection;

import android.net.Uri;

import java.util.Map;

public class DetectionResult {
    public static class Data {
        public int width;
        public int height;
        public String symbology;
        public float x;
        public float y;
        public Object detection;
        public Uri uri;
        public Map<String, Object> featureMap;
        public Map<String, Object> detectionMeta;
        public Map<String, Object> segmentMap;
        public Map<String, Object> imageInfo;
    }
}
