package app.capture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Decodes the JSON that plugins hand over. Values come out as the tree readers expect them: every
 * number a Double, arrays as Lists, objects as Maps, booleans as Booleans, JSON null as null.
 */
public final class CommonUtils {

    /**
     * @param mapClass the Map class to fill, e.g. HashMap.class
     */
    public static Map<String, Object> fromJson(String json, Class<? extends Map> mapClass)
            throws JSONException, ReflectiveOperationException {
        return toMap(new JSONObject(json), mapClass);
    }

    public static Map<String, Object> toMap(JSONObject object, Class<? extends Map> mapClass)
            throws JSONException, ReflectiveOperationException {
        // The map class needs a no-argument constructor the caller can reach; otherwise a
        // ReflectiveOperationException is thrown.
        Map<String, Object> map = mapClass.getDeclaredConstructor().newInstance();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key), mapClass));
        }
        return map;
    }

    public static Object toValue(Object value, Class<? extends Map> mapClass)
            throws JSONException, ReflectiveOperationException {
        if (value instanceof JSONObject) {
            // Nested objects are filled into the same map class, at any depth.
            return toMap((JSONObject) value, mapClass);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i), mapClass));
            }
            return list;
        }
        if (value instanceof Number) {
            // Integers and longs become doubles too, so 3 comes out as 3.0, and a long beyond 2^53
            // loses precision.
            return ((Number) value).doubleValue();
        }
        // JSONObject.NULL is a sentinel object, not null, so it is compared by identity and turned
        // into null; strings and booleans pass through as they are.
        return value == JSONObject.NULL ? null : value;
    }
}
