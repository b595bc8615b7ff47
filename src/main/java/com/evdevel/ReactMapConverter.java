/*
 * Converts between React Native bridge maps and plain Java maps in both directions. toMap and
 * convertArray call each other to walk nested maps and arrays of any depth, copying each entry by
 * its bridge type into HashMap and ArrayList values. toReadableMap goes the other way but handles
 * only one flat level: it picks a typed put by the value's runtime class and writes anything else
 * as its string form.
 */
package com.evdevel;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReactMapConverter {
    /**
     * Works like toMap but for arrays, keeping index order; a nested array is converted
     * recursively and a nested map is handed to toMap.
     */
    private static Collection<Object> convertArray(ReadableArray readableArray) {
        List<Object> outArray = new ArrayList<Object>();

        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    outArray.add(null);
                    break;
                case Boolean:
                    outArray.add(readableArray.getBoolean(i));
                    break;
                // The bridge gives every number as a double, so an integer 3 from JavaScript comes
                // out as 3.0.
                case Number:
                    outArray.add(readableArray.getDouble(i));
                    break;
                case String:
                    outArray.add(readableArray.getString(i));
                    break;
                case Array:
                    outArray.add(convertArray(readableArray.getArray(i)));
                    break;
                case Map:
                    outArray.add(toMap(readableArray.getMap(i)));
                    break;
                // An unsupported type stops the whole conversion, including any outer map or array
                // that called in.
                default:
                    throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
            }
        }
        return outArray;
    }

    static Map<String, Object> toMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        // HashMap does not keep the key order of the source map.
        Map<String, Object> outMap = new HashMap<>();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    outMap.put(key, null);
                    break;
                case Boolean:
                    outMap.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    outMap.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    outMap.put(key, readableMap.getString(key));
                    break;
                case Array:
                    outMap.put(key, convertArray(readableMap.getArray(key)));
                    break;
                case Map:
                    outMap.put(key, toMap(readableMap.getMap(key)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }

        return outMap;
    }

    static ReadableMap toReadableMap(Map<String, ? extends Object> map) {
        WritableMap outMap = new WritableNativeMap();

        for (Map.Entry pair: map.entrySet()) {
            String key = (String)pair.getKey();
            Object value = pair.getValue();

            // The checks run in order. Testing Double before Integer keeps integers as ints, while
            // other Number types such as Long 5L or Float fall through to putDouble, so 5L becomes
            // 5.0.
            if (value instanceof Boolean) {
                outMap.putBoolean(key, (Boolean)value);
            } else if (value instanceof Double) {
                outMap.putDouble(key, (Double)value);
            } else if (value instanceof Integer) {
                outMap.putInt(key, (Integer)value);
            } else if (value instanceof Number) {
                outMap.putDouble(key, ((Number)value).doubleValue());
            } else if (value instanceof String) {
                outMap.putString(key, (String)value);
            } else if (value instanceof Object) {
                outMap.putString(key, value.toString());
            }
        }

        return outMap;
    }
}
