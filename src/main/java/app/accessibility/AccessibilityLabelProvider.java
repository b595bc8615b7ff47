package app.accessibility;

import android.view.View;

/**
 * Gives the accessibility label of a view, or null.
 */
public interface AccessibilityLabelProvider {

	String resolve(View view);
}
