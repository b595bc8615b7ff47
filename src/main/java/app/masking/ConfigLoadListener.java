/*
 * Extends ConfigListener with a callback that receives a configuration failure as a Throwable.
 */
package app.masking;

import app.config.ConfigListener;

public interface ConfigLoadListener extends ConfigListener {

    void onError(Throwable th);

}
