package app.selector;

import agent.VisibilityFlags;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.traversal.ViewTraverser.BaseVisitor;
import app.traversal.ViewTraverser.TraversalOptions;
import app.traversal.ViewTraverser.VisitResult;
import app.event2.ClickableView;
import app.masking.MaskingManager;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Tree visitor that collects the on-screen bounds of interactable views, dropping earlier views
 * that a later opaque view fully covers.
 */
public class VisibleRectCollector extends BaseVisitor {

	public final Rect bounds;

	public final ViewMasker viewMasker;

	public final ScreenRules rules;

	public final SelectorSettings settings;

	public final TraversalOptions traversalOptions;

	public boolean pickerFound = false;

	public String pickerSelector = "selectorNotSet";

	public Collection<ClickableView> rects;



	/**
	 * Create a new instance.
	 *
	 * @param viewMasker View masker
	 * @param metrics Display metrics
	 * @param settings Settings to build xpath
	 * @param rules Screen rules
	 */
	public VisibleRectCollector(
		final ViewMasker viewMasker,
		final DisplayMetrics metrics,
		final SelectorSettings settings,
		final ScreenRules rules) {

		this.rects = new ArrayList<>();

		// Screen rectangle in pixels; a view is reported only when its visible bounds intersect
		// it.
		this.bounds = new Rect(
			0, 0, metrics.widthPixels, metrics.heightPixels);

		this.viewMasker = viewMasker;
		this.settings = settings;
		this.rules = rules;
		this.traversalOptions = TraversalOptions.Builder.create().withSelectors().build();
	}



	@Override
	public SelectorSettings getSelectorSettings() {
		return this.settings;
	}

	@Override
	public TraversalOptions getTraversalOptions() {
		return this.traversalOptions;
	}

	@Override
	public VisitResult visit(
		final String selector,
		final String viewId,
		final View view) {

		// Invisible views are skipped together with their child views.

		final boolean visible =
			view.getVisibility() == View.VISIBLE;

		if (! visible) {
			return VisitResult.IgnoreChildren;
		}

		final Rect visibleRect =
			ViewUtils.getBoundsOnScreen(view);

		// Does the current view occlude any
		// previously reported views?

		removeOccludedRects(view, visibleRect);

		// Views that are to be omitted from analytics are not reported.

		final Pair<WeakReference<View>, VisibilityFlags> maskedView =
			this.viewMasker.findMaskedView(view, this.rules, selector);

		// An omitted view is itself not reported, but its children are still visited.
		if (MaskingManager.hasValidView(maskedView)) {
			if (maskedView.second.isOmitAnalytics()) {
				// Don't exclude its child views.
				// But don't report it.
				return VisitResult.Continue;
			}
		}

		// Collect on-screen views that are interactable
		// or that lie inside a previously found picker.

		final boolean found =
			((this.pickerFound && selector.contains(this.pickerSelector)) ||
			(ViewUtils.isInteractable(view))) &&
			visibleRect.intersect(this.bounds);

		if (found) {
			this.rects.add(new ClickableView(selector, viewId, visibleRect));
		}

		// Set after the check above, so the picker itself is collected only if it is interactable.
		if (isPicker(view)) {
			this.pickerFound = true;
			this.pickerSelector = selector;
		}

		return VisitResult.Continue;
	}

	/**
	 * Get rectangles.
	 */
	public Collection<ClickableView> getRects() {
		return this.rects;
	}

	public final void removeOccludedRects(
		final View view, final Rect bounds) {

		// Only fully opaque views can occlude; any alpha below 1 leaves earlier rectangles in
		// place.
		if (view.getAlpha() != 1) {
			return;
		}

		if (this.rects.isEmpty()) {
			return;
		}

		final List<ClickableView> occluded = new ArrayList<>();

		// Outer rectangle contains smaller rectangle.

		final Iterator<ClickableView> iter =
			this.rects.iterator();

		while (iter.hasNext()) {
			final ClickableView candidate = iter.next();
			// A rectangle is dropped only when wholly contained in this view's bounds; partial
			// overlap keeps it.
			if (bounds.contains(candidate.getRect())) {
				occluded.add(candidate);
			}
		}

		// Remove occluded views.
		this.rects.removeAll(occluded);
	}

	public final boolean isPicker(final View view) {
		return view instanceof DatePicker ||
			view instanceof TimePicker;
	}
}
