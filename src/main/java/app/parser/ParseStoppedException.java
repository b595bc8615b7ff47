package app.parser;

/**
 * Parsing ended before the value did: the data was cut short or is not JSON.
 */
public class ParseStoppedException extends Exception {
    /**
     * The message ends with the byte position where parsing stopped.
     */
    public ParseStoppedException(String message) {
        super(message);
    }
}
