package errors;

import app.session.SessionStartException;

/**
 * Thrown by a failed start-up check, with its error code.
 */
public class ValidationException extends SessionStartException {
    /**
     * Passes the message and error code unchanged to SessionStartException.
     */
    public ValidationException(String message, int errorCode) {
        super(message, errorCode);
    }
}
