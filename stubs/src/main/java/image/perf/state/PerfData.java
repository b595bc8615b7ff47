// Stand-in for Fresco's ImagePerfState (here image.perf.state.PerfData; Fresco is served only as
// .aar files); only the members this project calls. It keeps what is set on it, by name; the load
// status is set by the PerfListener that is told of it, as Fresco's ImagePerfMonitor does, and is
// -1 (unknown) until then. toString gives the values set, for the listener to read.
package image.perf.state;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import image.controller.ControllerParams;
import image.model.CloseableImage;
import image.request.ImageRequest;

public class PerfData {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private int status = -1;

    public void reset() {
        values.clear();
        status = -1;
    }

    public void resetTimestamps() {
        for (Iterator<String> names = values.keySet().iterator(); names.hasNext(); ) {
            if (names.next().endsWith("Time")) {
                names.remove();
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSampling(boolean sampling) {
        values.put("sampling", sampling);
    }

    public void setStartTime(long time) {
        values.put("startTime", time);
    }

    public void setEndTime(long time) {
        values.put("endTime", time);
    }

    public void setRequestStartTime(long time) {
        values.put("requestStartTime", time);
    }

    public void setCancelTime(long time) {
        values.put("cancelTime", time);
    }

    public void setFailureTime(long time) {
        values.put("failureTime", time);
    }

    public void setSuccessTime(long time) {
        values.put("successTime", time);
    }

    public void setFinishTime(long time) {
        values.put("finishTime", time);
    }

    public void setIntermediateTime(long time) {
        values.put("intermediateTime", time);
    }

    public void setProducerSuccessTime(long time) {
        values.put("producerSuccessTime", time);
    }

    public void setRequestId(String requestId) {
        values.put("requestId", requestId);
    }

    public void setCallerContext(Object callerContext) {
        values.put("callerContext", callerContext);
    }

    public void setControllerContext(ControllerParams.Context controllerContext) {
        values.put("controllerContext", controllerContext);
    }

    public void setError(Throwable error) {
        values.put("error", error);
    }

    public void setImage(CloseableImage image) {
        values.put("image", image);
    }

    public void setRequest(ImageRequest request) {
        values.put("request", request);
    }

    public void setProducerId(String producerId) {
        values.put("producerId", producerId);
    }

    public void setPrefetch(boolean prefetch) {
        values.put("prefetch", prefetch);
    }

    public void setSourceType(int sourceType) {
        values.put("sourceType", sourceType);
    }

    public void setSourceName(String sourceName) {
        values.put("sourceName", sourceName);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
