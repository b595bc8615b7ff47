package app.web;

import app.event.EventType;

/**
 * A touch reported from inside a WebView by the hybrid bridge: its gesture type and time, and
 * the touched DOM element. A complete one carries its own snapshot data.
 */
public class TouchData {
    public final EventType eventType;
    public final long timestamp;
    /**
     * Says whether the touch carries its own snapshot data; the other fields are kept either way.
     */
    public final boolean complete;
    public final String label;
    public final String category;
    public final String text;
    public final String visualName;
    public final int width;
    /**
     * The touched element's size as the bridge reported it; no range is checked here.
     */
    public final int height;

    /**
     * Stores every value as given; none is checked, so the strings may be null.
     */
    public TouchData(EventType eventType, long timestamp, boolean complete, String label, String category, String text, String visualName, int width, int height) {
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.complete = complete;
        this.label = label;
        this.category = category;
        this.text = text;
        this.visualName = visualName;
        this.width = width;
        this.height = height;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getVisualName() {
        return visualName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
