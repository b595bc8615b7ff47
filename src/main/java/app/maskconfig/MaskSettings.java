package app.maskconfig;

import android.view.View;

import app.traversal.ViewTraverser;

/**
 * Holds the traverser the masking rules use to search a view's subtree for sensitive children.
 */
public final class MaskSettings {
    /**
     * Created with the class, so getInstance needs no locking and always returns the same object.
     */
    private static final MaskSettings INSTANCE = new MaskSettings();

    private final ViewTraverser<View> traverser = new ViewTraverser<View>(false);

    private MaskSettings() {
    }

    public static MaskSettings getInstance() {
        return INSTANCE;
    }

    /**
     * The top-down traverser; it keeps no state between walks, so it is shared.
     */
    public ViewTraverser<View> getTraverser() {
        return traverser;
    }
}
