// Stand-in for React Native's com.facebook.react.bridge.ReadableMapKeySetIterator (react-android is
// not served as a plain jar).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
