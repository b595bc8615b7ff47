// Stand-in for Fresco's BaseControllerListener2 (here image.controller.BaseController; Fresco is
// served only as .aar files): every callback this project overrides, each doing nothing.
package image.controller;

public class BaseController<INFO> {
    public void onRequestStart(String id, Object callerContext, ControllerParams.Context extras) {
    }

    public void onRequestCancel(String id, ControllerParams.Context extras) {
    }

    public void onRequestFailure(String id, Throwable throwable, ControllerParams.Context extras) {
    }

    public void onRequestSuccess(String id, INFO imageInfo, ControllerParams.Context extras) {
    }

    public void onIntermediateImageSet(String id, INFO imageInfo) {
    }
}
