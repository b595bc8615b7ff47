/*
 * Serializes a rule as a JSONObject with three keys: "parameters", a JSONArray holding one
 * JSONObject per map in iteration order, and "type" and "urlMatcher" as given.
 */
package app.selector;

import app.common.JsonUtils;
import app.json.JsonConvertible;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleJsonPayload implements JsonConvertible {
    public final Collection<Map<String, Object>> parameters;
    public final String type;
    public final String urlMatcher;

    public RuleJsonPayload(Collection<Map<String, Object>> parameters, String type, String urlMatcher) {
        this.parameters = parameters;
        this.type = type;
        this.urlMatcher = urlMatcher;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray metaDataArray = new JSONArray();
        for (Map<String, Object> map : this.parameters) {
            // Each map becomes its own JSONObject, so entries stay grouped per map instead of
            // being merged.
            metaDataArray.put(new JSONObject(map));
        }
        JsonUtils.putValue(json, "parameters", metaDataArray);
        JsonUtils.putValue(json, "type", this.type);
        JsonUtils.putValue(json, "urlMatcher", this.urlMatcher);
        return json;
    }
}
