// Stand-in for React Native's com.facebook.react.bridge.WritableMap (react-android is not served as
// a plain jar); only the members this project calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);
}
