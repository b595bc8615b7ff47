package app.session;

import app.exceptions.AgentException;

/**
 * Thrown when a session doesn't start; the error code tells why (8: the session is not monitored).
 */
public class SessionStartException extends AgentException {
    /**
     * Kept as given. No range is checked, and only 8 has a stated meaning.
     */
    private final int errorCode;

    public SessionStartException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
