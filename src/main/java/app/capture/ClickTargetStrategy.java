/*
 * Resolves which view a recorded touch event refers to, then stores that view and the details of
 * how it was chosen on the event. process picks a visitor for the gesture in createStrategy and
 * walks the tree from the event's target view with the shared ViewTraverser. The visitors write
 * their choice into targetHolder through record, and resolveTarget reads it back and clears it
 * with takeResult. Taps, long presses and zooms use CoordinateTargetStrategy, which looks for the
 * view under the touch point, while swipes and scrolls use ScrollTargetStrategy, which looks for
 * the view the gesture moved. When the hit matches the hybrid class, resolution is repeated from
 * the plugin view tree, and WebView targets get refreshed screen state and may be discarded.
 */
package app.capture;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import agent.HybridBridge;
import app.config.Config;
import app.config.ConfigListener;
import flutter.elements.ElementResolver;
import flutter.elements.ServiceLocator;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.exception.UiExecutionException;
import app.event.EventType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ViewMasker;
import app.reflect.ReflectionHelper;
import app.selector.HandlerBridge;
import app.touch.TouchTarget;
import app.tracking.ScreenNameTracker;
import app.traversal.ViewTraverser;
import app.traversal.ViewTraverser.ViewVisitor;
import app.traversal.ViewTraverser.VisitResult;
import app.traversal.ViewTraverser.Visitor;
import viewtree.ViewTreeHelper;
import app.views.ViewUtils;

public class ClickTargetStrategy extends BaseProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.create(ClickTargetStrategy.class);
    public static final String tag = ClickTargetStrategy.class.getSimpleName();
    /**
     * Every traversal of this instance shares this holder. The visitors write into it and
     * resolveTarget empties it, so one resolution must finish before the next one starts.
     */
    public final TargetHolder targetHolder = new TargetHolder();
    public final ViewTreeHelper viewTreeHelper;
    public final HandlerBridge handlerBridge;
    public final ScreenNameTracker screenNameTracker;
    public final ViewMasker viewMasker;
    public final HybridBridge hybridBridge;
    public final ViewTraverser<View> traverser;
    /**
     * Radius in pixels around the touch point within which a lone child lying outside its parent
     * can still be picked. configure sets it, and the default is 100.
     */
    public int pixelRadius = 100;
    /**
     * When set, a tap on an interactable group records a text view found inside that group instead
     * of the group itself.
     */
    public boolean searchTextOnClick;
    /**
     * The default matcher compares runtime classes exactly, so a subclass of FrameLayout does not
     * match FrameLayout.class and ScrollTargetStrategy treats it as a distinct group.
     */
    public ViewClassMatcher viewMatcher;

    public ClickTargetStrategy(ServiceLocator services, HybridBridge hybridBridge, ViewTraverser<View> traverser, ViewTreeHelper viewTreeHelper) {
        this.hybridBridge = hybridBridge;
        this.traverser = traverser;
        this.viewTreeHelper = viewTreeHelper;
        viewMatcher = new ViewClassMatcher() {
            @Override
            public boolean matches(View view, Class<? extends ViewGroup> clazz) {
                return clazz == view.getClass();
            }
        };
        screenNameTracker = services.getService(28);
        viewMasker = services.getService(7);
        handlerBridge = new HandlerBridge(services);
    }

    /**
     * Only Touch events carry a view to resolve, and other event types return Processed unchanged.
     * Throws UiExecutionException when no view is found on the main tree or, for hybrid hits, on
     * the plugin tree.
     */
    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType eventType) throws UiExecutionException {
        if (EventTypes.EventType.Touch != eventType) {
            LOG.write('d', "Event does not have view " + "skipping");
            return ProcessResult.Processed;
        }
        View parentView = eventInfo.getTargetView();

        Visitor<View> visitor = createStrategy(eventInfo, parentView);

        // resolved.second holds the selection details: the event label, the rule that chose the
        // view, how many records the traversal made and the view's simple class name. These are
        // copied into the event extras below.
        Pair<View, Map<String, Object>> resolved = resolveTarget(parentView, visitor);
        View targetView = resolved.first;

        if (targetView == null) {
            throw new UiExecutionException(String.format("No view associated with last event %s", eventInfo));
        }
        // the target is hosted by a plugin view: resolve again from the plugin view tree
        if (isHybridTarget(targetView)) {
            parentView = findPluginView(targetView, eventInfo);
            resolved = resolveTarget(parentView, createStrategy(eventInfo, parentView));
            targetView = resolved.first;
            if (targetView == null) {
                throw new UiExecutionException(String.format("No view associated with last event %s on plugin tree", eventInfo));
            }
            // The plugin view replaces the decor view, so later steps work on the tree where the
            // target was actually found.
            eventInfo.setDecorView(parentView);
        }
        if (LOG.isEnabled()) {
            LOG.write('i', "User clicked on " + " %s", (resolved.getClass().getSimpleName()));
        }
        eventInfo.setParentView(targetView);
        eventInfo.putExtras(resolved.second);
        if (visitor instanceof  CoordinateTargetStrategy) {
            // Only coordinate resolution tracks a scroll container. It is the first scroll
            // container found on the path that contained the touch point, and it is held weakly.
            eventInfo.setScrollContainer(CoordinateTargetStrategy.getCandidateGroup((CoordinateTargetStrategy) visitor));
        }
        if (targetView instanceof WebView) {
            // The screen may have changed since the event was created, so screen state and masking
            // rules are refreshed before the WebView's sensitivity is checked.
            ScreenNameTracker.ScreenNamesState currentScreenInfo = screenNameTracker.getScreenNamesState();
            if (!eventInfo.getScreenInfo().equals(currentScreenInfo)) {
                eventInfo.setScreenInfo(currentScreenInfo);
                eventInfo.setScreenRules(viewMasker.resolveMask(currentScreenInfo));
            }
            // In hybrid mode, a WebView whose masking rules mark it sensitive is dropped instead
            // of being recorded natively.
            if (hybridBridge.isHybridMode() && eventInfo.getScreenRules().resolveView(targetView, null, false).isSensitive()) {
                LOG.write('d', "Discard event in hybrid mode for sensitive WebView " + "event=%s triggerMethod=%s", eventInfo, eventType);
                return ProcessResult.Discard;
            }
            LOG.write('d', "View is unmasked, " + "handling it from native" + " side as well as hybrid");
            eventInfo.putExtra("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Recording hybrid webview" + " as webview at screen %s is set as unmask", eventInfo.getScreenInfo()));
            // Uses the same extra key as the line above, so in hybrid mode this message is written
            // after the unmask message.
            if (hybridBridge.isHybridMode()) {
                eventInfo.putExtra("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Hybrid replay enabled but webview at " + "screen %s isn't tracked. currently tracked webview count is %d", eventInfo.getScreenInfo(), hybridBridge.trackedWebViewCount()));
            }
        }

        return ProcessResult.Processed;
    }

    /**
     * Tap, LongPress, ZoomIn and ZoomOut search around the primary touch point using the
     * configured radius and text preference. Swipe and Scroll also need the secondary touch point.
     * Any other action type yields null.
     */
    public final Visitor<View> createStrategy(EventInfo event, View parentView) {
        EventType evtType = event.getActionType();
        TouchTarget viewInfo = event.getViewInfo();
        TouchTarget secondaryViewInfo = event.getSecondaryViewInfo();

        Visitor<View> result = null;
        switch (evtType) {
            case ZoomIn:
            case ZoomOut:
            case LongPress:
            case Tap:
                result = new CoordinateTargetStrategy(viewInfo.getX(), viewInfo.getY(), parentView, pixelRadius, searchTextOnClick);
                break;
            case Swipe:
            case Scroll:
                result = new ScrollTargetStrategy(viewInfo.getX(), viewInfo.getY(), secondaryViewInfo.getX(), secondaryViewInfo.getY());
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs the visitor over the tree, then takes and resets the holder so no state carries into
     * the next call. A traversal that recorded nothing yields a pair with a null view.
     */
    public final Pair<View, Map<String, Object>> resolveTarget(View parentView, Visitor<View> visitor) {
        traverser.traverse(parentView, visitor);
        return targetHolder.takeResult();
    }

    /**
     * A decor view already set on the event wins. Otherwise the handler bridge searches from the
     * hit view, passing along the event's visibility flag.
     */
    public View findPluginView(View rootView, EventInfo eventInfo) {
        if (eventInfo.getDecorView() != null) {
            return eventInfo.getDecorView();
        }
        return handlerBridge.locateView(rootView, eventInfo.isVisible());
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * True only when the handler bridge is available and the view's class matches
     * ElementResolver.composeViewClass by name through reflection.
     */
    public boolean isHybridTarget(View target) {
        return handlerBridge.isAvailable() && matchesClass(ElementResolver.composeViewClass, target);
    }

    public final boolean matchesClass(String name, View view) {
        return ReflectionHelper.getInstance().matchesClass(name, view);
    }

    @Override
    public String toString() {
        return tag;
    }

    @Override
    public void configure(Config config) {
        // Each setting falls back to the field default when it is missing: a radius of 100 pixels
        // and no text preference.
        pixelRadius = config.getInt("pixelRadiusSettingConfig", 100);
        searchTextOnClick = config.getValue("searchTextualValueOnClick", false);
    }

    public static ViewTreeHelper getViewTreeHelper(ClickTargetStrategy target) {
        return target.viewTreeHelper;
    }

    public static TargetHolder getTargetHolder(ClickTargetStrategy target) {
        return target.targetHolder;
    }

    public static Logger getLogger() {
        return LOG;
    }

    public interface ViewClassMatcher {
        boolean matches(View view, Class<? extends ViewGroup> clazz);
    }

    /**
     * Holds the latest view chosen by a visitor. Each record overwrites the previous choice, so
     * the last match in traversal order wins. depth counts the records made since the last
     * takeResult.
     */
    public static class TargetHolder {

        public View view;
        public Map<String, Object> state;
        public int depth = 0;

        public final Map<String, Object> buildState(String eventType, String setType, int depth, View view) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("event", eventType);
            map.put("viewSet", setType);
            map.put("depth", depth);
            map.put("viewClass", view.getClass().getSimpleName());
            return map;
        }

        /**
         * depth is pre-incremented, so the first record in a traversal stores depth 1 and a third
         * record stores depth 3.
         */
        public void record(String type, String setter, View view) {
            this.view = view;
            this.state = buildState(type, setter, ++depth, view);
        }

        public boolean isEmpty() {
            return view == null;
        }

        /**
         * Returns the current choice and clears all three fields together, leaving the holder
         * ready for the next traversal.
         */
        public Pair<View, Map<String, Object>> takeResult() {
            View res = view;
            Map<String, Object> resState = state;

            depth = 0;
            view = null;
            state = null;
            return new Pair(res, resState);
        }

        public static View getView(TargetHolder target) {
            return target.view;
        }
    }

    /**
     * Finds the view a swipe or scroll acted on. It only descends into visible views that contain
     * the start point. A WebView ends the search at once, while distinct groups keep overwriting
     * the choice as the walk goes deeper.
     */
    public class ScrollTargetStrategy extends ViewVisitor {

        public final float touchX;
        public final float touchY;
        public final float secondaryX;
        public final float secondaryY;

        public ScrollTargetStrategy(float touchX, float touchY, float secondaryX, float secondaryY) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.secondaryX = secondaryX;
            this.secondaryY = secondaryY;
        }

        @Override
        public VisitResult visitView(View view) {
            if (view == null) {
                return VisitResult.Stop;
            }
            // Children are skipped for invisible views and for views that do not contain the start
            // point.
            if (view.getVisibility() != View.VISIBLE) {
                return VisitResult.IgnoreChildren;
            }
            // Coordinates are truncated to whole pixels for Rect.contains, so a touch at 10.9 is
            // tested as 10.
            int minX = (int) touchX;
            int minY = (int) touchY;

            Rect visibleBounds = ViewUtils.getBoundsOnScreen(view);
            boolean isInBounds = visibleBounds.contains(minX, minY);
            if (isInBounds) {
                if (view instanceof WebView) {
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("scrollableView", "viewWebView", view);
                    return VisitResult.Stop;
                }
                // In the condition below, && binds tighter than ||, so the app-view test stands on
                // its own and an app view qualifies whether or not it is a group. Recording and
                // then continuing lets a deeper match replace a shallower one.
                boolean isViewGroup = view instanceof ViewGroup;

                // a group other than a plain frame, linear or relative layout, or an app view
                if (isViewGroup && !viewMatcher.matches(view, FrameLayout.class) && !viewMatcher.matches(view, LinearLayout.class) && !viewMatcher.matches(view, RelativeLayout.class) || ViewUtils.isAppView(view)) {
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("scrollableView", "uniqueViewGroup", view);
                    return VisitResult.Continue;
                }
                // A leaf is only a fallback. It is taken when nothing has been chosen yet and the
                // leaf also contains the gesture's end point, meaning the whole movement stayed
                // inside it.
                if (ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).isEmpty() &&
                        !isViewGroup &&
                        visibleBounds.contains((int) (secondaryX), (int) (secondaryY))) {
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("scrollableView", "nonScrollableView", view);
                    return VisitResult.Continue;
                }
                return VisitResult.Continue;
            }
            return VisitResult.IgnoreChildren;
        }
    }

    /**
     * Finds the view under a tap by walking visible views that contain the touch point. Tagged
     * views and WebViews end the search. Interactable groups, hybrid groups and nearby lone
     * children are recorded and the walk continues. Leaf views settle the result by comparing
     * their size to the root's bounds.
     */
    public class CoordinateTargetStrategy extends ViewVisitor {

        public final float touchX;
        public final float touchY;
        public final int radius;
        public final Rect targetBounds;
        public final boolean preferTextualSibling;
        public WeakReference<View> candidateGroup;

        /**
         * target is the root of the traversal, so targetBounds is the root's on-screen rectangle
         * that isRectCovering compares against.
         */
        public CoordinateTargetStrategy(float x, float y, View target, int radius, boolean preferTextualSibling) {
            this.touchX = x;
            this.touchY = y;
            this.targetBounds = ViewUtils.getBoundsOnScreen(target);
            this.radius = radius;
            this.preferTextualSibling = preferTextualSibling;
        }

        public static WeakReference<View> getCandidateGroup(CoordinateTargetStrategy target) {
            return target.candidateGroup;
        }

        @Override
        public VisitResult visitView(final View current) {
            if (current == null) {
                return VisitResult.Stop;
            }
            boolean visible = isVisible(current);
            Rect currentBounds = ViewUtils.getBoundsOnScreen(current);
            boolean contained = currentBounds.contains((int) touchX, (int) touchY);

            if (!visible || !contained) {
                return VisitResult.IgnoreChildren;
            }
            // Only the first scroll container on the path is kept, which is the outermost one that
            // contains the touch.
            if (this.candidateGroup == null && current instanceof ViewGroup && ViewUtils.isScrollContainer(((ViewGroup) current))) {
                this.candidateGroup = new WeakReference<>
                        (current);
            }


            // A view matched by the tree helper is taken as it is, and nothing below it is
            // considered.
            if (ClickTargetStrategy.getViewTreeHelper(ClickTargetStrategy.this).matches(current)) {
                ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "viewTag", current);
                return VisitResult.Stop;
            } else if (current instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) current;
                if (vg instanceof WebView) {
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "viewWebView", vg);
                    return VisitResult.Stop;
                }
                // An interactable group is recorded but the walk continues, so a deeper
                // interactable child can replace it. A button overlay, however, is final.
                if (isFunctionalGroup(vg)) {
                    if (preferTextualSibling) {
                        View textualValue = findTextualValue(vg);
                        if (textualValue != null) {
                            // The text view takes the group's place as the target, and the group
                            // itself is not recorded.
                            ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "setTextualSiblingView", textualValue);
                            return VisitResult.Continue;
                        }
                    }
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "viewFunctional", current);
                    if (ViewUtils.isButtonOverlay(current)) {
                        return VisitResult.Stop;
                    }
                    return VisitResult.Continue;
                } else if (isHybridTarget(vg)) {
                    ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "jetpackComposeView", vg);
                    return VisitResult.Continue;
                } else if (vg.getChildCount() > 0 && hasSingleNonGroupChild(vg)) {
                    // a lone non-group child may reach outside its parent: take it when it lies within the pixel radius of the touch
                    View childView = getSingleChild(vg);
                    getLogger().write('d',
                            "current View: %s contain single none ViewGroup" + " childView: %s" + " attempting to fetch if intersects with the click coordinates",
                            ViewUtils.getEmptyText(current), ViewUtils.getEmptyText(childView));
                    // getSingleChild returns null when the child is invisible or farther away than
                    // the radius. In that case nothing is recorded for this group.
                    if (childView != null) {
                        getLogger().write('d',
                                "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.",
                                ViewUtils.getEmptyText(childView));
                        ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "childViewIntersects", childView);
                        return VisitResult.Continue;
                    }
                }
                return VisitResult.Continue;
            }

            // An earlier choice is kept when this leaf covers more than half of the root in both
            // directions, or when the leaf is not a TextView. So at this point only a small text
            // view can refine the target.
            if (TargetHolder.getView(ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this)) != null && (isRectCovering(targetBounds, currentBounds) || !(current instanceof TextView))) {
                return VisitResult.Stop;
            }

            // Example with a 1080x1920 root: a 400x100 label fails the half-size test, so it is
            // recorded and the walk stops. A 700x1200 panel passes, so it is recorded and the walk
            // goes on.
            ClickTargetStrategy.getTargetHolder(ClickTargetStrategy.this).record("coordinateView", "tapViewSet", current);
            if (isRectCovering(targetBounds, currentBounds)) {
                return VisitResult.Continue;
            }
            return VisitResult.Stop;
        }

        /**
         * Only the first child is examined. Callers first check that it is the sole child and is
         * not a group.
         */
        public final View getSingleChild(final ViewGroup current) {
            View childView = current.getChildAt(0);
            if (isVisible(childView) && isWithinRadius(childView)) {
                return childView;
            }
            return null;
        }

        /**
         * Halves use integer division. For an outer of 200x100 and an inner of 120x60, 50 < 60 and
         * 100 < 120, so the result is true. An inner of 120x50 fails, because 50 is not greater
         * than 50.
         */
        public final boolean isRectCovering(Rect outer, Rect inner) {
            return (((outer.bottom - outer.top) / 2 < (inner.bottom - inner.top)) && (((outer.right - outer.left) / 2) < (inner.right - inner.left)));
        }

        /**
         * Depth-first search for the first TextView among textual candidates, where a group's
         * direct children are depth 0. A group's children are searched only while its depth is at
         * most 4, so a TextView is found at depth 5 at the most. Any view that is not a candidate
         * ends its branch.
         */
        public final View findTextualSibling(View view, int depth) {
            if (!ViewUtils.isTextualCandidate(view)) {
                return null;
            }
            if (view instanceof TextView) {
                getLogger().write('d', "Textual View found on depth: %s", depth);
                return view;
            }
            if (depth > 4) {
                getLogger().write('d',
                        "Searching for sibling Textual View reached max depth limit: %s" + " on View: %s",
                        depth, view);
                return null;
            } else {
                getLogger().write('d', "No textual sibling on depth: %s", depth);
            }
            depth++;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                final int childCount = group.getChildCount();

                for (int i = 0; i < childCount; i++) {
                    View child = group.getChildAt(i);
                    View textualSibling = findTextualSibling(child, depth);
                    if (textualSibling != null) {
                        return textualSibling;
                    }
                }
            }
            getLogger().write('d', "Current View on depth: %s Not a ViewGroup returning NULL", depth);
            return null;
        }

        public final boolean hasSingleNonGroupChild(ViewGroup vg) {
            return vg.getChildCount() == 1 && !(vg.getChildAt(0) instanceof ViewGroup);
        }

        public final View findTextualValue(ViewGroup current) {
            View textualView = findTextualDescendant(current);
            if (textualView != null) {
                getLogger().write('s', "Textual value found: %s", ViewUtils.getEmptyText(textualView));
                return textualView;
            }
            getLogger().write('s', "Textual value NOT found in view: %s", ViewUtils.getEmptyText(current));
            return null;
        }

        /**
         * Searches the group's children in order, starting each at depth 0, and returns the first
         * hit. The group itself is not tested.
         */
        public final View findTextualDescendant(ViewGroup current) {
            final int childCount = current.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = current.getChildAt(i);

                View result = findTextualSibling(child, 0);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Compares squared distances, so no square root is needed. Example: a touch at (100,100)
         * and a child spanning x 150..300 and y 80..120 clamp to (150,100), giving 50*50 = 2500,
         * which is within a radius of 100 (10000).
         */
        public final boolean isWithinRadius(View child) {
            Rect bounds = ViewUtils.getBoundsOnScreen(child);
            // clamp the touch point to the view's bounds to get the nearest point of the view
            float x = touchX;
            if (x < bounds.left) {
                x = bounds.left;
            } else if (x > bounds.right) {
                x = bounds.right;
            }
            float y = touchY;
            if (y < bounds.top) {
                y = bounds.top;
            } else if (y > bounds.bottom) {
                y = bounds.bottom;
            }
            float dx = x - touchX;
            float dy = y - touchY;
            float distanceInPx = (dx * dx + dy * dy);
            return distanceInPx <= (radius * radius);
        }

        public final boolean isFunctionalGroup(View vg) {
            return ViewUtils.isInteractable(vg);
        }

        public final boolean isVisible(View current) {
            return (current.getVisibility() == View.VISIBLE);
        }


    }
}
