/*
 * For every event except debug events, applies the event's compression setting (when set) to the
 * located DeviceInfo and stores that DeviceInfo's JSON on the event.
 */
package app.capture;

import app.event2.EventInfo;
import app.event2.EventTypes;
import app.payload.DeviceInfo;
import flutter.elements.ServiceLocator;

public class MetadataProcessor extends BaseProcessor {

    public MetadataProcessor(final ServiceLocator serviceLocator) {
        super(serviceLocator);
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        if (type != EventTypes.EventType.Debug) {
            // The DeviceInfo is looked up on each call rather than kept in a field.
            final DeviceInfo deviceInfo = locator.getService(13);
            if (eventInfo.getCompressionSetting() != null) {
                deviceInfo.setCompressionValues(eventInfo.getCompressionSetting());
            }
            eventInfo.setDeviceJson(deviceInfo.toJson());
        }

        return ProcessResult.Processed;
    }
}
