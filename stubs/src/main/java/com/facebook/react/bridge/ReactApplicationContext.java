// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-android is
// not served as a plain jar); only the members this project calls. As in React Native it is built
// from an Android Context; there is no bridge behind it, so no native module is registered.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context);
    }

    /**
     * Returns null: no native modules are registered with this stand-in.
     */
    public <T> T getNativeModule(Class<T> moduleInterface) {
        return null;
    }
}
