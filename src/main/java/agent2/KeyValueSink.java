package agent2;

/**
 * Takes diagnostic messages by key, to be sent with the session's reports.
 */
public interface KeyValueSink {
    void put(String key, String value);
}
