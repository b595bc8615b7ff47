package com.evdevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The package an app lists in its React Native packages to load the "Storyboard" module.
 */
public class StoryboardReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module for each call, bound to the given context; no other module is added.
        return Collections.<NativeModule>singletonList(new StoryboardReactModule(reactContext));
    }
}
