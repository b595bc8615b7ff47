/*
 * Passes every event on as Processed without reading or changing it.
 */
package app.capture;

import app.event2.EventInfo;
import app.event2.EventTypes;

public class NoOpProcessor extends BaseProcessor {

    @Override
    public ProcessResult process(final EventInfo eventInfo, final EventTypes.EventType eventType) {
        return ProcessResult.Processed;
    }
}
