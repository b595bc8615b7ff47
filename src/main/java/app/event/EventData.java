package app.event;

import android.view.View;

import app.tracking.ScreenTimers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The property bag that a topic carries over the bus: a name, the views and activity it concerns,
 * and named properties (see the listeners in EventDispatcher for the keys of each topic).
 */
public class EventData {
    /**
     * A concurrent map takes no null values, so putProperty removes the key on null instead.
     */
    public final Map<String, Object> properties = new ConcurrentHashMap<>();
    public String eventName;
    /**
     * No constructor sets it, so it stays 0 unless assigned.
     */
    public int typeId;
    public View view;
    public View contentView;
    public Class activityClass;

    public EventData(String eventName) {
        this.eventName = eventName;
    }

    /**
     * The object name is stored as the event name.
     */
    public EventData(Class<?> activityClass, String objectName) {
        this.activityClass = activityClass;
        this.eventName = objectName;
    }

    /**
     * An event built from a view alone has no name.
     */
    public EventData(View view) {
        this.view = view;
    }

    /**
     * The unload of a named screen with its timers, read by the PageUnload listener.
     */
    public static EventData pageUnload(String screenName, ScreenTimers timers) {
        EventData data = new EventData(screenName);
        // Stored under "PageUnloadMetrics"; null timers leave the property absent.
        data.putProperty("PageUnloadMetrics", timers);
        return data;
    }

    /**
     * A null value removes the property.
     */
    public void putProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public String getEventName() {
        return eventName;
    }

    public int getTypeId() {
        return typeId;
    }

    public View getView() {
        return view;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public String toString() {
        // Lists only the property keys, not their values.
        return "EventData{" + eventName + ", " + properties.keySet() + "}";
    }
}
