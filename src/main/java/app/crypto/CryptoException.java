package app.crypto;

/**
 * Thrown when a cipher can't be made or set up.
 */
public class CryptoException extends RuntimeException {
    /**
     * Unchecked, so callers that set up ciphers need not declare it.
     */
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
