package app.traversal;

import android.view.View;

import app.common.FilterPredicate;

/**
 * Builds visitors that look for a view accepted by a filter.
 */
public class ViewMatcherFactory {

	public static ViewMatcherFactory create() {
		return new ViewMatcherFactory();
	}

	public ViewMatcher withFilter(final FilterPredicate<View> filter) {
		return new ViewMatcher(filter);
	}

	/**
	 * Stops the walk at the first view the filter accepts. It can be reused over several roots; a
	 * match found on an earlier walk is kept.
	 */
	public static class ViewMatcher extends ViewTraverser.ViewVisitor {

		public final FilterPredicate<View> filter;

		/**
		 * Stays set once found. Nothing in this class clears it.
		 */
		public View match;

		public ViewMatcher(final FilterPredicate<View> filter) {
			this.filter = filter;
		}

		@Override
		public ViewTraverser.VisitResult visitView(final View view) {
			if (filter.apply(view)) {
				match = view;
				// Stop ends the whole traversal, so the first accepted view in walk order is kept.
				return ViewTraverser.VisitResult.Stop;
			}
			return ViewTraverser.VisitResult.Continue;
		}

		public boolean hasMatches() {
			return match != null;
		}
	}
}
