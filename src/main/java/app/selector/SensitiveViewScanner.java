/*
 * Walks a view hierarchy with a ViewTraverser and a visitor. For each visible view the visitor
 * fills a MaskViewProperty, asks ScreenRules.resolveRule for VisibilityFlags, and collects
 * ViewInfo records. A view without a decisive rule takes the flags stored for its parent in
 * viewResults, so the walk must reach parents before children. MaskingVisitor also drops collected
 * views covered by a large opaque view. It can remember views across passes in a map of weak
 * references keyed by hashCode; scanViewCached keeps one such map per screen hash in cache. Each
 * scan traverses, reads the visitor's set, then calls release.
 */
package app.selector;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.CollectionUtils;
import app.common.JsonUtils;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.MaskViewProperty;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.traversal.ViewTraverser;
import app.views.ViewUtils;
import app.widget.SensitiveViewWrapper;

import agent2.AppContextHolder;
import agent.SettingsBuilders;
import agent.VisibilityFlags;
import agent2.KeyValueSink;
import agent2.StringBuilders;
import device.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SensitiveViewScanner {

    public static final Logger logger = LoggerFactory.getLogger(SensitiveViewScanner.class);
    public final ViewTraverser<View> traverser;
    public final ViewMasker viewMasker;
    public final Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> cache;
    public final KeyValueSink reporter;
    /**
     * Shared by all scanners and overwritten by each constructor that gets display metrics; until
     * then it is -1, which turns off overlap checks. Example: a 1080x2400 display gives 2,592,000.
     */
    public static int screenArea = -1;

    public SensitiveViewScanner(ViewTraverser<View> traverser, ViewMasker viewMasker, Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> cache, KeyValueSink reporter) {
        this.traverser = traverser;
        this.viewMasker = viewMasker;
        this.cache = cache;
        this.reporter = reporter;
        DisplayMetrics screen = DeviceInfo.getDisplayMetrics(AppContextHolder.getContext());
        if (screen != null) {
            screenArea = screen.widthPixels * screen.heightPixels;
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public static int getScreenArea() {
        return screenArea;
    }

    public final Collection<ViewInfo> scanView(View view, boolean floatWindow, ScreenRules rules) {
        // With CollectingVisitor the result holds views whose flags are unmasked or group, not
        // every sensitive view.
        CollectingVisitor visitor = new CollectingVisitor(viewMasker, rules, floatWindow);
        traverser.traverse(view, visitor);
        Set<ViewInfo> result = visitor.getSensitiveViews();
        // The set is taken before release, and release clears only viewResults, so the returned
        // set stays valid.
        visitor.release();
        return result;
    }

    public Collection<ViewInfo> scanViewWithOverlap(ScreenRules rules, View view, boolean floatWindow) {
        // A fresh empty pending map means nothing carries over from earlier passes; the result is
        // a copy of only the group-flagged views.
        MaskingVisitor visitor = new MaskingVisitor(viewMasker, rules, new HashMap<>(), floatWindow, reporter);
        traverser.traverse(view, visitor);
        Set<ViewInfo> result = new HashSet<>(MaskingVisitor.extractSensitive(visitor));
        visitor.release();
        return result;
    }

    public Collection<ViewInfo> scanViewCached(ScreenRules rules, View view, boolean floatWindow, int screenHash) {
        // The per-screen map is created on first use and then shared by later passes with the same
        // screenHash. The visitor constructor preloads views from it that are still attached, and
        // visit drops entries for views no longer sensitive.
        if (!cache.containsKey(screenHash)) {
            cache.put(screenHash, new HashMap<>());
        }
        MaskingVisitor visitor = new MaskingVisitor(viewMasker, rules, cache.get(screenHash), floatWindow, reporter);
        traverser.traverse(view, visitor);
        // The collected set itself is returned, not a copy.
        Set<ViewInfo> result = MaskingVisitor.extractCollected(visitor);
        visitor.release();
        return result;
    }

    public Collection<ViewInfo> gatherViews(ScreenRules rules, View view, boolean floatWindow) {
        Collection<ViewInfo> result = new HashSet<>();
        // With no pending map nothing carries over or gets pruned; this pass's collected views,
        // minus any the overlap check removed, are copied.
        MaskingVisitor visitor = new MaskingVisitor(viewMasker, rules, null, floatWindow, reporter);
        traverser.traverse(view, visitor);
        result.addAll(MaskingVisitor.extractCollected(visitor));
        visitor.release();
        return result;
    }

    public Collection<ViewInfo> scanViewDefault(ScreenRules rules, View view, boolean floatWindow) {
        return scanView(view, floatWindow, rules);
    }

    public static class MaskingVisitor extends ViewTraverser.BaseVisitor {
        public static final VisibilityFlags defaultResult = SettingsBuilders.withSensitive(false).build();
        public final ScreenRules rules;
        public final ViewMasker viewMasker;
        public final Set<ViewInfo> collected;
        public final Set<ViewInfo> sensitiveViews;
        public final ViewTraverser.TraversalOptions traversalOptions;
        public final boolean checkOverlap;
        public final double minAreaRatio;
        public final KeyValueSink reporter;
        /**
         * Null for gatherViews; otherwise maps a view's hashCode to a weak reference and the flags
         * found, so remembered entries do not keep views alive.
         */
        public final Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> pendingViews;
        public final MaskViewProperty nodeBuilder;
        /**
         * Flags of views already judged sensitive, read by their children in visit; release sets
         * it to null.
         */
        public Map<View, VisibilityFlags> viewResults;
        public final boolean floatWindow;

        public MaskingVisitor(ViewMasker viewMasker, ScreenRules rules, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> pendingViews, boolean floatWindow, KeyValueSink reporter) {
            this.reporter = reporter;
            this.viewResults = new HashMap<>();
            this.rules = rules;
            this.viewMasker = viewMasker;
            // Both result sets are synchronized wrappers because they are handed out to callers
            // after the traversal.
            this.collected = Collections.synchronizedSet(new HashSet<>());
            this.sensitiveViews = Collections.synchronizedSet(new HashSet<>());
            this.pendingViews = pendingViews;
            this.floatWindow = floatWindow;
            this.nodeBuilder = new MaskViewProperty();
            // Strict rules enable the removal of views hidden under large opaque views;
            // minAreaRatio sets what counts as large.
            this.checkOverlap = rules.isStrict();
            this.minAreaRatio = rules.getRatio();
            ViewTraverser.TraversalOptions.Builder options = ViewTraverser.TraversalOptions.Builder.create();
            // The traverser is asked for selector paths only when some rule can match on them.
            if (rules.hasNamedRules() || rules.hasSelectorRules()) {
                options.withSelectors();
            }
            // views remembered from earlier passes that are still attached
            Collection<ViewInfo> overlapCollected = collectPendingViews(floatWindow);
            // Preloading happens before the traversal, so a large opaque view visited in this pass
            // can still remove carried-over views. collectPendingViews reads pendingViews and
            // viewMasker, so it must stay after their assignment.
            if (!overlapCollected.isEmpty()) {
                this.collected.addAll(overlapCollected);
            }
            this.traversalOptions = options.build();
        }

        public final boolean shouldCheckOverlap() {
            // Overlap work needs strict rules, a known screen area and something already
            // collected; only views collected before the covering view is visited can be removed.
            return this.checkOverlap && getScreenArea() != -1 && !this.collected.isEmpty();
        }

        /**
         * The hint and the displayed text go to their own properties. An EditText never reports its
         * typed text.
         */
        public final VisibilityFlags classifyTextView(View view) {
            TextView textView = (TextView) view;
            this.nodeBuilder.setHint(ViewUtils.toStringOrNull(textView.getHint()));
            if (!(view instanceof EditText)) {
                this.nodeBuilder.setText(ViewUtils.toStringOrNull(textView.getText()));
            }
            this.nodeBuilder.setInputType(ViewUtils.getInputTypeName(textView.getInputType()));
            return this.rules.resolveRule(this.nodeBuilder, view.getClass());
        }

        public final VisibilityFlags classifyViewPager(View view) {
            // The pager's own result stands when it is sensitive or unmasked, or when the pager is
            // idle. During a page transition the whole pager is forced sensitive and the reason is
            // reported.
            VisibilityFlags result = this.rules.resolveRule(this.nodeBuilder, view.getClass());
            if (result.isSensitive() || result.isUnmasked() || ViewUtils.isPagerIdle(view)) {
                return result;
            }
            this.reporter.put("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
            return SettingsBuilders.withSensitive(true).build();
        }

        /**
         * Only reached from isLargeVisibleView after shouldCheckOverlap, so screenArea is known
         * here.
         */
        public final boolean isValidImage(View view) {
            if (!(view instanceof ImageView)) {
                return false;
            }
            Drawable current = ((ImageView) view).getDrawable();
            if (!isOpaque(current)) {
                return false;
            }
            Rect bounds = current.getBounds();
            int width = current.getIntrinsicWidth();
            int height = current.getIntrinsicHeight();
            // Example: with minAreaRatio 0.5 on a 2,000,000-pixel screen, a 1000x1200 drawable
            // gives 0.6 and passes. A drawable reporting -1 for both intrinsic sizes passes with
            // no size test.
            boolean isValid = (width == -1 && height == -1) || exceedsMinArea(width, height);
            if (!isValid) {
                SensitiveViewScanner.getLogger().log('d', "Current ImageView: %s contains resource smaller than valid ratio ", ViewUtils.getEmptyText(view));
            }
            return isValid;
        }

        public final boolean hasOpaqueBackground(View view) {
            boolean opaque = isOpaque(view.getBackground());
            if (!opaque) {
                SensitiveViewScanner.getLogger().log('d', "current view view=%s background is transparent or not set!", ViewUtils.getEmptyText(view));
            }
            return opaque;
        }

        /**
         * Opaque means only that the drawable's alpha property is exactly 255; a missing drawable
         * counts as not opaque.
         */
        public final boolean isOpaque(Drawable drawable) {
            if (drawable == null) {
                SensitiveViewScanner.getLogger().log('d', "current Drawable is NULL ");
                return false;
            }
            return drawable.getAlpha() == 255;
        }

        public final Collection<ViewInfo> getSensitiveViews() {
            return this.sensitiveViews;
        }

        public static Collection<ViewInfo> extractSensitive(MaskingVisitor visitor) {
            return visitor.getSensitiveViews();
        }

        public static Set<ViewInfo> extractCollected(MaskingVisitor visitor) {
            return visitor.getCollectedViews();
        }

        @Override
        public ViewTraverser.VisitResult visit(String selectorPath, String treePath, View view) {
            SensitiveViewScanner.getLogger().log('d', "view=%s", ViewUtils.getEmptyText(view));
            // Hidden or fully transparent views are skipped together with their
            // subtrees.
            if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0.0f) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            // A SensitiveViewWrapper and its whole subtree are left out of this scan; only its
            // first child is reported.
            if (view instanceof SensitiveViewWrapper) {
                SensitiveViewWrapper wrapperView = (SensitiveViewWrapper) view;
                View child = wrapperView.getChildAt(0);
                this.reporter.put("SensitiveViewWrapper", StringBuilders.withText("Ignored child in SensitiveViewDetector : ").append(ViewUtils.toDebugString(child)).toString());
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            // Runs before this view is classified, so a covering view removes earlier collected
            // views even when it is sensitive itself.
            if (shouldCheckOverlap()) {
                checkOverlap(view);
            }
            ScreenRules screenRules = this.rules;
            if (screenRules != null) {
                VisibilityFlags flags = null;
                VisibilityFlags result;
                try {
                    Object viewTag = view.getTag();
                    // nodeBuilder is one object reused for every view; the finally block resets it
                    // so no property of one view carries into the next, even when resolveRule
                    // throws.
                    this.nodeBuilder.setHash(view.hashCode());
                    this.nodeBuilder.setAccLabel(view.getContentDescription());
                    this.nodeBuilder.setViewId(ViewUtils.getIdentifierHash(view));
                    this.nodeBuilder.setSelector(selectorPath);
                    this.nodeBuilder.setClassName(view.getClass().getSimpleName());
                    this.nodeBuilder.setTag(viewTag != null ? viewTag.toString() : null);
                    if (view.getBackground() instanceof BitmapDrawable) {
                        this.nodeBuilder.addTag("hasBackgroundBitmapDrawable");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.nodeBuilder.setTooltip(ViewUtils.toStringOrNull(view.getTooltipText()));
                    }
                    // A TextView's own classification replaces any pager result; views that are
                    // neither go through the generic resolveRule.
                    result = ViewUtils.isViewPager(view) ? classifyViewPager(view) : null;
                    if (view instanceof TextView) {
                        result = classifyTextView(view);
                    }
                    if (result == null) {
                        result = this.rules.resolveRule(this.nodeBuilder, view.getClass());
                    }
                } finally {
                    this.nodeBuilder.reset();
                }
                // An unmasked view ends the walk down this branch, and nothing is recorded for it.
                if (result.isUnmasked()) {
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }
                // fall back to the parent's decision when this view has no own rule
                if (!result.isSensitive()) {
                    View parent = ViewUtils.getParentView(view);
                    if (parent != null) {
                        flags = this.viewResults.get(parent);
                    }
                    // Example: an ImageView with no rule under a group-flagged parent takes the
                    // parent's flags; under an unrecorded parent it gets defaultResult, which is
                    // built as not sensitive.
                    result = flags != null ? flags : defaultResult;
                } else if (result.isSensitiveByDefault()) {
                    View parent = ViewUtils.getParentView(view);
                    if (parent != null) {
                        flags = this.viewResults.get(parent);
                    }
                    if (flags != null) {
                        result = flags;
                    }
                }
                // Group results are stored and the walk continues so children can inherit them;
                // the group view itself is collected only if it has text and ViewInfo.canHaveLabel
                // accepts it. Any other sensitive view is collected and its children skipped.
                if (result.isSensitive()) {
                    boolean isGroup = result.hasGroup();
                    if (!isGroup || (!TextUtils.isEmpty(ViewUtils.getTextOf(view)) && ViewInfo.canHaveLabel(result, view))) {
                        addSensitiveView(view, result);
                    }
                    this.viewResults.put(view, result);
                    return isGroup ? ViewTraverser.VisitResult.Continue : ViewTraverser.VisitResult.IgnoreChildren;
                }
                // A view judged not sensitive in this pass loses any entry remembered for it from
                // an earlier pass.
                Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> map = this.pendingViews;
                if (map != null) {
                    map.remove(Integer.valueOf(view.hashCode()));
                }
            }
            return ViewTraverser.VisitResult.Continue;
        }

        /**
         * Entries whose view was garbage-collected are deleted. Live but detached views stay in
         * the map for later passes but are not returned.
         */
        public final Collection<ViewInfo> collectPendingViews(boolean floatWindow) {
            Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> map = this.pendingViews;
            if (map == null) {
                return new HashSet<>();
            }
            Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = map.entrySet().iterator();
            Set<ViewInfo> result = new HashSet<>();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> pair = iterator.next();
                View view = pair.getValue().first.get();
                if (view == null) {
                    iterator.remove();
                } else if (ViewUtils.isAttachedView(view)) {
                    result.add(ViewInfo.create(view, pair.getValue().second, floatWindow, this.viewMasker.includesVisibleBoundsFallback()));
                }
            }
            return result;
        }

        public final Set<ViewInfo> getCollectedViews() {
            return this.collected;
        }

        // a large opaque view hides the sensitive views under it; report and drop them
        public final void checkOverlap(View view) {
            Rect bounds = ViewUtils.getGlobalBounds(view);
            if (isLargeVisibleView(view, bounds)) {
                Collection<Rect> overlappedRects = new ArrayList<>();
                removeContainedViews(bounds, overlappedRects);
                removeContainedPending(bounds, overlappedRects);
                // The rects are reported whenever the view qualifies, even when nothing was
                // removed.
                this.reporter.put("overlapped_sensitive_rects", JsonUtils.rectsToJson(overlappedRects).toString());
            }
        }

        public final boolean isLargeVisibleView(View view, Rect rect) {
            // The area test runs first, so small views never reach the opacity checks or their
            // debug logging; the view itself must have alpha exactly 1.
            return exceedsMinArea(rect.width(), rect.height()) && view.getAlpha() == 1.0f && (hasOpaqueBackground(view) || isValidImage(view));
        }

        public final boolean exceedsMinArea(int width, int height) {
            // Float division of pixel area by screenArea. Example: 540x1200 on a 1080x2400 screen
            // gives 648,000 / 2,592,000 = 0.25, which passes only when minAreaRatio is at most
            // 0.25.
            return ((float) (width * height)) / ((float) SensitiveViewScanner.getScreenArea()) >= this.minAreaRatio;
        }

        /**
         * Rect.contains requires the collected bounds to lie fully inside, edges allowed to
         * coincide; a partly covered view stays. Its pendingViews entry is removed by the hash the
         * ViewInfo reports.
         */
        public final void removeContainedViews(Rect bounds, Collection<Rect> overlappedRects) {
            Iterator<ViewInfo> iterator = this.collected.iterator();
            while (iterator.hasNext()) {
                ViewInfo info = iterator.next();
                Rect childBounds = info.getBounds();
                if (bounds.contains(childBounds)) {
                    overlappedRects.add(childBounds);
                    if (this.pendingViews != null) {
                        this.pendingViews.remove(Integer.valueOf(info.getHash()));
                    }
                    iterator.remove();
                }
            }
        }

        /**
         * Catches remembered views that are not in collected, such as detached ones kept by
         * collectPendingViews. Entries whose view is gone are skipped here, not removed.
         */
        public final void removeContainedPending(Rect bounds, Collection<Rect> overlappedRects) {
            if (!CollectionUtils.isNullOrEmptyMap(this.pendingViews)) {
                Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = this.pendingViews.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> pair = iterator.next();
                    if (pair.getValue().first != null && pair.getValue().first.get() != null) {
                        Rect childBounds = ViewUtils.getGlobalBounds(pair.getValue().first.get());
                        if (bounds.contains(childBounds)) {
                            overlappedRects.add(childBounds);
                            iterator.remove();
                        }
                    }
                }
            }
        }

        @Override
        public ViewTraverser.TraversalOptions getTraversalOptions() {
            return this.traversalOptions;
        }

        /**
         * Call only after the result set is read; collected and sensitiveViews stay usable, but
         * visit cannot run again because viewResults is null.
         */
        public void release() {
            this.viewResults.clear();
            this.viewResults = null;
        }

        /**
         * The two sets each get their own ViewInfo. Keying pendingViews by hashCode means a view
         * seen again replaces its earlier entry.
         */
        public final void addSensitiveView(View view, VisibilityFlags flags) {
            this.collected.add(ViewInfo.create(view, flags, this.floatWindow, this.viewMasker.includesVisibleBoundsFallback()));
            if (flags.hasGroup()) {
                this.sensitiveViews.add(ViewInfo.create(view, flags, this.floatWindow, this.viewMasker.includesVisibleBoundsFallback()));
            }
            if (this.pendingViews != null) {
                this.pendingViews.put(Integer.valueOf(view.hashCode()), new Pair<>(new WeakReference<>(view), flags));
            }
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return null;
        }
    }

    /**
     * Records views whose final flags are unmasked or group. It has no wrapper, overlap or
     * pending-view handling.
     */
    public static class CollectingVisitor extends ViewTraverser.BaseVisitor {
        public final ScreenRules rules;
        public final ViewMasker viewMasker;
        public final Set<ViewInfo> collected;
        public static final VisibilityFlags defaultResult;
        public final ViewTraverser.TraversalOptions traversalOptions;
        public final MaskViewProperty nodeBuilder;
        public final boolean floatWindow;
        /**
         * Flags recorded for visited views so their children can inherit them; release sets it to
         * null.
         */
        public Map<View, VisibilityFlags> viewResults = new HashMap<>();

        static {
            defaultResult = SettingsBuilders.withSensitive(false).build();
        }

        public CollectingVisitor(ViewMasker viewMasker, ScreenRules rules, boolean floatWindow) {
            this.rules = rules;
            this.viewMasker = viewMasker;
            this.collected = Collections.synchronizedSet(new HashSet<>());
            this.floatWindow = floatWindow;
            this.nodeBuilder = new MaskViewProperty();
            ViewTraverser.TraversalOptions.Builder options = ViewTraverser.TraversalOptions.Builder.create();
            if (rules.hasNamedRules() || rules.hasSelectorRules()) {
                options.withSelectors();
            }
            this.traversalOptions = options.build();
        }

        public final void recordResult(View view, VisibilityFlags flags) {
            this.collected.add(ViewInfo.create(view, flags, this.floatWindow, this.viewMasker.includesVisibleBoundsFallback()));
        }

        @Override
        public ViewTraverser.VisitResult visit(String selectorPath, String treePath, View view) {
            SensitiveViewScanner.getLogger().log('d', "view=%s", ViewUtils.getEmptyText(view));
            if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0.0f) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            ScreenRules screenRules = this.rules;
            if (screenRules != null) {
                VisibilityFlags parentFlags = null;
                try {
                    MaskViewProperty props = this.nodeBuilder;
                    props.setHash(view.hashCode());
                    props.setAccLabel(view.getContentDescription());
                    props.setViewId(ViewUtils.getIdentifierHash(view));
                    props.setSelector(selectorPath);
                    props.setClassName(view.getClass().getSimpleName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        props.setTooltip(ViewUtils.toStringOrNull(view.getTooltipText()));
                    }
                    if (view.getBackground() instanceof BitmapDrawable) {
                        props.addTag("hasBackgroundBitmapDrawable");
                    }
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        props.setHint(ViewUtils.toStringOrNull(textView.getHint()));
                        if (!(view instanceof EditText)) {
                            props.setText(ViewUtils.toStringOrNull(textView.getText()));
                        }
                        props.setInputType(ViewUtils.getInputTypeName(textView.getInputType()));
                    }
                    VisibilityFlags result = this.rules.resolveRule(this.nodeBuilder, view.getClass());
                    if (!result.isUnmasked()) {
                        // An own group result is recorded and inherited by children; the return
                        // inside try still runs the finally reset.
                        if (result.hasGroup()) {
                            recordResult(view, result);
                            this.viewResults.put(view, result);
                            return ViewTraverser.VisitResult.Continue;
                        }
                        // Any other masked result is replaced by the parent's recorded flags, or
                        // by defaultResult, and is recorded below only if that replacement is
                        // unmasked or group.
                        View parentView = ViewUtils.getParentView(view);
                        if (parentView != null) {
                            parentFlags = this.viewResults.get(parentView);
                        }
                        if (parentFlags != null) {
                            result = parentFlags;
                        } else {
                            result = defaultResult;
                        }
                    }
                    // An own unmasked result reaches here unchanged, so this visitor keeps walking
                    // into its children.
                    if (result.isUnmasked() || result.hasGroup()) {
                        recordResult(view, result);
                        this.viewResults.put(view, result);
                    }
                } finally {
                    this.nodeBuilder.reset();
                }
            }
            return ViewTraverser.VisitResult.Continue;
        }

        /**
         * Call only after getSensitiveViews has been read; the collected set stays usable, but
         * visit cannot run again.
         */
        public void release() {
            this.viewResults.clear();
            this.viewResults = null;
        }

        @Override
        public ViewTraverser.TraversalOptions getTraversalOptions() {
            return this.traversalOptions;
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return null;
        }

        public Set<ViewInfo> getSensitiveViews() {
            return this.collected;
        }
    }
}
