package app.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Each type has a display label and a category: 0 tap, 1 scroll, others neither.
 */
public enum EventType {
    Back("Navigate back", 2),
    Activity("View Loaded", 4),
    Tap("Tap", 0),
    SetText("SetText", 3),
    LongPress("Long Press", 0),
    Swipe("Swipe", 1),
    ZoomOut("Zoom Out", 1),
    ZoomIn("Zoom In", 1),
    Scroll("Scroll", 1),
    Tilt("Tilt", 2),
    UnHandledException("UnHandledException", 4),
    Alert("Alert", 4),
    NonNative("NonNative", 4),
    PageUnload("PageUnload", 3),

    Background("Background", 2);


    /**
     * Keyed by label.
     */
    public static Map<String, EventType> BY_NAME = new HashMap<>();
    static {

        for (EventType et: values()) {
            BY_NAME.put(et.label, et);
        }
    }

    public String label;

    //0 for tap category, 1 for scroll category
    public int category;

    EventType(String label, int category) {
        this.label = label;
        this.category = category;
    }

    /**
     * Returns the shared NonNative constant for a name that is not a label; its own label stays,
     * as every holder of NonNative shares it.
     */
    public static EventType withName(String v) {
        return EventType.NonNative;
    }

    public static boolean isScrollCategory(EventType t) {
        if (null == t) return false;
        return 1 == t.category;
    }
    public static boolean isTapOrGesture(EventType t){
        return isTapCategory(t) || isScrollCategory(t);
    }
    public static boolean isTapCategory(EventType t) {
        if (null == t) return false;
        return 0 == t.category;
    }

    /**
     * Narrower than isTapCategory, which also covers other category 0 types.
     */
    public static boolean isTapOrLongPress(EventType t) {
        return t==Tap||t==LongPress;
    }

    @Override
    public String toString() {
        return label;
    }
}
