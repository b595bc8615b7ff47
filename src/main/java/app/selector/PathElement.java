package app.selector;

/**
 * One element of a selector path: the value of the anchor that names the view, that anchor's
 * name, the view's index among its same-class siblings, and whether its parent is a list-like
 * container.
 */
public final class PathElement {

	public final String value;

	public final String anchorName;

	/**
	 * Counts only siblings of the same class, which tells apart views whose anchor values are
	 * equal.
	 */
	public final int index;

	/**
	 * True when the parent is a list-like container, not merely when a parent exists.
	 */
	public final boolean hasParent;

	public PathElement(final String value, final String anchorName, final int index, final boolean hasParent) {
		this.value = value;
		this.anchorName = anchorName;
		this.index = index;
		this.hasParent = hasParent;
	}

	public String getValue() {
		return value;
	}

	public String getAnchorName() {
		return anchorName;
	}

	public int getIndex() {
		return index;
	}

	public boolean hasParent() {
		return hasParent;
	}
}
