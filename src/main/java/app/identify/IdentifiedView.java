package app.identify;

import android.graphics.Rect;

/**
 * A synthetic view built from a plugin's (Flutter's) semantics tree. Its name, id, kind and
 * on-screen bounds come from the semantics data, not from the view's own layout.
 */
public interface IdentifiedView {

	String getPluginViewName();

	/**
	 * Kind of overlay: edit text 1, image 2, text 3, group 4, scroll 5, button 6.
	 */
	int getOverlayType();

	String getIdentifier();

	/**
	 * Bounds on screen from the semantics data, not from the view's layout.
	 */
	Rect getVisibleBounds();
}
