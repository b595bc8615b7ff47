package app.capture;

import app.common.ViewPixelCopier;
import app.event.EventBus;
import device.DeviceIdentity;

/**
 * Holds the capture engine with the bus and the session identity its captures go out under.
 */
public class CaptureController {

    /**
     * Public and final, so the engine, bus and identity stay fixed for the controller's lifetime
     * and are never replaced.
     */
    public final ViewPixelCopier engine;
    public final EventBus eventBus;
    public final DeviceIdentity identity;

    public CaptureController(ViewPixelCopier engine, EventBus eventBus, DeviceIdentity identity) {
        this.engine = engine;
        this.eventBus = eventBus;
        this.identity = identity;
    }
}
