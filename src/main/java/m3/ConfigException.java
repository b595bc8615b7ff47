package m3;

/**
 * Thrown when the server answers a configuration or key request with an error.
 */
public class ConfigException extends Exception {
    /**
     * Carries the server's message only; no cause or error code is kept.
     */
    public ConfigException(String message) {
        super(message);
    }
}
