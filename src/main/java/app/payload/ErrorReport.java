package app.payload;

import app.json.JsonConvertible;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * The description of a debug event: its id, time, message, error message and the events before
 * it.
 */
public class ErrorReport implements JsonConvertible {
    public final int depth;
    public final long duration;
    public final String name;
    public final String target;
    public final Collection<String> parent;

    public ErrorReport(Builder b) {
        this.depth = b.depth;
        this.duration = b.duration;
        this.name = b.name;
        this.target = b.target;
        this.parent = b.parent;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", depth);
            json.put("timestamp", duration);
            json.putOpt("message", name);
            json.putOpt("errorMessage", target);
            if (parent != null) {
                json.put("prev", new JSONArray(parent));
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    public static class Builder {
        public int depth;
        public long duration;
        public String name;
        public String target;
        public Collection<String> parent;

        public Builder withDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder withDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withTarget(String target) {
            this.target = target;
            return this;
        }

        public Builder withParent(Collection<String> parent) {
            this.parent = parent;
            return this;
        }

        public ErrorReport build() {
            return new ErrorReport(this);
        }
    }
}
