package app.json;

import org.json.JSONObject;

/**
 * A payload that serialises itself to JSON.
 */
public interface JsonConvertible {
    /**
     * PayloadBuilder.toJsonValue calls this before its Map, Collection and Enum checks.
     */
    JSONObject toJson();
}
