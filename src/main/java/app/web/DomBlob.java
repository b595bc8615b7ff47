package app.web;

import app.json.JsonConvertible;

import org.json.JSONObject;

/**
 * A serialized DOM snapshot of a WebView, sent as the description of a dom event.
 */
public class DomBlob implements JsonConvertible {
    public final JSONObject dom;

    public DomBlob(JSONObject dom) {
        this.dom = dom;
    }

    @Override
    public JSONObject toJson() {
        // Returns the held object itself, not a copy, so later changes to it are seen here.
        return dom;
    }
}
