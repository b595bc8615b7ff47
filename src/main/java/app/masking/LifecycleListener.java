package app.masking;

/**
 * Listens for the application going to the background and coming back to the foreground.
 */
public interface LifecycleListener {
    /**
     * Neither call carries any state; a listener has to keep its own.
     */
    void onBackground(Object source);

    void onForeground(Object source);
}
