package app.payload;

import app.json.JsonConvertible;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Context attributes attached to a crash, payload or custom event.
 */
public class AttributesPayload implements JsonConvertible {
    public final Map<String, Object> attributes;

    public AttributesPayload(Map<String, ?> attributes) {
        // A copy, so later changes to the caller's map do not reach the payload; a null map throws
        // here.
        this.attributes = new HashMap<String, Object>(attributes);
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(attributes);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
