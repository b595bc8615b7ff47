package app.exception;

/**
 * Thrown when encryption, or loading what it needs, fails.
 */
public class CryptoSetupException extends RuntimeException {
    public CryptoSetupException(String message) {
        super(message);
    }

    /**
     * An unchecked wrapper, so crypto failures need no throws clause.
     */
    public CryptoSetupException(Throwable cause) {
        super(cause);
    }
}
