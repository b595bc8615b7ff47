package app.exception;

/**
 * Thrown when a wait for the ui thread or a latch is given up.
 */
public class AbortException extends InterruptedException {
    /**
     * Carries no message. It is an InterruptedException, so code that handles interrupts catches
     * it too.
     */
    public AbortException() {
    }
}
