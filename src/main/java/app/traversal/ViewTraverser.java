package app.traversal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.selector.SelectorSettings;
import app.selector.XPathBuilder;

import java.util.Arrays;

/**
 * Walks a view tree and hands each view to a visitor. A top-down traverser visits the root and
 * then its children depth first, parent before children; an ancestor traverser visits the start
 * view and then its parents. A visitor steers the walk with its VisitResult.
 */
public class ViewTraverser<T extends View> {

	/**
	 * Anchors of the second path handed to selector-aware visitors: ids, else class names, with
	 * every index kept.
	 */
	public static final SelectorSettings ID_PATH_SETTINGS =
		new SelectorSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name"));

	public final boolean ancestors;

	/**
	 * @param ancestors true to walk from the start view up through its parents, false to walk the
	 *                  subtree below the start view
	 */
	public ViewTraverser(final boolean ancestors) {
		this.ancestors = ancestors;
	}

	public enum VisitResult {
		Continue,
		IgnoreChildren,
		Stop
	}

	/**
	 * Common type of every visitor the traverser accepts.
	 */
	public interface Visitor<V> {
	}

	/**
	 * Visitor that sees only the view.
	 */
	public abstract static class ViewVisitor implements Visitor<View> {

		public abstract VisitResult visitView(View view);
	}

	/**
	 * Visitor that also gets, for each view, its selector path from the traversal root (built with
	 * its selector settings, or the default ones when null) and its id path. The paths are null
	 * when it has no selector settings and its options do not ask for selectors.
	 */
	public abstract static class BaseVisitor implements Visitor<View> {

		public abstract VisitResult visit(String selector, String idPath, View view);

		public abstract TraversalOptions getTraversalOptions();

		public abstract SelectorSettings getSelectorSettings();
	}

	public static final class TraversalOptions {

		public final boolean selectors;

		public final boolean visibilityChecks;

		public TraversalOptions(final boolean selectors, final boolean visibilityChecks) {
			this.selectors = selectors;
			this.visibilityChecks = visibilityChecks;
		}

		public static final class Builder {

			public boolean selectors;

			public boolean visibilityChecks;

			public static Builder create() {
				return new Builder();
			}

			/** Build the selector paths of the visited views. */
			public Builder withSelectors() {
				this.selectors = true;
				return this;
			}

			/** Skip views that are not visible, with their subtrees. */
			public Builder enableVisibilityChecks() {
				this.visibilityChecks = true;
				return this;
			}

			public TraversalOptions build() {
				return new TraversalOptions(selectors, visibilityChecks);
			}
		}
	}

	public void traverse(final T root, final Visitor<View> visitor) {
		if (root == null || visitor == null) {
			return;
		}
		if (ancestors) {
			View view = root;
			// The ancestor walk passes no paths and ignores IgnoreChildren; only Stop ends it
			// early. Otherwise it climbs until a parent is not a View.
			while (view != null && visit(visitor, view, null, null) != VisitResult.Stop) {
				final ViewParent parent = view.getParent();
				view = parent instanceof View ? (View) parent : null;
			}
			return;
		}
		XPathBuilder<View> selectorBuilder = null;
		XPathBuilder<View> idPathBuilder = null;
		TraversalOptions options = null;
		if (visitor instanceof BaseVisitor) {
			final BaseVisitor selectorVisitor = (BaseVisitor) visitor;
			options = selectorVisitor.getTraversalOptions();
			final SelectorSettings settings = selectorVisitor.getSelectorSettings();
			// Paths are built only when asked for. Otherwise both builders stay null and the
			// visitor gets null paths.
			if (settings != null || (options != null && options.selectors)) {
				selectorBuilder = settings != null
					? XPathBuilder.<View>createWithPaths(settings) : XPathBuilder.<View>createDefault();
				// The id path always uses ID_PATH_SETTINGS, whatever settings the visitor brings.
				idPathBuilder = new XPathBuilder.ViewXPathBuilder(false, true, false, ID_PATH_SETTINGS);
			}
		}
		// Visibility checks apply only when a BaseVisitor's options ask for them. A plain
		// ViewVisitor is handed every view.
		walk(root, visitor, options != null && options.visibilityChecks, selectorBuilder, idPathBuilder);
	}

	/**
	 * @return false once the visitor asked to stop
	 */
	public final boolean walk(final View view, final Visitor<View> visitor, final boolean visibleOnly,
							  final XPathBuilder<View> selectorBuilder, final XPathBuilder<View> idPathBuilder) {
		// INVISIBLE and GONE views are skipped with their subtrees. Returning true lets the walk
		// go on to siblings. The check comes before push, so nothing needs popping.
		if (visibleOnly && view.getVisibility() != View.VISIBLE) {
			return true;
		}
		String selector = null;
		String idPath = null;
		if (selectorBuilder != null) {
			// Pushed before building, so both paths end with this view. The finally pops on every
			// exit, including Stop and exceptions, which keeps the builders at the recursion
			// depth.
			selectorBuilder.push(view);
			idPathBuilder.push(view);
			selector = selectorBuilder.buildPath();
			idPath = idPathBuilder.buildPath();
		}
		try {
			final VisitResult result = visit(visitor, view, selector, idPath);
			if (result == VisitResult.Stop) {
				return false;
			}
			if (result == VisitResult.Continue && view instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					final View child = group.getChildAt(i);
					// Null children are skipped. A false from any child ends the walk at every
					// level.
					if (child != null && !walk(child, visitor, visibleOnly, selectorBuilder, idPathBuilder)) {
						return false;
					}
				}
			}
			return true;
		} finally {
			if (selectorBuilder != null) {
				selectorBuilder.pop();
				idPathBuilder.pop();
			}
		}
	}

	public static VisitResult visit(final Visitor<View> visitor, final View view, final String selector,
									final String idPath) {
		if (visitor instanceof BaseVisitor) {
			return ((BaseVisitor) visitor).visit(selector, idPath, view);
		}
		// Any visitor that is not a BaseVisitor must be a ViewVisitor, or this cast fails.
		return ((ViewVisitor) visitor).visitView(view);
	}
}
