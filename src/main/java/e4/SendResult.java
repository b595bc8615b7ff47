package e4;

/**
 * Outcome of a request to the server, with the server's answer or the failure text.
 */
public class SendResult {
    public final boolean success;
    /**
     * The server's answer or the failure text; null when built with the one-argument constructor.
     */
    public final String message;

    public SendResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public SendResult(boolean success) {
        this(success, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
