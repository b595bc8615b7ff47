package app.common;

/**
 * Receives the result of an asynchronous action: the value, whether it succeeded, and the error
 * if it failed.
 */
public interface AsyncCallback<T> {
    void onResult(T result, boolean success, Exception error);
}
