// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment, served only as an .aar):
// the members the hook layer calls.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;

public abstract class FragmentManager {
    public abstract void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callbacks, boolean recursive);

    public abstract void unregisterFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callbacks);

    public abstract static class FragmentLifecycleCallbacks {
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        }

        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        public void onFragmentResumed(FragmentManager fm, Fragment f) {
        }

        public void onFragmentPaused(FragmentManager fm, Fragment f) {
        }

        public void onFragmentStopped(FragmentManager fm, Fragment f) {
        }
    }
}
