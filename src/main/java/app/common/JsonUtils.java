/*
 * Static helpers around org.json. They convert JSONObject and JSONArray trees into plain HashMaps
 * and ArrayLists, and turn maps back into filtered JSON text through EscapingJsonObject. They also
 * parse string values that hold nested JSON, turn Android Point, Rect and color values into small
 * JSON objects, and put values into JSON objects, logging failures instead of throwing. toMap and
 * toList call each other for nested structures, and parseObject and parseArray reuse them for
 * single map entries.
 */
package app.common;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.logging.Logger;
import app.logging.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static final Logger LOG = LoggerFactory.getLogger(JsonUtils.class);

    public static Object nullToString(Object in) {
        return in == null ? "NULL" : in;
    }


    public static String toJsonString(Map<String, Object> values, Collection<String> skipKeys) {
        // The map's keys become the written keys, with no value overrides. Keys in skipKeys are
        // dropped, and the result is null if serialization fails.
        return (new EscapingJsonObject(
                values,
                Collections.<String,Object>emptyMap(),
                Collections.<String,String>emptyMap(),
                skipKeys)).toString();
    }

    public static String toJsonStringWithAliases(Map<String, Object> values, Map<String, String> aliases, Collection<String> skipKeys) {
        // Same as toJsonString, but each key found in aliases is written under its alias: {"id":
        // 5} with aliases {"id": "userId"} gives {"userId":5}.
        return (new EscapingJsonObject(
                values,
                Collections.<String,Object>emptyMap(),
                aliases,
                skipKeys)).toString();
    }


    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Values other than nested arrays and objects are kept as they are, so JSONObject.NULL
            // entries stay NULL rather than becoming Java null.
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static Map<String, Object> parseMap(String jsonString) throws JSONException {
        // Throws JSONException when the text is not a JSON object, for example when it is a
        // top-level array.
        JSONObject jsonObject = new JSONObject(jsonString);
        return toMap(jsonObject);
    }

    public static JSONArray rectsToJson(Collection<Rect> rects){
        // A null collection gives null rather than an empty array.
        if (rects == null){
            return null;
        }
        JSONArray json = new JSONArray();

        for(Rect r : rects){
            // A null Rect element is added as the null that rectToJson returns for it.
            json.put(rectToJson(r));
        }

        return json;
    }

    public static JSONObject pointToJson(Point p){
        JSONObject ret = new JSONObject();
        // If a put fails, the partly filled object is still returned.
        try {
            ret.put("x", p.x);
            ret.put("y", p.y);
        } catch (JSONException e) {
            LOG.logException('e', "Failed creating json point object", e);
        }
        return ret;
    }

    public static JSONObject rectToJson(Rect r){
        if (r == null){
            return null;
        }
        JSONObject obj = new JSONObject();

        try {
            obj.put("x", r.left);
            obj.put("y", r.top);
            // Stores position and size rather than both corners: Rect(10, 20, 110, 70) gives x 10,
            // y 20, w 100, h 50.
            obj.put("h", r.bottom - r.top);
            obj.put("w", r.right - r.left);
            return obj;
        } catch (JSONException e) {
            LOG.logException('e', "Failed creating json point object", e);
        }

        // Reached only when a put fails.
        return null;
    }

    public static JSONObject colorToJson(Integer color){
        if (color == null){
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("r", Color.red(color));
            obj.put("g", Color.green(color));
            obj.put("b", Color.blue(color));
            // Alpha is scaled from 0-255 to a fraction, so 255 gives 1.0 and 128 about 0.502; red,
            // green and blue stay in 0-255.
            obj.put("a", Color.alpha(color)/255f);
        } catch (JSONException e) {
            LOG.logException('e', "Failed creating json point object", e);
        }

        return obj;
    }

    public static JSONObject copyJson(JSONObject insert) {
        try {
            // Deep copy made by writing to text and parsing it back. If that fails, the same
            // instance is returned, so the caller then shares it.
            return new JSONObject(insert.toString());
        } catch (Exception e) {
            return insert;
        }
    }

    public static void putEscapedString(EscapingJsonObject dest, String key, String value) {
        // A null key or value leaves dest unchanged, with nothing logged.
        if(key == null || value == null) {
            return;
        }
        try {
            dest.putEscaped(key, value);
        } catch (JSONException e) {
            LOG.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, dest);
        }
    }

    public static void unwrapNestedJson(Map<String,Object> values){
        Set<String> keys = values.keySet();
        // Replaces each top-level string value that starts with "{" or "[" with the parsed map or
        // list, so {"a": "{\"b\":1}"} becomes {"a": {"b": 1}}. Strings nested inside maps are not
        // visited. Only existing keys are overwritten, so the key set being iterated gains no
        // entries.
        for(String key : keys){
            Object obj = values.get(key);
            if (obj instanceof String){
                try {
                    String val = (String) obj;
                    if (val.startsWith("{")) {
                        parseObject(values, key);
                    } else if (val.startsWith("[")) {
                        parseArray(values, key);
                    }
                } catch (JSONException e){
                    //could have been mistakenly identified. Skipping
                }
            }
        }
    }

    public static void parseArray(Map<String, Object> values, String key) throws JSONException {
        // Throws before the put when the text is not a valid array, leaving the original string in
        // place.
        JSONArray json = new JSONArray((String) values.get(key));
        values.put(key, toList(json));
    }

    public static void putValue(JSONObject dest, String key, Object value) {
        if(key == null || value == null) {
            return;
        }
        try {
            dest.put(key, value);
        } catch (JSONException e) {
            LOG.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, dest);
        }
    }

    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        // A HashMap result, so the key order of the source object is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static void parseObject(Map<String, Object> values, String key) throws JSONException {
        // As in parseArray, a parse failure throws before the put and the string stays.
        JSONObject json = new JSONObject((String) values.get(key));
        values.put(key, toMap(json));
    }

    public static String getStringOrNull(JSONObject jsonObject, String key) {
        String result = null;
        try {
            // A missing key ends in null after an error-level log entry.
            result = jsonObject.getString(key);
        } catch(JSONException e) {
            LOG.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), jsonObject,  key);
        }
        return result;
    }

    public static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        for(Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every value is read through getString. The first key that cannot be read aborts the
            // whole conversion with a JSONException.
            map.put(key, json.getString(key));
        }
        return map;
    }
}
