package app.payload;

import app.http.capture.HttpEvent;
import app.http.capture.HttpPayload;
import app.json.JsonConvertible;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * The description of a captured HTTP exchange; bodies are cut to the configured size.
 */
public class NetworkPayload implements JsonConvertible {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public final HttpEvent event;
    public final int maxPayloadSize;

    public NetworkPayload(HttpEvent event, int maxPayloadSize) {
        this.event = event;
        this.maxPayloadSize = maxPayloadSize;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("url", event.getUrl());
            json.putOpt("method", event.getMethod());
            // HttpEvent keeps the HTTP status in its port field
            json.put("status", event.getPort());
            json.put("duration", event.getDuration());
            json.put("startTime", event.getStartTime());
            json.put("library", event.getLibrary());
            // A null request or response is left out. A JSONException inside it ends the object
            // there, so later keys are not written.
            json.putOpt("request", toJson(event.getRequest()));
            json.putOpt("response", toJson(event.getResponse()));
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    public final JSONObject toJson(HttpPayload payload) throws JSONException {
        if (payload == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (payload.getHeaders() != null) {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> e : payload.getHeaders().entrySet()) {
                // Headers with a null name, such as a status line, or a null value list are
                // skipped.
                if (e.getKey() != null && e.getValue() != null) {
                    headers.put(e.getKey(), new JSONArray(e.getValue()));
                }
            }
            json.put("headers", headers);
        }
        byte[] body = payload.getBody();
        boolean truncated = payload.isTruncated();
        if (body != null) {
            // For example, a 1500-byte body with a limit of 1000 sends the first 1000 bytes and
            // sets truncated to true. A cut can split a multi-byte UTF-8 character, which then
            // decodes as a replacement character.
            int length = Math.min(body.length, maxPayloadSize);
            // This stays true if the capture itself was already cut short.
            truncated |= length < body.length;
            json.put("body", new String(body, 0, length, UTF_8));
        }
        // HttpPayload keeps the body size in its timestamp field
        json.put("size", payload.getTimestamp());
        json.put("truncated", truncated);
        return json;
    }
}
