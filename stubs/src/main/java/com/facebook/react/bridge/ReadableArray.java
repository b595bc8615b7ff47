// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (react-android is not served
// as a plain jar); only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
