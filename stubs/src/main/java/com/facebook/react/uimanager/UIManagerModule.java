// Stand-in for React Native's com.facebook.react.uimanager.UIManagerModule (react-android is not
// served as a plain jar); only the members this project calls. React Native runs a UIBlock later on
// the UI thread; this one runs it at once on the caller's thread.
package com.facebook.react.uimanager;

public class UIManagerModule {
    private final NativeViewHierarchyManager nativeViewHierarchyManager;

    public UIManagerModule(NativeViewHierarchyManager nativeViewHierarchyManager) {
        this.nativeViewHierarchyManager = nativeViewHierarchyManager;
    }

    public void addUIBlock(UIBlock block) {
        block.execute(nativeViewHierarchyManager);
    }
}
