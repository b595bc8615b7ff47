package flutter.elements;

/**
 * The kinds of window a screen can show on top.
 */
public final class ViewKind {

    private ViewKind() {
    }

    public enum ViewKindType {
        /**
         * Activity is also the kind reported when no visible window is hooked.
         */
        Activity, Dialog, Popup, FloatingWindow
    }
}
