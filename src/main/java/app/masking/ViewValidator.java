package app.masking;

import android.view.View;

/**
 * Takes over a view handed to the public trackView call.
 */
public interface ViewValidator {
    /**
     * Returns true when the view is of a type this validator handles and is now tracked.
     */
    boolean validate(View view);
}
