package app.masking;

/**
 * Listens for the custom screen-load timing calls of the public API.
 */
public interface ScreenListener {
    /**
     * WindowMonitor clears screen-loaded on begin and sets it on loaded; unload changes nothing.
     */
    void onScreenLoadBegin(String screenName);

    void onScreenLoaded(String screenName);

    void onScreenUnload(String screenName);
}
