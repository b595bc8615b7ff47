package app.masking;

/**
 * Listens for changes of the screen orientation.
 */
public interface OrientationListener {
    /**
     * The orientation is a plain int; this interface fixes no range for it.
     */
    void onOrientationChanged(Object source, int orientation);
}
