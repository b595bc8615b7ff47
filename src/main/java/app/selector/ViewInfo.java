/*
 * Snapshots a view's text, bounds, visibility flags, optional text label and identity hash. create
 * chooses between on-screen and global visible bounds, and builds a label only for label
 * candidates. Equality and hashCode use only bounds and text.
 */
package app.selector;

import agent.VisibilityFlags;
import agent2.StringBuilders;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.event2.TextElement;
import app.views.ViewUtils;

/**
 * Container to hold view info.
 */
public class ViewInfo {

	public final Rect bounds;

	public final String text;

	public final VisibilityFlags viewNode;

	public final TextElement label;

	/**
	 * The view's hashCode at creation; equals and hashCode ignore it.
	 */
	public final int hash;

	public ViewInfo(
		final Rect bounds,
		final String text,
		final VisibilityFlags viewNode,
		final TextElement label,
		final int hash) {

		this.bounds = bounds;
		this.text = text;
		this.viewNode = viewNode;
		this.label = label;
		this.hash = hash;
	}

	public static ViewInfo create(
		final View view,
		final VisibilityFlags flags,
		final boolean floatWindow,
		final boolean locationOnScreenAllowed) {

		final String text = ViewUtils.getTextOf(view);
		Rect bounds;
		// Floating windows use on-screen bounds. Other views use the global visible rectangle,
		// with locationOnScreenAllowed passed through.
		if (floatWindow) {
			bounds = ViewUtils.getBoundsOnScreen(view);
		} else {
			bounds = ViewUtils.getGlobalVisibleRect(view, locationOnScreenAllowed);
		}
		TextElement label = null;

		// Needs non-empty text, non-null flags with a group, and a view that ViewUtils accepts as
		// a label candidate. The label takes the flags' group as its transformation.
		if (!TextUtils.isEmpty(text) && canHaveLabel(flags, view)) {
			label =
				TextElement.create((TextView) view, text, bounds).
					setTransformation(flags.getGroup());
		}

		return new ViewInfo(bounds, text, flags, label, view.hashCode());
	}


	public VisibilityFlags getViewNode() {
		return this.viewNode;
	}

	public Rect getBounds() {
		return this.bounds;
	}

	public String getText() {
		return this.text;
	}

	public TextElement getLabel() {
		return this.label;
	}

	public int getHash() {
		return this.hash;
	}

	public static boolean canHaveLabel(
		final VisibilityFlags flags,
		final View view) {

		return flags != null && flags.hasGroup() &&
			ViewUtils.isLabelCandidate(view);
	}


	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ViewInfo)) {
			return false;
		}

		final ViewInfo other = (ViewInfo)obj;

		// Two infos from different views with the same bounds and text are equal.
		return this.bounds.equals(other.bounds) &&
			TextUtils.equals(this.text, other.text);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal infos hash alike.
		return StringBuilders.withText("").
			append(this.bounds).append(this.text).
			toString().hashCode();
	}
}
