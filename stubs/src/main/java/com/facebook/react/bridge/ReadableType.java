// Stand-in for React Native's com.facebook.react.bridge.ReadableType (react-android is not served as
// a plain jar).
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
