// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android is not served as
// a plain jar); only the member this project uses. A package hands React Native its modules as
// these; JavaScript finds each under its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
