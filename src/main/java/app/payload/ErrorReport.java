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
    public final int id;
    public final long timestamp;
    public final String message;
    public final String errorMessage;
    public final Collection<String> previousEvents;

    /**
     * The builder's values are copied at build time, so later builder calls do not change this
     * report. The previousEvents collection is held as given, not copied.
     */
    public ErrorReport(Builder b) {
        this.id = b.id;
        this.timestamp = b.timestamp;
        this.message = b.message;
        this.errorMessage = b.errorMessage;
        this.previousEvents = b.previousEvents;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // An id or timestamp that was never set is written as 0.
            json.put("id", id);
            json.put("timestamp", timestamp);
            json.putOpt("message", message);
            json.putOpt("errorMessage", errorMessage);
            if (previousEvents != null) {
                // This is written under the short key "prev". The collection is read at this
                // moment, so earlier changes to it show up here.
                json.put("prev", new JSONArray(previousEvents));
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    public static class Builder {
        public int id;
        /**
         * There is no default time; build() without withTimestamp leaves it at 0.
         */
        public long timestamp;
        public String message;
        public String errorMessage;
        public Collection<String> previousEvents;

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        public Builder withTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder withPreviousEvents(Collection<String> previousEvents) {
            this.previousEvents = previousEvents;
            return this;
        }

        public ErrorReport build() {
            return new ErrorReport(this);
        }
    }
}
