// Stand-in for React Native's com.facebook.react.bridge.Callback (react-android is not served as a
// plain jar); only the members this project calls.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
