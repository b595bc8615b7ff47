// Stand-in for React Native's com.facebook.react.ReactPackage (react-android is not served as a
// plain jar); only the member this project's package implements. React Native asks each package of
// the app for its native modules when it starts.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
