package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of a statistics event, carried as its payload.
 */
public enum StatsType implements JsonConvertible {
    DEVICE_STATS("deviceStats");

    private final String type;

    StatsType(String type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The payload is {"type": "deviceStats"} for DEVICE_STATS.
            json.put("type", type);
        } catch (JSONException e) {
            // a non-null key never fails
        }
        return json;
    }
}
