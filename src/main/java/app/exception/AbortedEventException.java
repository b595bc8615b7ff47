package app.exception;

/**
 * Thrown when the chain stops an event, so that it is not queued.
 */
public class AbortedEventException extends ChainException {
    /**
     * Catching ChainException also catches this, as does catching it for its subclasses.
     */
    public AbortedEventException(String message) {
        super(message);
    }
}
