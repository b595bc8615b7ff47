/*
 * Builds a DetectionResult.Data by copying each argument into its fields; width and height come
 * from the rectangle and x and y from the point only when those are non-null, otherwise those
 * fields keep their defaults. The maps, detection object and uri are stored by reference, so later
 * changes to them show in the result.
 */
package result;

import detection.DetectionResult;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.util.Map;

/**
 * Class that creates a detection/scan result from its parts.
 */

public class ResultFactory {
    public static DetectionResult.Data create(Map<String, Object> imageInfo, Map<String, Object> segmentMap, Map<String, Object> featureMap,
                           Rect detectionSize, String symbology, PointF pointF, Map<String, Object> detectionMeta,
                           Object detection, Uri uri) {
        DetectionResult.Data result = new DetectionResult.Data();
        if (detectionSize != null) {
            result.width = detectionSize.width();
            result.height = detectionSize.height();
        }

        result.symbology = symbology;

        if (pointF != null) {
            result.x = pointF.x;
            result.y = pointF.y;
        }

        result.detection = detection;
        result.uri = uri;
        result.featureMap = featureMap;
        result.detectionMeta = detectionMeta;
        result.segmentMap = segmentMap;
        result.imageInfo = imageInfo;

        return result;
    }
}
