/*
 * Captures the Flutter UI drawn inside a SurfaceView. It asks the platform engine for the
 * semantics tree as JSON and then either rebuilds that tree as overlay Android views or uses it to
 * mask a pixel copy of the surface. prepareCapture registers the engine listener and parses the
 * JSON into a map. buildFlutterTree feeds that map to buildView. recordFlutterTree passes it
 * through recordSurface to BitmapCallback, which copies the surface into the canvas bitmap and
 * fills the rectangles that collectSemanticRects judges sensitive. Tree coordinates become pixels
 * through createRect and per-axis scales, and the static helpers let the static nested callback
 * reach this instance's state.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agent2.AppContextHolder;
import agent.PlatformEngineListener;
import agent.VisibilityFlags;
import agent.VisibilityTagger;
import app.common.AsyncCallback;
import app.common.Transformer;
import app.common.ViewPixelCopier;
import app.event.EventType;
import app.event2.EventInfo;
import app.settings.ExperimentSettings;
import app.hook.ViewElement;
import app.identify.IdentifiedView;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.semantics.SemanticsEngine;
import app.semantics.TraversalVisitor;
import app.touch.TouchTarget;
import app.reflect.ReflectionHelper;
import app.views.ViewUtils;
import device.DeviceInfo;
import flutter.elements.ElementResolver;
import flutter.elements.SessionState;
import flutter.elements.ServiceLocator;

public class ViewTreeCapture {

    public static final Logger LOG = LoggerFactory.getLogger(ViewTreeCapture.class);
    /**
     * Pixels per density-independent unit, taken from the app context's display metrics;
     * buildFlutterTree multiplies tree coordinates by it.
     */
    public static final float density = dpToPx(1, AppContextHolder.getContext());
    /**
     * Shared probe views for collectSemanticRects: the screen rules judge text and input nodes on
     * these two instances instead of on a new view per node.
     */
    public static final Map<Integer, View> viewCache = new HashMap<>();


    // key 0 holds the text view, key 1 the edit text
    static {
        viewCache.put(0, new LabelOverlayView(AppContextHolder.getContext()));
        viewCache.put(1, new TextFieldOverlayView(AppContextHolder.getContext()));
    }

    /**
     * Reused for every tree node that carries an id; its identifier and content description are
     * overwritten before each rule lookup, so it holds only the last node's values.
     */
    public final GroupOverlayView accessibilityView = new GroupOverlayView(AppContextHolder.getContext());
    public final ServiceLocator registry;
    public final ViewPixelCopier screenshotter;
    public final SessionState sessionState;
    /**
     * Receives pixel-copy results; recordSurface creates it on the main looper the first time it
     * runs.
     */
    public Handler handler;
    /**
     * Screen width times height in pixels, or -1 when display metrics are unavailable; createView
     * measures button areas against it.
     */
    public float screenArea;

    public ViewTreeCapture(ServiceLocator registry) {
        this.registry = registry;
        // The screenshotter and session state are fetched from the registry once here and kept for
        // the life of the instance.
        this.screenshotter = registry.getService(31);
        this.sessionState = registry.getService(2);
        DisplayMetrics display = DeviceInfo.getDisplayMetrics(AppContextHolder.getContext());
        screenArea = display != null ? (display.widthPixels * display.heightPixels) : -1f;
    }

    /**
     * A missing key reads as 0, so a node without x, y, w or h gets a zero position or size; a
     * value that is present must be a Double.
     */
    public static double getDouble(String key, Map<String, Object> data) {
        return data.containsKey(key) ? (double) data.get(key) : 0;
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Each edge is scaled and pushed out by half a pixel before rounding, so partial pixels at the
     * border are included. For example, x=10, y=20, w=30, h=40 at scale 2 gives left
     * round(19.5)=20, top round(39.5)=40, right round(80.5)=81 and bottom round(120.5)=121.
     */
    public static Rect createRect(double x, double y, double w, double h, float scaleX, float scaleY) {
        return new Rect(Math.round((float) (x * scaleX - 0.5)), Math.round((float) (y * scaleY - 0.5)),
                Math.round((float) ((x + w) * scaleX + 0.5)), Math.round((float) ((y + h) * scaleY + 0.5)));
    }

    /**
     * A null touch target never counts as inside, and its coordinates are truncated to int before
     * the test.
     */
    public final boolean containsPoint(final Rect bounds, final TouchTarget point) {
        if (point != null) {
            return bounds.contains(((int) point.getX()), (int) point.getY());
        }
        return false;
    }

    /**
     * Searches only the direct children and returns the first SurfaceView, or null when there is
     * none.
     */
    public final SurfaceView findSurfaceView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
        }

        return null;
    }


    /**
     * Recursively turns one tree node and its z children into views. Children are attached only
     * when createView returned a ViewGroup, that is a group, button or scroll overlay, so the
     * children of labels, inputs and images are dropped.
     */
    public View buildView(Map<String, Object> data, float scaleX, float scaleY, float area) {
        Rect bounds = createRect(getDouble("x", data), getDouble("y", data),
                getDouble("w", data), getDouble("h", data), scaleX, scaleY);

        View root = createView(data, bounds);
        if (root instanceof ViewGroup) {
            if (data.get("z") != null) {
                List<Map<String, Object>> children = (List<Map<String, Object>>) data.get("z");
                for (int i = 0; i < children.size(); i++) {
                    Map<String, Object> child = children.get(i);
                    // Null or empty child maps are skipped rather than turned into empty views.
                    if (child != null && !child.isEmpty()) {
                        View innerView = buildView(child, scaleX, scaleY, area);
                        ((ViewGroup) root).addView(innerView);
                    }
                }
            }
        }

        return root;
    }

    /**
     * Picks one view kind by flag priority: input, text, image, button, scroll, then group.
     * Missing flags read as false, missing strings as empty and a missing offset as 0, so
     * applyLayout never receives null from here.
     */
    public final View createView(Map<String, Object> data, final Rect bounds) {
        String text = data.get("text") != null ? data.get("text").toString() : "";
        String accLabel = data.get("accLabel") != null ? data.get("accLabel").toString() : "";
        String hint = data.get("hint") != null ? data.get("hint").toString() : "";
        boolean image = data.get("image") != null ? (boolean) data.get("image") : false;
        boolean enabled = data.get("enabled") != null ? (boolean) data.get("enabled") : false;
        boolean button = data.get("isGD") != null ? (boolean) data.get("isGD") : false;
        boolean label = data.get("isText") != null ? (boolean) data.get("isText") : false;
        boolean input = data.get("isET") != null ? (boolean) data.get("isET") : false;
        boolean scrollable = data.get("isSV") != null ? (boolean) data.get("isSV") : false;
        double offset = data.get("offset") != null ? (double) data.get("offset") : 0;
        boolean vertical = data.get("isVerticalSV") != null ? (boolean) data.get("isVerticalSV") : false;
        Boolean masked = (Boolean) data.get("isMasking");
        String identifier = (String) data.get("id");

        View view;

        if (input) {
            view = new TextFieldOverlayView(AppContextHolder.getContext());
        } else if (label) {
            view = new LabelOverlayView(AppContextHolder.getContext());
        } else if (image) {
            view = new ImageOverlayView(AppContextHolder.getContext());
        } else if (button && (((bounds.width() * bounds.height()) / screenArea < 0.8))) {
            view = new ButtonOverlayView(AppContextHolder.getContext());
            applyLayout(view, bounds, text, accLabel, hint);
            view.setClickable(true);
            view.setEnabled(enabled);
            // The no-op listener is attached only to enabled buttons; disabled ones stay clickable
            // but have no click listener.
            if (enabled) {
                view.setOnClickListener(noopClickListener);
            }
            return view;
        } else if (scrollable) {
            ScrollOverlayView scroll = new ScrollOverlayView(AppContextHolder.getContext());
            view = scroll;
            applyLayout(view, bounds, text, accLabel, hint);
            // The double offset is rounded to a long and then narrowed to int.
            scroll.setOffset(Long.valueOf(Math.round(offset)).intValue());
            scroll.setVerticalOffset(vertical);
            return view;
        } else {
            GroupOverlayView group = new GroupOverlayView(AppContextHolder.getContext());
            view = group;
            // This sizes only the group itself; its children keep the absolute frames set by
            // applyLayout.
            view.setLayoutParams(new ViewGroup.LayoutParams(bounds.width(), bounds.height()));
            applyLayout(view, bounds, text, accLabel, hint);
            group.setIdentifier(identifier);
            // Runs after applyLayout, so the id replaces the accessibility label as content
            // description.
            view.setContentDescription(identifier);

            // A missing isMasking flag leaves the view untagged; only an explicit true or false
            // tags it.
            if (masked != null) {
                if (masked) {
                    VisibilityTagger.markMasked(view);
                } else {
                    VisibilityTagger.markUnmasked(view);
                }
            }
            return view;
        }

        // Only the input, text and image views reach this shared layout step, since every other
        // branch returns early.
        applyLayout(view, bounds, text, accLabel, hint);

        return view;
    }

    public final View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // do nothing
        }
    };

    /**
     * Maps a PixelCopy result code to the name of its constant for logs and error messages; any
     * unlisted code reads as ERROR_UNKNOWN.
     */
    public final String errorMessage(int code) {
        switch (code) {
            case PixelCopy.ERROR_DESTINATION_INVALID:
                return "ERROR_DESTINATION_INVALID";

            case PixelCopy.ERROR_SOURCE_INVALID:
                return "ERROR_SOURCE_INVALID";

            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "ERROR_SOURCE_NO_DATA";

            case PixelCopy.ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";

            case PixelCopy.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";

            case PixelCopy.SUCCESS:
                return "SUCCESS";
        }

        return "ERROR_UNKNOWN";
    }


    /**
     * Walks the semantics tree and collects, in bitmap pixels, the rectangles to mask. Returning
     * IgnoreChildren stops the walk below a node that is already decided, so a masked parent is
     * filled once and its children are not judged again.
     */
    public final Collection<Rect> collectSemanticRects(EventInfo e, Map<String, Object> data, float viewScaleX, float viewScaleY) {
        final Collection<Rect> clipRects = new ArrayList<>();
        SemanticsEngine.getInstance().getTraverser().traverse(data, new TraversalVisitor.Visitor() {
            @Override
            public TraversalVisitor.Result visit(String text, double x, double y, double width, double height, Map<String, Object> data) {
                boolean input = data.get("isET") != null ? (boolean) data.get("isET") : false;
                boolean label = data.get("isText") != null ? (boolean) data.get("isText") : false;
                View v = null;

                // Input nodes take priority over text nodes, as in createView, and each is judged
                // on the cached probe view of its kind.
                if (input) {
                    v = viewCache.get(1);
                } else if (label) {
                    v = viewCache.get(0);
                }

                if (v != null) {
                    VisibilityFlags flags = e.getScreenRules().resolveView(v, null, false);
                    // A text or input node that is not sensitive still lets the walk visit its
                    // children.
                    if (flags.isSensitive()) {
                        clipRects.add(createRect(x, y, width, height, viewScaleX, viewScaleY));
                        return TraversalVisitor.Result.IgnoreChildren;
                    }
                } else if (data.get("isMasking") instanceof Boolean) {
                    if (((boolean) data.get("isMasking"))) {
                        clipRects.add(createRect(x, y, width, height, viewScaleX, viewScaleY));
                    }
                    return TraversalVisitor.Result.IgnoreChildren;
                } else if (data.get("id") != null) {
                    String identifier = (String) data.get("id");

                    accessibilityView.setContentDescription(identifier);
                    accessibilityView.setIdentifier(identifier);

                    VisibilityFlags flags = e.getScreenRules().resolveView(accessibilityView, null, false);
                    if (flags.isSensitive()) {
                        clipRects.add(createRect(x, y, width, height, viewScaleX, viewScaleY));
                        return TraversalVisitor.Result.IgnoreChildren;
                    } else if (flags.isUnmasked()) {
                        return TraversalVisitor.Result.IgnoreChildren;
                    }
                }

                return TraversalVisitor.Result.Continue;
            }
        });

        return clipRects;
    }

    /**
     * Only when the primary touch target lies inside the surface's global bounds are it and any
     * second swipe target given the surface's top-left corner; touches outside the surface are
     * left alone.
     */
    public final void applyOffset(Rect screenBounds, EventInfo e) {
        TouchTarget point = e.getViewInfo();

        if (containsPoint(screenBounds, point)) {
            shiftPoint(screenBounds, point);

            TouchTarget swipePoint = e.getSecondaryViewInfo();
            if (swipePoint != null) {
                shiftPoint(screenBounds, swipePoint);
            }
        }
    }

    public final void shiftPoint(Rect screenBounds, TouchTarget point) {
        point.setPosition(screenBounds.left, screenBounds.top);
    }

    /**
     * Writes the bounds straight into the view's frame and forces it visible, bypassing measure
     * and layout. Text and hint go only to TextView subclasses, so buttons and groups receive just
     * the content description.
     */
    public final void applyLayout(View view, Rect bounds, String text, String label, String hint) {
        view.setLeft(bounds.left);
        view.setTop(bounds.top);
        view.setRight(bounds.right);
        view.setBottom(bounds.bottom);
        view.setVisibility(View.VISIBLE);

        if (label != null) {
            view.setContentDescription(label);
        }

        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }

        if (hint != null && view instanceof TextView) {
            ((TextView) view).setHint(hint);
        }

    }

    /**
     * Fails through reportFailure when the engine settings or a SurfaceView are missing. Otherwise
     * the callback runs later, when the engine calls the listener with the tree JSON; each call
     * hands a new listener to setExternalPlatformEngine.
     */
    public final void prepareCapture(final MapCallback callback, final EventInfo e) {
        ExperimentSettings settings = registry.getService(29);
        if (settings == null) {
            reportFailure(e, "Flutter external platform engine was not set", callback);
            return;
        }

        View platformView = findPlatformSurface();
        if (!(platformView instanceof SurfaceView)) {
            reportFailure(e, "Flutter view was not set", callback);
            return;
        }
        final long start = System.currentTimeMillis();

        settings.setExternalPlatformEngine(new PlatformEngineListener() {
            @Override
            public void onExternalPlatformEngineCreated(final String externalTreeJson, String localTreeJson) {
                LOG.log('d', "callback started at: %.2f", (float) (start - System.currentTimeMillis()) / 1000);

                // The local tree JSON is only logged; only the external tree is parsed and passed
                // to the callback.
                if (localTreeJson != null) {
                    LOG.log('d', "local json length= %d", localTreeJson.length());
                }

                try {
                    if (externalTreeJson != null) {
                        LOG.log('d', "json length= %d", externalTreeJson.length());
                        callback.onResult(CommonUtils.fromJson(externalTreeJson, HashMap.class), true, null);
                    } else {
                        callback.onResult(null, false, new RuntimeException("Tree returned from flutter app was null"));
                    }
                } catch (Exception ex) {
                    // Any exception thrown inside the try, including one raised by the callback on
                    // success, leads to a failure result being sent to the callback.
                    LOG.log('w', ex, "error handling semantics payload");
                    callback.onResult(null, false, ex);
                }
            }
        });
    }

    /**
     * Static accessors through which the static nested BitmapCallback reaches this instance's
     * handler, helpers and screenshotter.
     */
    public static Handler getHandler(ViewTreeCapture viewTreeCapture) {
        return viewTreeCapture.handler;
    }

    public static String errorName(ViewTreeCapture viewTreeCapture, int result) {
        return viewTreeCapture.errorMessage(result);
    }

    public static Collection collectRects(ViewTreeCapture viewTreeCapture, EventInfo e, Map data, float viewScaleX, float viewScaleY) {
        return viewTreeCapture.collectSemanticRects(e, data, viewScaleX, viewScaleY);
    }

    public static void captureTree(ViewTreeCapture viewTreeCapture, ScreenMasker.MaskingCanvas canvas, SurfaceView finalPlatformView, Map data, AsyncCallback callback, EventInfo e) {
        viewTreeCapture.recordSurface(canvas, finalPlatformView, data, callback, e);
    }

    public static ViewPixelCopier getScreenshotter(ViewTreeCapture viewTreeCapture) {
        return viewTreeCapture.screenshotter;
    }

    public static void startCapture(ViewTreeCapture viewTreeCapture, MapCallback mapCallback, EventInfo e) {
        viewTreeCapture.prepareCapture(mapCallback, e);
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static void reportError(ViewTreeCapture viewTreeCapture, EventInfo e, String
            message, AsyncCallback callback) {
        viewTreeCapture.reportFailure(e, message, callback);
    }

    public static Rect buildRect(double x, double y, double w, double h, float scaleX, float
            scaleY) {
        return createRect(x, y, w, h, scaleX, scaleY);
    }

    /**
     * Receives the canvas bitmap and copies the surface's pixels into it, then masks the copy with
     * rectangles from the semantics tree before telling the caller.
     */
    static class BitmapCallback implements Transformer<Bitmap, Void> {

        public final float scaleX;
        public final float scaleY;
        public final ScreenMasker.MaskingCanvas canvas;
        public final EventInfo event;
        public final ViewTreeCapture owner;
        public final SurfaceView surface;
        /**
         * The tree fetched before the copy started; when it is null, a fresh tree is fetched after
         * the copy instead.
         */
        public final Map map;
        public final AsyncCallback callback;

        class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {


            public final BitmapCallback bitmapCallback;

            public PixelCopyListener(BitmapCallback capture) {
                this.bitmapCallback = capture;
            }

            /**
             * Carries the pixel-copy result across the second tree fetch so that it can be
             * reported once that fetch finishes.
             */
            class PixelCopyRetryCallback extends MapCallback {
                public final PixelCopyListener listener;
                public final int result;
                public final String message;

                public PixelCopyRetryCallback(PixelCopyListener listener, int result, String message) {

                    this.listener = listener;
                    this.result = result;
                    this.message = message;
                }

                @Override
                public void onResult(Map<String, Object> data, boolean success, Exception e) {
                    // The fresh tree masks the copy; if none could be fetched, the tree the copy
                    // began with does.
                    listener.report(data != null ? data : listener.bitmapCallback.map, result, message, true);
                }
            }


            /**
             * Clip rects are applied whenever a tree is given, but the caller is told only when
             * retry is true.
             */
            private void report(Map map, int result, String message, boolean retry) {
                if (map != null) {
                    // The rectangles go onto the event and onto the canvas alike, so the recorded
                    // event and the masked bitmap describe the same areas.
                    final Collection<Rect> clipRects = collectRects(bitmapCallback.owner, bitmapCallback.event, map, bitmapCallback.scaleX, bitmapCallback.scaleY);
                    bitmapCallback.event.addClipRects(clipRects);
                    bitmapCallback.canvas.fillRects(clipRects);
                }

                if (bitmapCallback.callback != null) {
                    // The caller receives a null value. Success means only that PixelCopy returned
                    // SUCCESS, and any other code carries its constant name in the exception.
                    if (retry) {
                        bitmapCallback.callback.onResult(null, result == PixelCopy.SUCCESS, result ==
                                PixelCopy.SUCCESS ? null : new Exception("Failed pixel copy with error: " + message));
                    }
                }
            }

            @Override
            public void onPixelCopyFinished(int result) {
                String message = errorName(BitmapCallback.this.owner, result);


                getLogger().log('d', "onPixelCopyResult %s", message);

                // Swipes, and copies without a tree, are neither masked nor reported on the first
                // pass; they are, once the tree is fetched again.
                boolean refetch = bitmapCallback.map == null || bitmapCallback.event.getActionType() == EventType.Swipe;
                // In the swipe case the tree already held is set aside, so a swipe is masked only
                // against the tree fetched after the copy.
                report(refetch ? null : bitmapCallback.map, result, message, !refetch);

                if (refetch) {
                    // If this second fetch fails, the retry callback falls back to the original
                    // tree. In the no-tree case that tree is null, so only the caller is told and
                    // nothing is masked.
                    startCapture(bitmapCallback.owner, new PixelCopyRetryCallback(this, result, message), bitmapCallback.event);
                }

            }
        }

        public BitmapCallback(ViewTreeCapture viewTreeCapture, SurfaceView surface, EventInfo event, Map data, float viewScaleX, float viewScaleY, ScreenMasker.MaskingCanvas canvas, AsyncCallback callback) {
            this.owner = viewTreeCapture;
            this.surface = surface;
            this.event = event;
            this.map = data;
            this.scaleX = viewScaleX;
            this.scaleY = viewScaleY;
            this.canvas = canvas;
            this.callback = callback;
        }

        /**
         * Returns at once; the outcome arrives only through the listener, which is passed along
         * with the owner's handler.
         */
        @Override
        public Void apply(Bitmap value) {
            PixelCopyListener listener = new PixelCopyListener(this);

            getScreenshotter(owner).copyViewPixels(surface, value, listener, getHandler(owner));
            return null;
        }
    }

    /**
     * Must run before BitmapCallback needs the handler, because the handler is created here on
     * first use.
     */
    public final void recordSurface(final ScreenMasker.MaskingCanvas canvas, final SurfaceView surface, final Map<String, Object> data, final AsyncCallback<View> callback, final EventInfo event) {

        Rect screenBounds = ViewUtils.getGlobalBounds(surface);

        // The scale maps tree units to bitmap pixels as the bitmap-to-surface ratio times density.
        // For example, a 540-pixel-wide bitmap of a 1080-pixel-wide surface at density 2.75 gives
        // 0.5 × 2.75 = 1.375.
        float viewScaleX = (float) canvas.getBitmapWidth() / screenBounds.width() * density;
        float viewScaleY = (float) canvas.getBitmapHeight() / screenBounds.height() * density;

        // The touch points are adjusted before the copy starts, whatever its outcome.
        applyOffset(screenBounds, event);

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        canvas.applyToBitmap(new BitmapCallback(this, surface, event, data, viewScaleX, viewScaleY, canvas, callback));
    }

    /**
     * Fetches the tree, then records and masks the surface with it. On success the surface is
     * looked up again, and any exception there is reported as a failure carrying its message. A
     * fetch failure passes the fetch's own exception on unchanged.
     */
    public void recordFlutterTree(final ScreenMasker.MaskingCanvas canvas, final AsyncCallback<View> callback, final EventInfo event) {
        prepareCapture(new MapCallback() {
            @Override
            public void onResult(Map<String, Object> data, boolean success, Exception e) {
                if (success) {
                    try {
                        SurfaceView surfaceView = (SurfaceView) findPlatformSurface();
                        captureTree(ViewTreeCapture.this, canvas, surfaceView, data, callback, event);
                    } catch (Exception ex) {
                        reportError(ViewTreeCapture.this, event, "Failed recording flutter tree error : " + ex.getMessage(), callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, false, e);
                    }
                }
            }
        }, event);
    }

    /**
     * Fetches the tree and rebuilds it as overlay views using density for both scales, so
     * positions are density-scaled tree units rather than bitmap pixels.
     */
    public void buildFlutterTree(final AsyncCallback<View> callback, EventInfo event) {
        prepareCapture(new MapCallback() {
            @Override
            public void onResult(Map<String, Object> data, boolean success, Exception e) {
                if (success) {
                    View root = buildView(data, density, density, screenArea);

                    if (callback != null) {
                        callback.onResult(root, true, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, false, e);
                    }
                }
            }
        }, event);
    }

    /**
     * Stores the message on the event under the Flutter extra and also fails the callback; either
     * the event or the callback may be null.
     */
    public final void reportFailure(EventInfo e, String message, AsyncCallback callback) {
        if (e != null) {
            e.putExtra("Flutter", message);
        }

        if (callback != null) {
            callback.onResult(null, false, new Exception(message));
        }
    }

    /**
     * Prefers the engine settings' platform view when it is a SurfaceView; otherwise scans the
     * session's view elements. Each element whose view matches the Flutter view class overwrites
     * the result, so the last match wins, and the result is null if that view has no direct
     * SurfaceView child.
     */
    public View findPlatformSurface() {

        ExperimentSettings settings = registry.getService(29);

        View platformView = settings != null ? settings.getPlatformView() : null;

        if (!(platformView instanceof SurfaceView)) {
            List<ViewElement> viewElements = sessionState.getViewElements();

            for (int i = 0; i < viewElements.size(); i++) {
                ViewElement element = viewElements.get(i);
                if (ReflectionHelper.getInstance().matchesClass(ElementResolver.flutterViewClass, element.getView())) {
                    platformView = findSurfaceView((ViewGroup) element.getView());
                }
            }
        }

        return platformView;
    }

    /**
     * Callback type that receives the parsed tree map from prepareCapture.
     */
    public abstract static class MapCallback implements AsyncCallback<Map<String, Object>> {

        public View view;

        public View getView() {
            return view;
        }
    }

    /**
     * Plain container overlay. onLayout is empty, so children keep the frames applyLayout gave
     * them instead of being repositioned.
     */
    public static class GroupOverlayView extends ViewGroup implements IdentifiedView {

        private boolean scrollable;
        private boolean verticalScroll;
        private String identifier;

        public GroupOverlayView(Context context) {
            super(context);
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        public void setVerticalScroll(boolean vertical) {
            this.verticalScroll = vertical;
        }

        /**
         * Does nothing here; ScrollOverlayView overrides it to keep the flag.
         */
        public void setVerticalOffset(boolean vertical) {
        }

        @Override
        public String getPluginViewName() {
            return "PluginViewGroup";
        }

        /**
         * Each overlay class returns its own fixed code: text field 1, image 2, label 3, group 4,
         * scroll 5, button 6.
         */
        @Override
        public int getOverlayType() {
            return 4;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        /**
         * Reports the frame set by applyLayout, not a measurement taken on screen.
         */
        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public double getOffset() {
            return 0;
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    /**
     * Text overlay, also used as the shared probe for text nodes in viewCache; its identifier is
     * always null.
     */
    public static class LabelOverlayView extends TextView implements IdentifiedView {
        public LabelOverlayView(Context context) {
            super(context);
        }

        @Override
        public String getPluginViewName() {
            return "PluginTextView";
        }

        @Override
        public int getOverlayType() {
            return 3;
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public double getOffset() {
            return 0;
        }

        public void setVerticalOffset(boolean vertical) {
        }
    }

    public static class ImageOverlayView extends ImageView implements IdentifiedView {
        public ImageOverlayView(Context context) {
            super(context);
        }

        @Override
        public String getPluginViewName() {
            return "PluginImageView";
        }

        @Override
        public int getOverlayType() {
            return 2;
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public double getOffset() {
            return 0;
        }

        public void setVerticalOffset(boolean vertical) {
        }
    }

    /**
     * Input overlay, also used as the shared probe for input nodes in viewCache.
     */
    public static class TextFieldOverlayView extends EditText implements IdentifiedView {
        public TextFieldOverlayView(Context context) {
            super(context);
        }

        @Override
        public String getPluginViewName() {
            return "PluginEditText";
        }

        @Override
        public int getOverlayType() {
            return 1;
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public double getOffset() {
            return 0;
        }

        public void setVerticalOffset(boolean vertical) {
        }
    }

    /**
     * Button overlay. Because it is a GroupOverlayView and not a TextView, it keeps its own text
     * field, which applyLayout never sets.
     */
    public static class ButtonOverlayView extends GroupOverlayView {
        private String text;

        public ButtonOverlayView(Context context) {
            super(context);
        }

        @Override
        public String getPluginViewName() {
            return "PluginButtonView";
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public int getOverlayType() {
            return 6;
        }
    }

    /**
     * Scroll overlay holding the rounded scroll offset from the tree and the vertical flag from
     * isVerticalSV.
     */
    public static class ScrollOverlayView extends GroupOverlayView {

        private int offset;
        private boolean verticalOffset;

        public ScrollOverlayView(Context context) {
            super(context);
        }

        @Override
        public double getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        public void setVerticalOffset(boolean vertical) {
            this.verticalOffset = vertical;
        }

        @Override
        public String getPluginViewName() {
            return "PluginScrollView";
        }

        @Override
        public int getOverlayType() {
            return 5;
        }
    }
}
