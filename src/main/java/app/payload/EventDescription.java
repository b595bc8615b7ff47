package app.payload;

import android.graphics.Point;

import app.common.JsonUtils;
import app.event.EventType;
import app.event2.EventInfo;

import org.json.JSONObject;

import java.util.Collection;

/**
 * The description payload of a user event: the "control" payload of UiControl, built under the
 * names the description processors use.
 */
public class EventDescription extends UiControl {

    /**
     * The element is the JSON that UiControl's builder produced.
     */
    public EventDescription(JSONObject element) {
        super(element);
    }

    /**
     * A description of the given action on the given screen.
     */
    public static Builder of(EventType action, String screen) {
        // This is the usual entry point: an action and a screen. Everything else is optional.
        Builder builder = new Builder();
        builder.setAction(action);
        builder.setApplicationPage(screen);
        return builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends UiControl.ControlBuilder {

        /**
         * This writes straight into the control payload, for keys that UiControl has no setter
         * for. A later put with the same key replaces the earlier value.
         */
        public final Builder put(String key, Object value) {
            JsonUtils.putValue(controlObject(), key, value);
            return this;
        }

        public Builder setCategory(String category) {
            return put("category", category);
        }

        /**
         * This is stored through UiControl's segment setter, under the key that setter uses.
         */
        public Builder setFragment(boolean fragment) {
            setSegment(fragment);
            return this;
        }

        /**
         * These overrides only narrow the return type to Builder, so a chain can go on to the
         * setters defined here.
         */
        @Override
        public Builder setPrevApplicationPage(String previousScreen) {
            super.setPrevApplicationPage(previousScreen);
            return this;
        }

        public Builder setLabel(String label) {
            return put("label", label);
        }

        public Builder setActivity(String activity) {
            return put("activity", activity);
        }

        public Builder setTitle(String title) {
            return put("title", title);
        }

        /**
         * The texts become UiControl's view content, not a key of their own.
         */
        public Builder setTexts(Collection<String> texts) {
            setViewContent(texts);
            return this;
        }

        /**
         * The text is stored as UiControl's input.
         */
        public Builder setText(String text) {
            setInput(text);
            return this;
        }

        @Override
        public Builder setVisualName(String visualName) {
            super.setVisualName(visualName);
            return this;
        }

        public Builder setWidth(int width) {
            return put("width", width);
        }

        public Builder setHeight(int height) {
            return put("height", height);
        }

        /**
         * This goes through UiControl's location setter. setPosition below writes a separate
         * "position" key instead.
         */
        public Builder setPoint(Point point) {
            setLocation(point);
            return this;
        }

        /**
         * This sets UiControl's selected index.
         */
        public Builder setIndex(int index) {
            setSelectedIndex(index);
            return this;
        }

        /**
         * This is the same as the action set by of(); whichever call comes last wins.
         */
        public Builder setEventType(EventType type) {
            setAction(type);
            return this;
        }

        /**
         * Whether this is the first tap after the screen changed.
         */
        @Override
        public Builder setFirstTap(boolean firstTap) {
            super.setFirstTap(firstTap);
            return this;
        }

        @Override
        public Builder setClassName(String className) {
            super.setClassName(className);
            return this;
        }

        /**
         * This sets UiControl's component id, not a key named "id".
         */
        public Builder setId(String id) {
            setComponentId(id);
            return this;
        }

        @Override
        public Builder setTouchStart(EventInfo event) {
            super.setTouchStart(event);
            return this;
        }

        @Override
        public Builder setTouchEnd(EventInfo event) {
            super.setTouchEnd(event);
            return this;
        }

        @Override
        public Builder setSelector(String selector) {
            super.setSelector(selector);
            return this;
        }

        public Builder setPosition(Point position) {
            // A null position is passed on as a null value rather than skipped here.
            return put("position", position != null ? JsonUtils.pointToJson(position) : null);
        }

        public Builder setContentDescription(String description) {
            setDescription(description);
            return this;
        }

        public Builder setName(String name) {
            return put("name", name);
        }

        public Builder setSize(float size) {
            return put("size", size);
        }

        public Builder setKind(String kind) {
            return put("kind", kind);
        }

        @Override
        public EventDescription build() {
            // The payload is built by UiControl first and then wrapped again, so this returns an
            // EventDescription instead of a plain UiControl.
            return new EventDescription(super.build().toJson());
        }
    }
}
