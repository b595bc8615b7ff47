// Stand-in for Fresco's ImagePerfState (here image.perf.state.PerfData; Fresco is served only as
// .aar files); only the members this project calls. It keeps nothing: the setters are no-ops, and
// no load status is ever recorded, so getStatus reports -1 (unknown), as Fresco does before one is set.
package image.perf.state;

import image.controller.ControllerParams;
import image.model.CloseableImage;
import image.request.ImageRequest;

public class PerfData {
    public void reset() {
    }

    public void resetTimestamps() {
    }

    public int getStatus() {
        return -1;
    }

    public void setSampling(boolean sampling) {
    }

    public void setStartTime(long time) {
    }

    public void setEndTime(long time) {
    }

    public void setRequestStartTime(long time) {
    }

    public void setCancelTime(long time) {
    }

    public void setFailureTime(long time) {
    }

    public void setSuccessTime(long time) {
    }

    public void setFinishTime(long time) {
    }

    public void setIntermediateTime(long time) {
    }

    public void setProducerSuccessTime(long time) {
    }

    public void setRequestId(String requestId) {
    }

    public void setCallerContext(Object callerContext) {
    }

    public void setControllerContext(ControllerParams.Context controllerContext) {
    }

    public void setError(Throwable error) {
    }

    public void setImage(CloseableImage image) {
    }

    public void setRequest(ImageRequest request) {
    }

    public void setProducerId(String producerId) {
    }

    public void setPrefetch(boolean prefetch) {
    }

    public void setSourceType(int sourceType) {
    }

    public void setSourceName(String sourceName) {
    }
}
