package app.masking;

/**
 * The SDK's crash handler; handleUncaught installs it again when another handler has replaced it.
 */
public interface CrashHandler {
    /**
     * Called when another handler has become the default, so the SDK's handler takes it back.
     */
    void handleUncaught();
}
