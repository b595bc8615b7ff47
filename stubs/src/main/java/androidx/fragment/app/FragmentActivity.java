// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, served only as an .aar):
// the member the hook layer calls; the activity has one FragmentManager, as in androidx.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Extends Activity directly; androidx's FragmentActivity extends ComponentActivity.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
