/*
 * Gathers on-screen text, and the views that may need masking, from the tree under an event's
 * target view. process checks the feature flags and the capture level from isCaptureEnabled, then
 * refreshes the screen rules and adds sensitive-view clip rects once per event. It then walks the
 * tree with a TextCollector and copies the results onto the event. Collected texts flag the event.
 * When the masking feature is on, text, image, web and seek-bar views become masking info.
 */
package app.capture;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import agent.VisibilityFlags;
import app.common.CollectionUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.event2.MaskingInfo;
import app.event2.TextElement;
import app.event.EventType;
import app.masking.Feature;
import app.masking.ViewMasker;
import app.selector.SelectorSettings;
import app.selector.SensitiveViewScanner;
import app.tracking.ScreenNameTracker;
import app.traversal.ViewTraverser;
import app.traversal.ViewTraverser.TraversalOptions;
import app.traversal.ViewTraverser.VisitResult;
import app.views.ViewUtils;

public class ContentCaptureStrategy extends BaseProcessor implements ConfigListener {

    public static final Map<EventTypes.EventType, Integer> minLevelByType;
    public static final Map<EventType, Integer> minLevelByGesture;

    // capture level an event needs before its text is collected
    static {
        minLevelByType = new HashMap<>(4);
        minLevelByType.put(EventTypes.EventType.Activity, 1);
        minLevelByType.put(EventTypes.EventType.Dialog, 1);
        minLevelByType.put(EventTypes.EventType.Fragment, 2);
        minLevelByType.put(EventTypes.EventType.StartScreenName, 1);
        minLevelByType.put(EventTypes.EventType.Key, 3);
        // Gesture thresholds are checked before event-type thresholds. So when a Key event carries
        // a Tap gesture, the gesture map supplies its level.
        minLevelByGesture = new HashMap<>(4);
        minLevelByGesture.put(EventType.Tap, 3);
        minLevelByGesture.put(EventType.LongPress, 3);
        minLevelByGesture.put(EventType.Swipe, 4);
        minLevelByGesture.put(EventType.Scroll, 4);
    }

    public final FeatureRegistry featureFlags;
    public final ScreenNameTracker screenNameTracker;
    public final ViewMasker viewMasker;
    public final SessionState sessionState;
    public final SensitiveViewScanner sensitiveViewScanner;
    public final ViewTraverser<View> traverser;
    public SelectorSettings captureSettings;
    /**
     * Holds a level returned by parseCaptureMode. The default 2 is the level for "segments".
     */
    public Integer captureLevel = 2;

    /**
     * Character limits per element and per traversal. configure overrides them from the
     * contentCapture section.
     */
    public int maxElementLength = 1000;
    public int maxViewLength = 10000;

    public ContentCaptureStrategy(SensitiveViewScanner sensitiveViewScanner, ViewTraverser<View> traverser, ServiceLocator services) {
        this.traverser = traverser;
        featureFlags = services.getService(12);
        screenNameTracker = services.getService(28);
        viewMasker = services.getService(7);
        sessionState = services.getService(2);
        this.sensitiveViewScanner = sensitiveViewScanner;
    }

    /**
     * Matching ignores case: "screens" gives 1, "segments" 2, "gestures" 3 and "motionGestures" 4.
     * Any other string, including null, gives 2.
     */
    public static int parseCaptureMode(String str) {
        if ("screens".equalsIgnoreCase(str)) return 1;
        if ("segments".equalsIgnoreCase(str)) return 2;
        if ("gestures".equalsIgnoreCase(str)) return 3;
        if ("motionGestures".equalsIgnoreCase(str)) return 4;

        return 2;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType eventType) {
        // Does nothing when both content capture and masking info are off, or when the screen
        // rules report level 5.
        if ((!featureFlags.isEnabled(Feature.contentCapture) && !featureFlags.isEnabled(Feature.maskingInfo)) ||
                eventInfo.getScreenRules().getLevel() == 5) {
            return ProcessResult.Processed;
        }
        View target = eventInfo.getTargetView();

        // Text is collected only when the level allows it and content capture is on. Masking info
        // needs only its own flag, so either can run without the other.
        boolean captureEnabled = isCaptureEnabled(eventInfo, eventType) && featureFlags.isEnabled(Feature.contentCapture);
        boolean captureScreenShot = featureFlags.isEnabled(Feature.maskingInfo);
        if (target == null || (!captureEnabled && !captureScreenShot)) {
            return ProcessResult.Processed;
        }

        ScreenNameTracker.ScreenNamesState currentScreenInfo = screenNameTracker.getScreenNamesState();
        if (!eventInfo.getScreenInfo().equals(currentScreenInfo)) {
            eventInfo.setScreenInfo(currentScreenInfo);
            eventInfo.setScreenRules(viewMasker.resolveMask(currentScreenInfo));
        }

        // The collector's bounds cover the full display in pixels, so views outside the screen are
        // skipped.
        DisplayMetrics screenMetrics = target.getResources().getDisplayMetrics();
        Rect screenBounds = new Rect(0, 0, screenMetrics.widthPixels, screenMetrics.heightPixels);

        // Clip rects are computed only when the event has none and is not ready, so a second pass
        // reuses them. The scan is keyed by the float-window state and the hash of the screen
        // hierarchy.
        if (CollectionUtils.isNullOrEmpty(eventInfo.getClipRects()) && !eventInfo.isReady()) {
            eventInfo.addClipRects(
                    CollectionUtils.mapNonNull(
                            sensitiveViewScanner.scanViewCached(
                                    eventInfo.getScreenRules(),
                                    target,
                                    sessionState.isFloatWindow(),
                                    sessionState.getScreenHierarchy().hashCode()
                            ),
                            FlutterSnapshotProcessor.maskRectMapper)
            );
        }

        TextCollector collector = new TextCollector(
                screenBounds,
                captureEnabled,
                captureScreenShot,
                eventInfo,
                captureSettings,
                this.maxElementLength,
                this.maxViewLength);

        traverser.traverse(target, collector);

        Collection<TextElement> collectedTexts = TextCollector.textsOf(collector);


        eventInfo.addTexts(collectedTexts);


        if (captureScreenShot) {
            eventInfo.setMaskedViews(collector.getCapturedViews());
        }

        // Only events that gained at least one text are flagged.
        if (!CollectionUtils.isNullOrEmpty(collectedTexts)) {
            eventInfo.markFlagged();
        }
        return ProcessResult.Processed;
    }

    /**
     * Example at the default level 2: a Fragment event (threshold 2) is captured and a Tap gesture
     * (threshold 3) is not. An event found in neither map gets threshold 5, which no level from
     * parseCaptureMode reaches.
     */
    public final boolean isCaptureEnabled(EventInfo info, EventTypes.EventType type) {
        EventType gesture = info.getActionType();
        Integer thresholdLevel = null;
        if (gesture != null && minLevelByGesture.containsKey(gesture)) {
            thresholdLevel = minLevelByGesture.get(gesture);
        } else if (minLevelByType.containsKey(type)) {
            thresholdLevel = minLevelByType.get(type);
        }
        if (thresholdLevel == null) {
            thresholdLevel = 5;
        }
        return captureLevel >= thresholdLevel;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        Config contentCaptureSettings = config.getSection("contentCapture");

        captureLevel = parseCaptureMode(contentCaptureSettings.getValue("captureOn", "segments"));
        maxViewLength = contentCaptureSettings.getValue("maxViewLength", 10000);
        maxElementLength = contentCaptureSettings.getValue("maxElementLength", 1000);
        captureSettings = SelectorSettings.parse(config);
    }

    /**
     * Visitor that builds an ordered set of unique texts and a list of masking candidates.
     * textLength keeps a running character total across all visits of one traversal, so each event
     * needs a new collector.
     */
    public static class TextCollector extends ViewTraverser.BaseVisitor {
        public final Set<TextElement> collectedTexts = new LinkedHashSet<>();
        public final List<MaskingInfo> capturedViews = new ArrayList<>();
        public final Rect bounds;
        public final TraversalOptions traversalOptions;
        public final EventInfo event;
        public final SelectorSettings settings;
        public final int maxElementLength;
        public final int maxViewLength;
        public final boolean collectText;
        public final boolean collectViews;

        public TextCollector(Rect bounds, boolean collectText, boolean collectScreenShot, EventInfo event,
                             SelectorSettings settings,
                             int maxElementLength, int maxViewLength) {
            this.bounds = bounds;
            this.event = event;
            this.settings = settings;
            this.maxElementLength = maxElementLength;
            this.maxViewLength = maxViewLength;
            TraversalOptions.Builder optionsBuilder = TraversalOptions.Builder.create();
            // Visibility checks are switched on only when masking info is collected.
            if (collectScreenShot) {
                optionsBuilder.enableVisibilityChecks();
            }
            traversalOptions = optionsBuilder.build();
            this.collectText = collectText;
            this.collectViews = collectScreenShot;
        }

        public List<MaskingInfo> getCapturedViews() {
            return capturedViews;
        }

        public static Collection<TextElement> textsOf(TextCollector target) {
            return target.getCollectedTexts();
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return settings;
        }

        @Override
        public TraversalOptions getTraversalOptions() {
            return traversalOptions;
        }

        @Override
        public VisitResult visit(String resourceId, String contentDescription, View view) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return VisitResult.IgnoreChildren;
            }
            boolean isIntersecting = ViewUtils.isIntersecting(view, bounds);
            // Masking candidates are taken before the sensitivity checks below, so sensitive text
            // or media views still reach the masking list.
            if (collectViews && isTextOrMedia(view) && isIntersecting) {
                //if view is text view, image view, web view or seek bar and intersected, add to current object
                capturedViews.add(
                        new MaskingInfo(view, resourceId, contentDescription));
            }
            VisibilityFlags flags = event.getScreenRules().resolveView(view, resourceId, true);
            // Subtrees that are off screen, marked sensitive, covered by a group rule or inside a
            // clip rect are skipped for both text and masking.
            if (!isIntersecting ||
                    flags.isSensitive() ||
                    flags.hasGroup() ||
                    ViewUtils.isContainedInAny(view, event.getClipRects())) {
                return VisitResult.IgnoreChildren;
            }
                if (view instanceof TextView) {
                    CharSequence text = ((TextView) view).getText();
                    if (collectText){
                        if (!TextUtils.isEmpty(text) && fitsLimits(text)) {
                            String textContent = text.toString();
                            // textLength grows only when the set reports a new element, so a
                            // repeated text is counted once.
                            if (collectedTexts.add(new TextElement(textContent)))
                                this.textLength += text.length();
                        }
                        //if we have already achieved the max capacity stop going forward
                        if (textLength >= this.maxViewLength) {
                            return VisitResult.Stop;
                        }
                    }
                }

            return VisitResult.Continue;
        }

        /**
         * Example with limits of 1000 and 10000: at textLength 9500, a 600-character text is
         * rejected because the total would be 10100. The walk continues, so shorter texts may
         * still fit.
         */
        public final boolean fitsLimits(CharSequence text) {
            return text.length() <= maxElementLength
                    && (textLength + text.length()) <= maxViewLength;
        }

        public final Collection<TextElement> getCollectedTexts() {
            return collectedTexts;
        }

        public final boolean isTextOrMedia(View view) {
            return view instanceof TextView ||
                    view instanceof ImageView ||
                    view instanceof WebView ||
                    view instanceof AbsSeekBar;
        }

        /**
         * Running total of characters in accepted texts. visit stops the walk once it reaches
         * maxViewLength.
         */
        public int textLength = 0;
    }
}
