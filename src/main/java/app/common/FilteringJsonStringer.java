/*
 * A JSONStringer that filters object members as they are written. key() checks skipKeys, values
 * and renames to decide what happens to the member, and sets flags that the following value() call
 * consumes. The flags cover one key-value pair only, so keys and values must be written in strict
 * pairs.
 */
package app.common;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class FilteringJsonStringer extends JSONStringer {

    public static final String ESCAPE_CHAR = "@@REPLACE_ME@@";

    public final Map<String, Object> values;
    public final Map<String, String> renames;
    public final Collection<String> skipKeys;
    public boolean skipValue = false;
    public boolean hasOverride = false;
    public Object overrideValue = null;

    public FilteringJsonStringer(Map<String, Object> values, Map<String, String> renames, Collection<String> skipKeys) {
        this.values = values;
        this.renames = renames;
        this.skipKeys = skipKeys;
    }

    @Override
    public JSONStringer key(String key) throws JSONException {
        // Skipping is checked first, so a skipped key is neither renamed nor overridden, and
        // nothing is written for it.
        if(skipKeys.contains(key)) {
            skipValue = true;
            return this;
        }
        if(values.containsKey(key)) {
            hasOverride = true;
            overrideValue = values.get(key);
        }
        if(renames.containsKey(key)) {
            return super.key(renames.get(key));
        }
        return super.key(key);
    }

    @Override
    public JSONStringer value(Object value) throws JSONException {
        try {
            Object toPut = hasOverride ? overrideValue : value;
            return !skipValue ? super.value(toPut) : this;
        }
        finally {
            // Cleared in finally so the flags never outlive one value, even when writing throws.
            skipValue = false;
            hasOverride = false;
            overrideValue = null;
        }
    }
}
