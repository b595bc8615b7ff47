package app.exception;

/**
 * Thrown by a processor that drops the event.
 */
public class DiscardEventException extends AbortedEventException {
    /**
     * An AbortedEventException, so the dropped event is not queued either.
     */
    public DiscardEventException(String message) {
        super(message);
    }
}
