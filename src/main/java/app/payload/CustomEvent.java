package app.payload;

import app.json.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The description of a custom event reported by the app: its name, index and parameters.
 */
public class CustomEvent implements JsonConvertible {
    public final String name;
    public final int index;
    /**
     * This may be null, in which case the "payload" key is left out.
     */
    public final Map<String, Object> payload;

    public CustomEvent(String name, int index, Map<String, Object> payload) {
        this.name = name;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("index", index);
            if (payload != null) {
                json.put("payload", new JSONObject(payload));
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    @Override
    public String toString() {
        // This builds the full JSON again on every call.
        return toJson().toString();
    }
}
