/*
 * Attaches a view description payload to each user event and discards events for which none can be
 * built, while DOM events keep their own description.
 */
package app.capture;

import app.event.EventKind;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.EventDescription;
import app.touch.TouchTarget;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds view event descriptions for user events
 */
public class ViewEventTracker extends ViewDescriptionProcessor {
    public static Logger LOG = LoggerFactory.getLogger(ViewEventTracker.class);

    public ViewEventTracker() {
        super(new AtomicBoolean());
    }

    @Nullable
    @Override
    public ProcessResult process(EventInfo event, EventType type) {
        // a WebView's DOM snapshot keeps the description it came with
        if (event.getEventType() == EventKind.domEvent) {
            return ProcessResult.Processed;
        }

        // The description comes from the inherited builder first; touch events get a fallback
        // built from the touch target when the builder returns null.
        EventDescription locationInfo = buildEventDescription(type, event);

        if (locationInfo == null && EventType.Touch == type) {
            TouchTarget touchTarget = event.getViewInfo();
            // The label is null when the event has no device info, and the kind is always set to
            // View.
            String label = event.getDeviceInfo() != null ? event.getDeviceInfo().getLabel() : null;

            locationInfo = EventDescription.of(event.getActionType(), event.getScreenName())
                    .setPosition(touchTarget.getPosition())
                    .setName(label)
                    .setSize(touchTarget.getSize())
                    .setKind("View")
                    .build();
        }

        // Events that still have no description are discarded with a warning.
        if (locationInfo == null) {
            LOG.log('w', "Could not build a ViewDescription for " + event.getDeviceInfo());
            return ProcessResult.Discard;
        } else if (LOG.isDebugEnabled()) {
            LOG.log('i', "user Event %s", locationInfo);
        }

        event.setPayload(locationInfo);
        return ProcessResult.Processed;
    }
}
