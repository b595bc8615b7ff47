package app.capture;

import android.graphics.Point;

import app.event2.EventInfo;
import app.event2.EventTypes;
import app.touch.TouchTarget;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;

/**
 * Remembers in the session state where the last touch was, so a Back key event can report it. It
 * runs after the view info is built, so a touch on a sensitive view (a password field, say) is
 * remembered at the position touch masking gave it, not where the finger was.
 */
public class EditTextProcessor extends BaseProcessor {

    public final SessionState sessionState;

    public EditTextProcessor(ServiceLocator serviceLocator, SessionState sessionState) {
        super(serviceLocator);
        this.sessionState = sessionState;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        // Only touches update the point; every other event goes on untouched.
        if (type != EventTypes.EventType.Touch) {
            return ProcessResult.Processed;
        }
        Point position = eventInfo.getTouchPosition();
        TouchTarget target = eventInfo.getViewInfo();
        // Without a touch position, the target's position is used; with neither, the last touch
        // point keeps its previous value.
        if (position == null && target != null) {
            position = target.getPosition();
        }
        if (position != null) {
            sessionState.setLastTouchPoint(position);
        }
        // This processor never discards an event.
        return ProcessResult.Processed;
    }
}
