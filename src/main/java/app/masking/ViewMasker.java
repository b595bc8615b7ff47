/*
 * Masking contract: choose the screen rules and mask type for a screen-name state, and find the
 * view that rules and a selector target from a given view. The found view is returned weakly
 * referenced with its visibility flags, and the contract also applies or removes a mask on a view.
 */
package app.masking;

import android.util.Pair;
import android.view.View;

import agent.VisibilityFlags;
import app.tracking.ScreenNameTracker.ScreenNamesState;

import java.lang.ref.WeakReference;

public interface ViewMasker {

    boolean includesVisibleBoundsFallback();

    ScreenRules resolveMask(ScreenNamesState screenNameState);

    int getMaskType(ScreenNamesState screenNamesState);

    Pair<WeakReference<View>, VisibilityFlags>
    findMaskedView(View view,
                   ScreenRules rules,
                   String selector);

    void unmaskView(View maskedView, VisibilityFlags viewFlags);

    void maskView(View maskedView, VisibilityFlags viewFlags);

}
