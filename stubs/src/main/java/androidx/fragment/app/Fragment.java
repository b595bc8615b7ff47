// Stand-in for androidx.fragment.app.Fragment (androidx.fragment, served only as an .aar): the
// member the hook layer calls.
package androidx.fragment.app;

import android.view.View;

public class Fragment {
    public View getView() {
        // Always null here; androidx returns the root view once one is created.
        return null;
    }
}
