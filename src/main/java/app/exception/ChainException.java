package app.exception;

/**
 * Thrown when an event fails in the processing chain.
 */
public class ChainException extends Exception {
    public ChainException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for logging.
     */
    public ChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
