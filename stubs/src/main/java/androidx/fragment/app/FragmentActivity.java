// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, served only as an .aar):
// the member the hook layer calls.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        throw new UnsupportedOperationException("stand-in");
    }
}
