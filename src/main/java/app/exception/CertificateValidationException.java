package app.exception;

/**
 * Thrown when the server's certificate fails pinning or validation.
 */
public class CertificateValidationException extends RuntimeException {
    /**
     * Unchecked. ServiceRequestHandler records it as a security breach on the result.
     */
    public CertificateValidationException(String message) {
        super(message);
    }
}
