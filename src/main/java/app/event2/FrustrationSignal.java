/*
 * Holds one frustration signal, made of its type plus an optional sequence flag and counter, and
 * serializes it to a JSON object keyed by each type's string value.
 */
package app.event2;

import app.json.JsonConvertible;
import app.logging.Logger;
import app.logging.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class FrustrationSignal implements JsonConvertible {
    public static Logger log = LoggerFactory.getLogger(FrustrationSignal.class);

    public enum FrustrationType {
        TOO_MANY_TILTS("tooManyTilts"),
        RAGE_CLICK("rageClick"),
        DEAD_CLICK("deadClick"),
        ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidation");

        public String value;

        FrustrationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public final FrustrationType type;
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;

    public FrustrationSignal(FrustrationType type, Boolean sequenceStarted, Integer sequenceCounter) {
        this.type = type;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null type throws NullPointerException here, since getValue is called on it.
            json.put("type", type.getValue());
            // org.json removes a key whose value is null, so a null flag or counter is left out of
            // the output rather than written as null.
            json.put("sequenceStarted", sequenceStarted);
            json.put("sequenceCounter", sequenceCounter);
        } catch (JSONException e) {
            // On JSONException the fields put so far are still returned.
            log.logWithException('e', "field to parse to JSONObject", e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Rebuilds the JSON on every call.
        return toJson().toString();
    }
}
