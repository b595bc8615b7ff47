package app.exceptions;

import java.util.Locale;

/**
 * Thrown when the agent can't be set up or refuses what it was given.
 */
public class AgentException extends Exception {
    public AgentException(String message) {
        super(message);
    }

    /**
     * Formats with Locale.US so numbers in the message do not depend on the device locale.
     */
    public AgentException(String format, Object... args) {
        super(String.format(Locale.US, format, args));
    }
}
