// Stand-in for Fresco's BaseRequestListener (here image.producer.BaseProducerListener; Fresco is
// served only as .aar files): every callback this project overrides, each doing nothing.
package image.producer;

import image.request.ImageRequest;

public class BaseProducerListener {
    public void onStart(ImageRequest request, String requestId, boolean isPrefetch) {
    }

    public void onSuccess(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
    }

    public void onFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
    }

    public void onCancel(String requestId) {
    }
}
