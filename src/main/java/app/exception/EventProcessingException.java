package app.exception;

/**
 * Thrown when a processor of the chain fails on an event.
 */
public class EventProcessingException extends ChainException {
    public EventProcessingException(String message) {
        super(message);
    }

    /**
     * Keeps the processor's original failure as the cause.
     */
    public EventProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
