// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment, served only as an .aar):
// the members the hook layer calls. It keeps the lifecycle callbacks registered with it and tells
// them of a fragment that its host shows, as androidx does when a transaction adds the fragment.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final List<FragmentLifecycleCallbacks> callbacks = new ArrayList<FragmentLifecycleCallbacks>();

    /**
     * The recursive flag is ignored here; in androidx, true also reports fragments of child
     * FragmentManagers.
     */
    public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callbacks, boolean recursive) {
        this.callbacks.add(callbacks);
    }

    /**
     * The fragment is attached to the host, created and resumed: each callback hears of each step
     * in turn.
     */
    public void show(Fragment fragment, Context host) {
        for (FragmentLifecycleCallbacks c : callbacks) {
            c.onFragmentAttached(this, fragment, host);
        }
        for (FragmentLifecycleCallbacks c : callbacks) {
            c.onFragmentCreated(this, fragment, null);
        }
        for (FragmentLifecycleCallbacks c : callbacks) {
            c.onFragmentResumed(this, fragment);
        }
    }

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
