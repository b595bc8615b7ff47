// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-android is
// not served as a plain jar); only the members this project calls. As in React Native it is built
// from an Android Context; the host registers its native modules with it (React Native's host does
// so through its bridge, which this stand-in has not) and tells it of the activity it resumes.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> nativeModules = new HashMap<Class<?>, Object>();
    /**
     * Held strongly here; React Native holds the current activity through a weak reference.
     */
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void registerNativeModule(Object module) {
        nativeModules.put(module.getClass(), module);
    }

    /**
     * The module of that class the host registered, or null.
     */
    public <T> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    /**
     * The activity the host last resumed, or null while none has.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
