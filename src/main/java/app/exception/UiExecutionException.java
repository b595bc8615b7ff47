package app.exception;

/**
 * Thrown when an action run on the ui thread failed.
 */
public class UiExecutionException extends RuntimeException {
    /**
     * Has no message, for failures where no detail is known.
     */
    public UiExecutionException() {
    }

    public UiExecutionException(String message) {
        super(message);
    }
}
