/*
 * In hybrid mode, discards touch events that land on an embedded WebView shown over a SurfaceView
 * platform surface. process walks the event's root view with a fresh WebViewTracker. The tracker
 * stops at the first WebView, passes it to the SDK's trackView on the UI executor, and records its
 * on-screen bounds. A Touch event is then discarded if its touch position, its view's position or
 * its secondary view's position falls inside those bounds. Crash and debug events, and all events
 * when hybrid mode is off, pass through.
 */
package app.capture;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import agent.StoryboardSdk;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.reporting.ServiceConfig;
import app.service.UiExecutor;
import app.service.UiThreadExecutor;
import app.views.ViewUtils;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.traversal.ViewTraverser;

public class HybridModeProcessor extends BaseProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(HybridModeProcessor.class);
    public final UiExecutor uiExecutor;
    public final ViewTreeCapture renderer;
    public final ViewTraverser<View> viewTraverser;
    /**
     * Read once from the service config, with FALSE as the default.
     */
    public final Boolean hybridMode;

    public HybridModeProcessor(final ServiceConfig config, final ViewTreeCapture renderer, UiExecutor uiExecutor, ViewTraverser<View> viewTraverser) {
        this.viewTraverser = viewTraverser;
        this.hybridMode = config.getOrDefault("isHybridMode", Boolean.FALSE);
        this.uiExecutor = uiExecutor;
        this.renderer = renderer;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {

        // Checked first, so setups without hybrid mode never traverse the view tree.
        if (type == EventTypes.EventType.Crash || type == EventTypes.EventType.Debug || !hybridMode) {
            return ProcessResult.Processed;
        }
        // A null renderer, or a surface that is not a SurfaceView, skips the traversal.
        if (renderer != null && renderer.findPlatformSurface() instanceof SurfaceView) {
            // A new tracker is created per event, so a rectangle found for an earlier event never
            // carries over.
            WebViewTracker tracker = new WebViewTracker(uiExecutor);
            viewTraverser.traverse(eventInfo.getRootView(), tracker);

            // make decision to discard
            if (tracker.trackedRect != null && type == EventTypes.EventType.Touch) {
                // Three positions are checked in turn, and the first one inside the WebView bounds
                // discards the event. Rect.contains counts the left and top edges as inside but
                // not the right and bottom edges.
                if (eventInfo.getTouchPosition() != null && tracker.trackedRect.contains(eventInfo.getTouchPosition().x, eventInfo.getTouchPosition().y)) {
                    return ProcessResult.Discard;
                }
                // View coordinates are floats and are rounded before the containment test; for
                // example, x 10.6 becomes 11.
                if (eventInfo.getViewInfo() != null && tracker.trackedRect.contains(Math.round(eventInfo.getViewInfo().getX()), Math.round(eventInfo.getViewInfo().getY()))) {
                    return ProcessResult.Discard;
                }
                if (eventInfo.getSecondaryViewInfo() != null && tracker.trackedRect.contains(Math.round(eventInfo.getSecondaryViewInfo().getX()), Math.round(eventInfo.getSecondaryViewInfo().getY()))) {
                    return ProcessResult.Discard;
                }
            }
        }

        return ProcessResult.Processed;
    }

    /**
     * Visitor that records the on-screen bounds of the first WebView it meets. trackedRect stays
     * null if no WebView is found or if the work inside the outer try throws.
     */
    public static class WebViewTracker extends ViewTraverser.ViewVisitor {
        public Rect trackedRect;
        public final UiExecutor uiExecutor;

        public WebViewTracker(UiExecutor uiExecutor) {
            this.uiExecutor = uiExecutor;
        }

        @Override
        public ViewTraverser.VisitResult visitView(final View view) {
            if (view instanceof WebView) {
                try {
                    // Tracking runs on the UI executor with a 200 ms limit. An exception from
                    // trackView is logged inside the action and does not prevent the bounds
                    // lookup.
                    uiExecutor.executeAndWait(new UiThreadExecutor.BaseUiAction() {
                        @Override
                        public void execute() {
                            try {
                                StoryboardSdk.trackView(view);
                            }catch (Exception e) {
                                LOG.logThrowable('e', "error trying to track web view for flutter", e);
                            }
                        }
                    }, 200L);
                       trackedRect = ViewUtils.getBoundsOnScreen(view);
                }catch (Exception e) {
                    LOG.logThrowable('e', "error trying to track web view for flutter", e);
                }
                // Traversal stops after the first WebView, so at most one rectangle is ever
                // tested, even if the tree holds several.
                return ViewTraverser.VisitResult.Stop;
            }
            return ViewTraverser.VisitResult.Continue;
        }
    }
}
