package app.views;

import android.view.View;

/**
 * Recognises ViewPagers and tells whether one is at rest.
 */
public class ViewHelper {

    /**
     * Every check is passed to this reflector; the helper keeps no state of its own.
     */
    public final ViewPagerReflector reflector = new ViewPagerReflector();

    public boolean isViewPager(View view) {
        return reflector.isViewPager(view);
    }

    /**
     * True when the pager is idle or has no page transformer, so its pages show untransformed.
     */
    public boolean isPagerIdle(View view) {
        return reflector.isPagerIdle(view);
    }
}
