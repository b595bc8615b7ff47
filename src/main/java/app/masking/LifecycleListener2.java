package app.masking;

/**
 * Listens for changes of the screen orientation.
 */
public interface LifecycleListener2 {
    void onOrientationChanged(Object source, int orientation);
}
