package app.masking;

/**
 * Receives the key and connection callbacks of a hooked window. The source is the window's
 * detector.
 */
public interface DetectorListener {
    /**
     * The detector identifies which hooked window's key was pressed; it is passed as an Object.
     */
    void onBackKeyClicked(Object detector);

    void onMenuKeyClicked(Object detector);

    /**
     * Called when a window has been hooked and its detector starts reporting.
     */
    void onDetectorConnected(Object detector);
}
