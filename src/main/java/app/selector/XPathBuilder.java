/*
 * Builds selector paths of the form Name[index]>Name[index] from a stack of PathElements. Each
 * element is labelled by the first anchor in priority order that yields a non-empty value for its
 * node. With managePaths, the string is kept current on every push and pop. Otherwise buildPath
 * rebuilds it from the stack. With optimizeByAnchors, it can drop leading class-name elements and
 * index suffixes once enough elements carry real anchors. childInsertion picks the direction: true
 * writes the first-pushed element first, false the last-pushed. Subclasses supply per-node values.
 */
package app.selector;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.common.CollectionUtils;
import app.identify.IdentifiedView;
import app.views.ViewUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Create XPath for a view using it's parents.
 */
public abstract class XPathBuilder<Node> {

	/**
	 * Top is the most recently pushed element.
	 */
	public final ArrayDeque<PathElement> stack;

	public final StringBuilder path;

	public final boolean managePaths;

	public final boolean optimizeByAnchors;

	public final boolean childInsertion;

	public int minAnchors = 1;

	public List<String> anchorPriority =
		Arrays.asList("id", "hint", "content_description", "class_name");

	/**
	 * Entry i is the largest value with i + 1 digits, ending at Integer.MAX_VALUE so every int
	 * finds a limit.
	 */
	public static final int[] digitLimits = {
		9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE
	};


	public XPathBuilder(
		final boolean managePaths,
		final boolean childInsertion,
		final boolean optimizeByAnchors,
		final SelectorSettings settings) {

		// Settings override the defaults before the anchor checks, so null settings validate
		// against minAnchors 1 and the default list.
		if (managePaths && !childInsertion) {
			throw new IllegalArgumentException("Paths management is not supported if insertion is done from child view");
		}

		if (settings != null) {
			this.minAnchors = settings.getMinimumAnchors();
			this.anchorPriority = settings.getAnchors();
		}

		if (optimizeByAnchors && this.minAnchors < 1)
			throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");

		if (optimizeByAnchors && CollectionUtils.isNullOrEmpty(this.anchorPriority)) {
			throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
		}

		if (optimizeByAnchors && managePaths) {
			throw new IllegalArgumentException("optimize By Anchors available only when not managing " +
				"path while insertion");
		}

		this.stack = new ArrayDeque<>();
		this.path = new StringBuilder(4000);
		this.managePaths = managePaths;
		this.optimizeByAnchors = optimizeByAnchors;
		this.childInsertion = childInsertion;
	}


	/**
	 * Number of decimal digits of a non-negative number.
	 */
	public static int digitCount(final int num) {
		// Example: 0 and 9 give 1, 10 gives 2 and 1000 gives 4; a negative number gives 1.
		int i = 0;
		int limit;
		do {
			limit = digitLimits[i++];
		} while (num > limit);
		return i;
	}

	public static <NODE> XPathBuilder<NODE> createAnchored(
		final SelectorSettings settings) {

		// All three factories build a ViewXPathBuilder without managed paths and with anchor
		// optimization. The cast means NODE must be View. This one writes the last-pushed element
		// first.
		return (XPathBuilder<NODE>) new ViewXPathBuilder(false, false, true, settings);
	}

	public static <NODE> XPathBuilder<NODE> createWithPaths(
		final SelectorSettings settings) {

		return (XPathBuilder<NODE>) new ViewXPathBuilder(false, true, true, settings);
	}

	public static <NODE> XPathBuilder<NODE> createDefault() {
		return (XPathBuilder<NODE>) new ViewXPathBuilder(false, true, true, null);
	}

	/**
	 * Return xpath of the view.
	 *
	 * @return XPATH
	 */
	public String buildPath() {
		if (managePaths && path.length() > 0) {
			// The trailing '>' is trimmed here. push puts it back before appending, and pop counts
			// it only when present.
			if (endsWithSeparator()) {
				path.setLength(path.length() - 1);
			}
		} else {
			final boolean anchorsInPath = shouldUseAnchors();
			path.setLength(0);

			final Iterator<PathElement> iterator =
				this.childInsertion ?
					this.stack.descendingIterator() : this.stack.iterator();

			while (iterator.hasNext()) {
				PathElement element = iterator.next();
				// Skips a non-final element picked by class name whose node has no container
				// parent. Example: FrameLayout by class name, then id "list" without a container
				// parent, then id "ok" with one at index 2. With minAnchors 1 this yields
				// list>ok[2].
				if (optimizeByAnchors &&
					anchorsInPath &&
					(iterator.hasNext()) &&
					"class_name".equalsIgnoreCase(element.getAnchorName())
					&& !element.hasParent()) {
					continue;
				}

				path.append(element.getValue());

				// The index is omitted only for an element picked by a non-class anchor whose node
				// has no container parent, while anchors are in use.
				if (!optimizeByAnchors ||
					!anchorsInPath ||
					"class_name".equalsIgnoreCase(element.getAnchorName()) ||
					element.hasParent()) {
					path.append("[").append(element.getIndex()).append("]");
				}

				if (iterator.hasNext()) {
					path.append(">");
				}
			}
		}

		return path.toString();
	}

	/**
	 * Clears both stack and path so the builder can start a new path.
	 */
	public void reset() {
		this.path.setLength(0);
		this.stack.clear();
	}

	public PathElement pop() {

		if (!this.stack.isEmpty()) {
			final PathElement popped = this.stack.pop();
			if (this.managePaths) {
				final String val = popped.getValue();
				final int index = popped.getIndex();
				// value, "[", index digits and "]", plus a trailing ">" if present.
				int lengthOfSelector = 2 + val.length() + digitCount(index);
				if (endsWithSeparator()) {
					lengthOfSelector += 1;
				}
				path.setLength(path.length() - lengthOfSelector);
			}
			return popped;
		}

		return null;
	}

	/**
	 * Convert and add a view in stack.
	 *
	 * @param node View or Any node that has type of {@link Node}
	 */
	public void push(final Node node) {
		if (node != null) {
			final PathElement pushed = createNode(node);
			this.stack.push(pushed);
			if (this.managePaths) {
				if (path.length() > 0) {
					if (!endsWithSeparator()) {
						path.append(">");
					}
				}
				path.append(pushed.getValue()).append("[")
					.append(pushed.getIndex()).append("]").append(">");
			}
		}
	}



	/**
	 * Create new xpath's node from view.
	 */
	public final PathElement createNode(final Node node) {
		String value = null;
		String selectedBy = null;

		// Example: a view without an id but with hint "Email" gets value "Email" and anchor hint.
		// If every anchor is empty, the element keeps the last anchor name and an empty or null
		// value.
		for (String cand : anchorPriority) {
			selectedBy = cand;
			value = getAnchorValue(selectedBy, node);

			if (!TextUtils.isEmpty(value)) {
				break;
			}
		}

		return new PathElement(value, selectedBy, getIndex(node),
			hasParent(node));
	}

	/** Value of the given anchor for the node, or null. */
	public final String getAnchorValue(final String anchor, final Node node) {
		if (TextUtils.isEmpty(anchor) || node == null) {
			return null;
		}

		// Matching is case-insensitive. An unknown anchor name yields null, so createNode tries
		// the next one.
		switch (anchor.toLowerCase()) {
			case "id":
				return getId(node);
			case "hint":
				return getHint(node);
			case "content_description":
				return getContentDescription(node);
			case "class_name":
				return getClassName(node);
			default:
				return null;
		}
	}


	public abstract String getId(final Node node);

	public abstract String getHint(final Node node);

	public abstract String getContentDescription(final Node node);

	public abstract String getClassName(final Node node);

	public abstract int getIndex(final Node node);

	public abstract boolean hasParent(final Node node);

	public static String nullToEmpty(final String s) {
		return s == null ? "" : s;
	}

	/**
	 * Starts from the element at the opposite end from buildPath and skips it. It then counts the
	 * remaining elements not picked by class name, and returns true once that count reaches
	 * minAnchors.
	 */
	public final boolean shouldUseAnchors() {
		boolean result = false;
		if (optimizeByAnchors && !this.stack.isEmpty()) {

			final Iterator<PathElement> iterator =
				this.childInsertion ?
					this.stack.iterator() : this.stack.descendingIterator();

			// The first node is not counted.
			iterator.next();
			int anchorsCount = 0;

			while (iterator.hasNext()) {
				final PathElement curr = iterator.next();
				if (!"class_name".equalsIgnoreCase(curr.getAnchorName())) {
					++anchorsCount;
				}
			}

			if (anchorsCount >= minAnchors) {
				result = true;
			}
		}
		return result;
	}

	public final boolean endsWithSeparator() {
		if (path.length() > 0) {
			return '>' == path.charAt(path.length() - 1);
		}
		return false;
	}


	public static class ViewXPathBuilder extends XPathBuilder<View> {

		public ViewXPathBuilder(
			final boolean managePaths,
			final boolean childInsertion,
			final boolean optimizeByAnchors,
			final SelectorSettings settings) {

			super(managePaths, childInsertion, optimizeByAnchors, settings);
		}

		@Override
		public String getId(final View view) {
			return ViewUtils.getIdentifierName(view);
		}

		@Override
		public String getHint(final View view) {
			String hint = null;
			// Only TextView hints are read; other views yield null.
			if (view instanceof TextView) {
				final CharSequence hintCs = ((TextView) view).getHint();
				if (!TextUtils.isEmpty(hintCs)) {
					hint = hintCs.toString();
				}
			}
			return hint;
		}

		@Override
		public String getContentDescription(final View view) {
			String description = null;
			final CharSequence descriptionCs = view.getContentDescription();
			if (!TextUtils.isEmpty(descriptionCs)) {
				description = descriptionCs.toString();
			}
			return description;
		}

		@Override
		public String getClassName(final View view) {
			String className;

			// An IdentifiedView supplies its plugin view name instead of the Java class's simple
			// name.
			if (view instanceof IdentifiedView) {
				className = ((IdentifiedView) view).getPluginViewName();
			} else {
				className = view.getClass().getSimpleName();
			}

			return className;
		}

		@Override
		public int getIndex(final View view) {
			return ViewUtils.indexAmongSiblings(view, view.getParent());
		}

		@Override
		public boolean hasParent(final View view) {
			// Decides whether buildPath keeps an anchored element's index.
			return ViewUtils.isContainerParent(view.getParent());
		}
	}
}
