/*
 * Keeps a buffer of small context maps for recent events and attaches the nearest one to later
 * events that need it. Page-like events record a map under three kinds, and input events under
 * two. Crash, PayLoad and Custom events look up the nearest entry of their kind by start time and
 * wrap it as the event's session context. The shared RecentEventBuffer is the only state, so what
 * a crash or custom event receives depends on which events were processed before it.
 */
package app.capture;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.event.EventKind;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.event2.RecentEventBuffer;
import app.payload.AttributesPayload;
import app.views.ViewDetails;

public class DataCaptureProcessor extends BaseProcessor {
    /**
     * Passed in by the caller. Both recording and lookups use it, keyed by event kind and start
     * time.
     */
    public final RecentEventBuffer captureSink;

    public DataCaptureProcessor(RecentEventBuffer sessionEventCapture) {
        captureSink = sessionEventCapture;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        switch (type) {
        // These five types are recorded under custom, crashReport and rawCapture, so Custom events
        // can later find them as well as crashes and payloads. Each call builds a fresh map, so
        // the three kinds never share one mutable map.
        case Activity:
        case AppBackground:
        case Tilt:
        case Fragment:
        case Dialog: {
            // capture
            captureSink.recordPayload(EventKind.custom, buildCaptureMap(eventInfo), eventInfo.getStartTime());
            captureSink.recordPayload(EventKind.crashReport, buildCaptureMap(eventInfo), eventInfo.getStartTime());
            captureSink.recordPayload(EventKind.rawCapture, buildCaptureMap(eventInfo), eventInfo.getStartTime());
            break;
        }
        // Input events are not recorded under custom, so a Custom event's nearest context can only
        // come from page-like events.
        case Touch:
        case Key:
        case View: {
            // capture
            captureSink.recordPayload(EventKind.crashReport, buildCaptureMap(eventInfo), eventInfo.getStartTime());
            captureSink.recordPayload(EventKind.rawCapture, buildCaptureMap(eventInfo), eventInfo.getStartTime());
            break;
        }
        // When a crashReport entry is found it replaces any existing session context. When none is
        // found, the context is left as it was.
        case Crash: {
            // attach the nearest crash-report capture
            final Map<String, Object> customAttributes = captureSink.findNearestPayload(EventKind.crashReport, eventInfo.getStartTime());
            if (customAttributes != null) {
                AttributesPayload payload = new AttributesPayload(customAttributes);
                eventInfo.setSessionContext(payload);
            }
            break;
        }

        case PayLoad: {
            // get most recent raw
            final Map<String, Object> rawAttributes = captureSink.findNearestPayload(EventKind.rawCapture, eventInfo.getStartTime());
            if (rawAttributes != null) {
                AttributesPayload payload = new AttributesPayload(rawAttributes);
                eventInfo.setSessionContext(payload);
            }
            break;
        }
        // Unlike Crash and PayLoad, an existing session context wins here, and the buffer is
        // consulted only when none was set.
        case Custom: {
            if (eventInfo.getSessionContext() == null) {
                final Map<String, Object> customAttributes = captureSink.findNearestPayload(EventKind.custom, eventInfo.getStartTime());
                if (customAttributes != null) {
                    AttributesPayload payload = new AttributesPayload(customAttributes);
                    eventInfo.setSessionContext(payload);
                }
            }
            break;
        }
        }

        // Types not listed fall through the switch untouched, and no case discards.
        return ProcessResult.Processed;
    }

    /**
     * The map always holds action and applicationPage. componentId, visualName and selector are
     * added only when ViewDetails is present and the value is non-empty. For example, a view with
     * id btn and an empty label yields three keys: action, applicationPage and componentId.
     */
    public final Map<String, Object> buildCaptureMap(EventInfo eventInfo) {
        HashMap<String, Object> snapshot = new HashMap<>();

        snapshot.put("action", eventInfo.getActionType().toString());
        snapshot.put("applicationPage", eventInfo.getScreenInfo().getBestName());
        final ViewDetails deviceInfo = eventInfo.getDeviceInfo();

        if (deviceInfo != null) {
            final String id = deviceInfo.getId();
            if (!TextUtils.isEmpty(id)) {
                snapshot.put("componentId", id);
            }
            final String name = deviceInfo.getLabel();
            if (!TextUtils.isEmpty(name)) {
                snapshot.put("visualName", name);
            }
            final String selector = deviceInfo.getSelector();
            if (!TextUtils.isEmpty(selector)) {
                snapshot.put("selector", selector);
            }
        }
        return snapshot;
    }
}
