package app.masking;

import app.config.ConfigListener;

public interface ExceptionListener extends ConfigListener {

    /**
     * Called with a failure reported to this listener.
     */
    void onError(Throwable th);

}
