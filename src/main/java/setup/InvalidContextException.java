package setup;

import app.exceptions.AgentException;

/**
 * Thrown when no application context can be had from the context given at start-up.
 */
public class InvalidContextException extends AgentException {
    /**
     * Keeps the message only; the rejected context is not stored.
     */
    public InvalidContextException(String message) {
        super(message);
    }
}
