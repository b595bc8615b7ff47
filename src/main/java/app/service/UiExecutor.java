/*
 * Contract for running UiAction work on the UI thread, either posted without waiting or run while
 * the caller waits up to a timeout, with suspend and resume to stop and allow that work.
 */
package app.service;

import app.exception.AbortException;

public interface UiExecutor {
    interface MainThreadChecker {
        boolean isOnMainThread();
    }

    interface UiAction {
        void run(UiThreadExecutor.ActionCallback callback);
        void cancel();
    }

    void executeAndWait(UiAction task, long timeout) throws AbortException;

    void suspend();

    void resume();

    void post(UiAction action);
}
