// Stand-in for React Native's com.facebook.react.uimanager.NativeViewHierarchyManager (react-android
// is not served as a plain jar); only the members this project calls. React Native gives each view
// its tag as id; this one finds a tag's view by id under a root view.
package com.facebook.react.uimanager;

import android.view.View;

public class NativeViewHierarchyManager {
    private final View rootView;

    public NativeViewHierarchyManager(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Throws for an unknown tag, as React Native does.
     */
    public View resolveView(int tag) {
        View view = rootView.findViewById(tag);
        if (view == null) {
            // React Native throws IllegalViewOperationException here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
