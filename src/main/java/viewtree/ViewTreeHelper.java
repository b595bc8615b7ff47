package viewtree;

import android.view.View;

/**
 * Tells which views of a tree the app marked as touch targets of their own.
 */
public interface ViewTreeHelper {

	boolean matches(View view);
}
