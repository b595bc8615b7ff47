package agent2;

import app.event.EventBus;
import app.event.EventData;

/**
 * Reports an OutOfMemoryError caught on a capture or UI task as a non-fatal error event, instead
 * of letting it end the thread.
 */
public class OutOfMemoryHandler {
    public final EventBus eventBus;

    public OutOfMemoryHandler(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void onOutOfMemory(OutOfMemoryError error) {
        EventData data = new EventData("OutOfMemory");
        data.putProperty("exception", error);
        // The thread that caught the error, since this runs on that thread.
        data.putProperty("currentThread", Thread.currentThread());
        // Non-fatal, because the thread goes on after the report.
        data.putProperty("isFatalException", Boolean.FALSE);
        eventBus.dispatch(EventBus.Topic.Error, data);
    }
}
