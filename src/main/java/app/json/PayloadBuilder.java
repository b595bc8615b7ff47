package app.json;

import app.event.EventKind;
import app.event2.ClickableView;
import app.event2.FrustrationSignal;
import app.event2.MaskingInfo;
import app.event2.TextElement;
import app.payload.AttributesPayload;
import app.payload.MemoryMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the model JSON of one event: who and what (app key, session, kind, screen, time), its
 * description payload, and the parts the capture chain attached.
 */
public class PayloadBuilder {
    public final JSONObject json = new JSONObject();
    public MemoryMetrics metrics;

    public static PayloadBuilder newBuilder() {
        return new PayloadBuilder();
    }

    public final PayloadBuilder put(String key, Object value) {
        // Null values are skipped, so the key is absent rather than JSON null. A later put with
        // the same key replaces the earlier value.
        if (value != null) {
            try {
                json.put(key, toJsonValue(value));
            } catch (JSONException e) {
                // the key is never null
            }
        }
        return this;
    }

    public static Object toJsonValue(Object value) {
        // This check comes first, so an enum such as StatsType becomes its own object rather than
        // its name.
        if (value instanceof JsonConvertible) {
            return ((JsonConvertible) value).toJson();
        }
        if (value instanceof Map) {
            JSONObject map = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null". putOpt leaves
                    // out entries whose value is null.
                    map.putOpt(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
                } catch (JSONException ex) {
                    // the key is never null
                }
            }
            return map;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof Enum) {
            // Enums that do not convert themselves are written as their toString.
            return value.toString();
        }
        // Strings, numbers, booleans and org.json values pass as they are.
        return value;
    }

    public PayloadBuilder appKey(String appKey) {
        return put("appKey", appKey);
    }

    public PayloadBuilder device(JSONObject device) {
        return put("device", device);
    }

    public PayloadBuilder sessionId(String sessionId) {
        return put("sessionId", sessionId);
    }

    public PayloadBuilder metrics(MemoryMetrics metrics) {
        // Metrics are held aside and written only by build, after the disabled keys are removed.
        this.metrics = metrics;
        return this;
    }

    public PayloadBuilder eventType(EventKind kind) {
        // A null kind leaves eventType out.
        return put("eventType", kind != null ? kind.getName() : null);
    }

    /**
     * The group (field-encryption) key of the event's encrypted texts.
     */
    public PayloadBuilder groupKey(String groupKey) {
        return put("encryptionKey", groupKey);
    }

    /**
     * The event's description payload.
     */
    public PayloadBuilder payload(Object payload) {
        return put("payload", payload);
    }

    public PayloadBuilder context(AttributesPayload context) {
        return put("context", context);
    }

    public PayloadBuilder clickableViews(Collection<ClickableView> views) {
        return put("clickableViews", views);
    }

    public PayloadBuilder texts(Collection<TextElement> texts, boolean flagged) {
        // textsFlagged is written only with texts. Null texts leave both keys out.
        if (texts != null) {
            put("texts", texts);
            put("textsFlagged", flagged);
        }
        return this;
    }

    public PayloadBuilder maskedViews(List<MaskingInfo> maskedViews) {
        return put("maskedViews", maskedViews);
    }

    public PayloadBuilder struggle(FrustrationSignal signal) {
        return put("struggle", signal);
    }

    public PayloadBuilder screen(Object screen) {
        return put("screen", screen);
    }

    public PayloadBuilder hasSnapshot(boolean hasSnapshot) {
        return put("hasSnapshot", hasSnapshot);
    }

    /**
     * The event's start time in ms.
     */
    public PayloadBuilder startTime(long time) {
        return put("timestamp", time);
    }

    /**
     * Values that go to the root as they are (the pending configuration and the extras).
     */
    public PayloadBuilder configuration(Map<String, Object> values) {
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // These go to the root last, so they replace earlier keys of the same name, such
                // as timestamp.
                put(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public PayloadBuilder sdkType(String sdkType) {
        return put("sdkType", sdkType);
    }

    /**
     * Adds the given root values and the metrics less the disabled ones.
     */
    public JSONObject build(Map<String, Object> values, Collection<String> disabledMetrics) {
        // Values come before metrics, so a "metrics" entry among them is replaced whenever metrics
        // are set.
        configuration(values);
        if (metrics != null) {
            JSONObject metricsJson = metrics.toJson();
            if (disabledMetrics != null) {
                for (String key : disabledMetrics) {
                    metricsJson.remove(key);
                }
            }
            put("metrics", metricsJson);
        }
        // This returns the builder's own object. Building again adds to the same JSON.
        return json;
    }
}
