/*
 * Captures a masked screenshot for a fixed set of event types and attaches it to the event as a
 * JPEG visual payload. process() filters by event type, refreshes the event's screen rules,
 * applies throttling and background checks, takes painterLock and prepares a canvas. It then runs
 * the PaintAction registered for the type, which makes a MaskTask draw every visible view element
 * on the UI thread through uiExecutor. Sensitive views are masked either inside the task, when a
 * float window is present, or afterwards on the calling thread in maskViewOnUiThread. The
 * per-event results of that task live in shared fields guarded by painterLock and cleared in
 * process()'s finally block, while the latest masked text labels persist in maskedViews for events
 * that end without a snapshot.
 */
package app.capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import agent.VisibilityFlags;
import app.capture.ScreenMasker.MaskingCanvas;
import app.common.AsyncCallback;
import app.common.CollectionUtils;
import app.common.EnumUtils;
import app.common.Transformer;
import app.config.CompressionSetting;
import app.config.Config;
import app.config.ConfigListener;
import app.config.PixelConfigProvider;
import app.exception.AbortException;
import app.exception.UiExecutionException;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.event2.TextElement;
import app.hook.ViewElement;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.payload.DeviceInfo;
import app.selector.HandlerBridge;
import app.selector.SensitiveViewScanner;
import app.selector.ViewInfo;
import app.service.UiExecutor;
import app.service.UiThreadExecutor;
import app.tracking.DevicePerformanceMonitor;
import app.tracking.ScreenNameTracker;
import app.tracking.ScreenNameTracker.ScreenNamesState;
import app.views.ViewUtils;
import flutter.elements.SessionState;
import flutter.elements.ServiceLocator;

/**
 * I take screen-shot of a view and put it into event's contextData
 */
@SuppressWarnings("FieldCanBeLocal")
public class FlutterSnapshotProcessor extends BaseProcessor implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(FlutterSnapshotProcessor.class);
    /**
     * Serializes use of the single screenMasker canvas and of the per-event result fields;
     * process() uses tryLock with a timeout, so a busy painter makes the event go on without a
     * snapshot instead of blocking.
     */
    public final Lock painterLock = new ReentrantLock();
    /**
     * The keys also act as the set of event types this processor handles: process() returns
     * Processed at once for any other type.
     */
    public final Map<EventType, PaintAction> paintActions = new HashMap<>();
    /**
     * Text labels from the most recent mask task that produced any; storeMaskedViews replaces them
     * only with a non-empty set, so they carry over to later events.
     */
    public final Collection<TextElement> maskedViews = Collections.synchronizedList(new ArrayList<TextElement>());
    /**
     * Minimum gap in milliseconds between throttled snapshots; configure() reads it in seconds and
     * multiplies by 1000, so the default 0.7 becomes 700.
     */
    public float minSnapshotDelayMillis = 700f;
    public boolean snapshotEnabled = true;
    public boolean flutterRenderingEnabled = true;
    public SnapshotMode snapshotMode = SnapshotMode.All;
    /**
     * When false, hasFloatWindows always returns false, so masking is always done after the UI
     * task in maskViewOnUiThread rather than inside it.
     */
    public boolean maskOnUiThread = true;
    /**
     * Only takes effect on screens whose rules report level 3; see isAsterisksMode.
     */
    public boolean asterisksMode = false;
    /**
     * These three fields are per-event results from the last mask task; the finally block of the
     * process() call that holds the painter lock resets them so one event's values never leak into
     * the next.
     */
    public long processTimeMillis = 0;
    public boolean hasFloatWindow = false;
    /**
     * Draw log of the last mask task; process() copies it into the event's "root_views" extra when
     * it is non-empty.
     */
    public Collection<String> rootViews;
    /**
     * Wall-clock milliseconds of the last Touch or Web snapshot that passed the throttle in
     * shouldTakeSnapshot.
     */
    public long lastSnapshotTime = 0;

    public final SessionState sessionState;

    public final ViewMasker viewMasker;

    public final UiExecutor uiExecutor;

    /**
     * Read once at construction; combined with the event type to pick the compression setting in
     * process().
     */
    public final int memoryGrade;

    public final ScreenMasker screenMasker;

    public final PixelConfigProvider pixelConfigProvider;

    public final SensitiveViewScanner sensitiveViewScanner;

    public final DevicePerformanceMonitor performanceMonitor;

    public final UiExecutor.MainThreadChecker mainThreadChecker;

    public final HandlerBridge handlerBridge;

    public final ScreenNameTracker screenNameTracker;

    public FlutterSnapshotProcessor(ScreenMasker screenMasker, PixelConfigProvider configProvider,
                                    ServiceLocator serviceLocator,
                                    SensitiveViewScanner sensitiveViewScanner, UiExecutor.MainThreadChecker mainThreadChecker) {
        super(serviceLocator);
        this.screenMasker = screenMasker;
        this.pixelConfigProvider = configProvider;
        this.sensitiveViewScanner = sensitiveViewScanner;
        this.mainThreadChecker = mainThreadChecker;
        // These lookups use the context inherited from BaseProcessor, so they must come after the
        // super(serviceLocator) call.
        sessionState = context.getService(1);
        viewMasker = context.getService(7);
        uiExecutor = context.getService(9);
        memoryGrade = ((DeviceInfo) context.getService(13)).getMemoryGrade();
        this.performanceMonitor = context.getService(25);
        handlerBridge = new HandlerBridge(context);
        screenNameTracker = context.getService(28);

        // Touch snapshots go through the snapshot-mode gate first; when it refuses, the event
        // keeps going without a bitmap.
        paintActions.put(EventType.Touch, new PaintAction() {
            @Override
            public BitmapResult paint(EventInfo event, ScreenMasker.MaskingCanvas canvas) throws AbortException {
                if (!isSnapshotAllowed()) {
                    LOG.log('d', "Touch event should be ignored");
                    return BitmapResult.BitmapNotTaken;
                }
                return maskViewOnUiThread(canvas, event) ? BitmapResult.BitmapTaken : BitmapResult.BitmapNotTaken;
            }
        });
        // One shared action for Activity, Fragment, StartScreenName and Dialog events, with no
        // snapshot-mode check.
        PaintAction paintAction = new PaintAction() {
            @Override
            public BitmapResult paint(EventInfo event, ScreenMasker.MaskingCanvas canvas) throws AbortException {
                return maskViewOnUiThread(canvas, event) ? BitmapResult.BitmapTaken : BitmapResult.BitmapNotTaken;
            }
        };
        paintActions.put(EventType.Activity, paintAction);
        paintActions.put(EventType.Fragment, paintAction);
        paintActions.put(EventType.StartScreenName, paintAction);
        paintActions.put(EventType.Dialog, paintAction);
    }

    @Override
    public ProcessResult process(final EventInfo event, EventType eventType) {
        // Returning Processed here lets unhandled event types move on untouched.
        if (!paintActions.containsKey(eventType)) {
            LOG.log('d', "Event due to trigger method %s should not be handled by the snapshot processor", eventType);
            return ProcessResult.Processed;
        }

        final ScreenNamesState currentScreenInfo = screenNameTracker.getScreenNamesState();
        //Recalculate the screen state only when it changed
        if (!event.getScreenInfo().equals(currentScreenInfo)) {
            event.setScreenInfo(currentScreenInfo);
            event.setScreenRules(viewMasker.resolveMask(currentScreenInfo));
        }
        // A high-level sensitive screen ends the event without a snapshot; this check runs after
        // the rules are refreshed so it never uses stale rules.
        if (event.getScreenRules().isHighLevel()) {
            LOG.log('d', "Excluding snapshot on screen state %s as sensitive screen configuration forbid it",
                    event.getScreenInfo());
            event.markEnded();
            return ProcessResult.Processed;
        }

        // shouldTakeSnapshot also records the throttle time for Touch and Web, so the throttle
        // window is used up even when a later check below drops the snapshot.
        if (!shouldTakeSnapshot(eventType)) {
            LOG.log('d', "Snapshot should not be taken for this session");
            return ProcessResult.Processed;
        }

        final View view = sessionState.getRootView();
        if (view == null) {
            LOG.log('w', "Current application root view is null, can't take screenshot");
            return ProcessResult.Processed;
        }
        // Unlike the other early exits, a background event is discarded rather than kept without a
        // snapshot.
        if (sessionState.isInBackground()) {
            LOG.log('w', "Taking snapshot when application is in the background is not allowed. event %s is rejected", eventType);
            return ProcessResult.Discard;
        }
        // The compression setting is stored before locking so the event carries it even when no
        // snapshot is taken.
        final CompressionSetting selectedConfig = pixelConfigProvider.selectSettings(memoryGrade, event.getEventType());
        event.setCompressionSetting(selectedConfig);
        // Marks whether this call owns painterLock; the finally block resets the shared result
        // fields and unlocks only when it does.
        boolean acquired = false;
        MaskingCanvas painter = null;
        try {
            try {
                // the wait for the lock is shorter on the main thread
                acquired = painterLock.tryLock(getLockTimeout(), TimeUnit.MILLISECONDS);
                if (!acquired) {  //if we aren't the first one move along
                    LOG.log('e', "could not acquire lock for painter");
                    event.putExtra("snapshotPainter", "Could not acquire lock for painter");
                    return ProcessResult.Processed;
                }
                // The canvas is sized to the root view, with the scale factor from the compression
                // setting and the asterisks flag of the current rules.
                painter = screenMasker.prepareCanvas(view.getWidth(), view.getHeight(), pixelConfigProvider.getPixelConfig(),
                        selectedConfig.getScaleFactor(), isAsterisksMode(event.getScreenRules()));
            } catch (IllegalStateException e) {
                LOG.log('e', "painter is already in process, Snapshot should not be taken for this event");
                event.putExtra("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
                return ProcessResult.Processed;
            } catch (InterruptedException e) {
                LOG.logException('e', "could not acquire lock for painter", e);
                event.putExtra("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
                return ProcessResult.Processed;
            }
            if (LOG.isDebugEnabled()) {
                logScaleInfo(view.getWidth(), view.getHeight(), selectedConfig.getScaleFactor());
            }

            BitmapResult result;
            try {
                // Runs the mask task, which fills processTimeMillis, hasFloatWindow and rootViews
                // for this event.
                result = paintActions.get(eventType).paint(event, painter);
                if (!CollectionUtils.isNullOrEmpty(rootViews)) {
                    event.putExtra("root_views", rootViews.toString());
                }
            } catch (AbortException e) {
                LOG.logException('e', "Snapshot was aborted, this event won't have a snapshot", e);
                return ProcessResult.Processed;
            } catch (UiExecutionException e) {
                LOG.logException('e', "Failed to run action on UI thread, this event won't have a snapshot", e);
                return ProcessResult.Processed;
            } catch (Exception e) {
                LOG.logException('e', "Failed taking snapshot", e);
                //in case it failed, might be some objects was not reset in the painter, always recycle.
                LOG.log('i', "Recycling painter object");
                screenMasker.reset();
                return ProcessResult.Discard; //if we cannot take a snapshot discard the event.
            }
            if (result == BitmapResult.Failure) {
                LOG.log('w', "Failed to take a snapshot !!");
                return ProcessResult.Discard; //if we cannot take a snapshot discard the event.
            }
            // A tagged event is kept but gets no payload, even when the bitmap was drawn.
            if (result == BitmapResult.BitmapNotTaken || event.isTagged()) {
                LOG.log('d', "Snapshot should not be taken for this event");
                return ProcessResult.Processed;
            }

            // Marking the event ready after encoding also makes the finally block skip
            // attachMaskedViews.
            event.setVisualPayload(painter.toJpeg(selectedConfig.getQuality()));
            event.markReady();
            // The threshold log uses processTimeMillis from the mask task, which measures only the
            // time on the UI thread.
            if (processTimeMillis > performanceMonitor.getSnapshotDurationThreshold()) {
                LOG.log('s', "cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b",
                        event.describeEvent(), processTimeMillis, performanceMonitor.getSnapshotDurationThreshold(),
                        sessionState.getScreenHierarchy(), hasFloatWindow);
            }
            return ProcessResult.Processed;
        } finally {
            // Runs on every exit after the settings are stored; it records 0 when no mask task
            // ran, since the field is reset after each locked run.
            event.setProcessingTime(processTimeMillis);
            // The painter is finished even on failed or early exits once prepared; if finishing
            // throws, the masker is reset so the next event starts from a clean canvas.
            if (painter != null) {
                try {
                    painter.finish();
                } catch (Exception e) {
                    LOG.logException('e', "Exception when trying to recycle painter object", e);
                    //in case it failed, might be some objects was not reset in the painter, always recycle.
                    LOG.log('i', "Recycling painter object");
                    screenMasker.reset();
                }
            }
            // Events that end without a snapshot still get the latest masked text labels when
            // their rules are strict.
            if (!event.isReady()) {
                attachMaskedViews(event);
            }
            // Only the lock owner clears the shared fields, so a call that timed out on the lock
            // cannot wipe results of the task another thread is running.
            if (acquired) {
                processTimeMillis = 0;
                hasFloatWindow = false;
                rootViews = null;
                painterLock.unlock();
            }
        }
    }

    /**
     * Asterisks mode forces mode 1 (text-free views only); otherwise the rules' depth is used, so
     * depth 0 selects maskRectMapper in getRects.
     */
    public final int resolveMaskMode(ScreenRules snapshot) {
        return isAsterisksMode(snapshot) ? 1 : snapshot.getDepth();
    }

    /**
     * Mode 0 selects the broader mapper; any other value keeps only views without text. Views
     * whose mapper returns null are dropped.
     */
    public final Collection<Rect> getRects(int mode, Collection<ViewInfo> maskedItems) {
        return CollectionUtils.mapNonNull(maskedItems, mode == 0 ? maskRectMapper : ignoredRectMapper);
    }

    /**
     * Only FlutterActivity elements are skipped, and only while Flutter rendering is disabled; in
     * run() this check comes after the element's unmask or encrypt map has been applied.
     */
    public boolean shouldSkipView(ViewElement drawable) {
        return EXCLUDED_FLUTTER_ACTIVITY_NAME.equals(drawable.getType()) && !flutterRenderingEnabled;
    }

    /**
     * The labels added come from maskedViews, i.e. the last non-empty mask result, not necessarily
     * from this event's own task.
     */
    public final void attachMaskedViews(EventInfo event) {
        ScreenRules snapshot = event.getScreenRules();
        if (snapshot.hasStrictRules()) {
            //avoiding ConcurrentModificationException due to iteration of collection while it's being changed
            synchronized (maskedViews) {
                event.addTexts(maskedViews);
            }
        }
    }

    /**
     * Both conditions must hold: the screen rules report level 3 and the configured asterisks flag
     * is on.
     */
    public boolean isAsterisksMode(ScreenRules snapshot) {
        return snapshot.getLevel() == 3 && asterisksMode;
    }

    /**
     * Returns a wait of 20 on the main thread and 500 elsewhere; process() passes it to tryLock as
     * milliseconds.
     */
    public final int getLockTimeout(){
         return mainThreadChecker.isOnMainThread()? 20 : 500;
    }

    /**
     * Labels may be null; maskViewOnUiThread drops those through mapNonNull.
     */
    public final Transformer<ViewInfo, TextElement> textTransformer = new Transformer<ViewInfo, TextElement>() {
        @Override
        public TextElement apply(ViewInfo viewInfo) {
            return viewInfo.getLabel();
        }
    };

    /**
     * Mode 0 keeps the bounds of views whose node has no group, plus any view with empty text.
     */
    public static final RectMapper maskRectMapper = new RectMapper(0);
    public static final RectMapper ignoredRectMapper = new RectMapper(1); // Only views without text
    // get a rectangle in this mode

    public final void storeMaskedViews(final Collection<TextElement> maskViews) {
        if (!CollectionUtils.isNullOrEmpty(maskViews)) {
            //avoiding ConcurrentModificationException due to iteration of collection while it's being changed
            synchronized (maskedViews) {
                maskedViews.clear();
                maskedViews.addAll(maskViews);
            }
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * Keys are the hashIgnoreCase hash of each view's text and values its visibility flags; views
     * with empty text are skipped, and when two texts give the same hash the later view's flags
     * replace the earlier ones.
     */
    public final Map<Integer, VisibilityFlags> buildMaskMap(Collection<ViewInfo> maskedViews) {
        HashMap<Integer, VisibilityFlags> maskMap = new HashMap<>();
        if (!CollectionUtils.isNullOrEmpty(maskedViews)) {
            LOG.log('d', "received array of unMaskViews size: %s", maskedViews.size());
            for (ViewInfo viewData : maskedViews) {
                if (!TextUtils.isEmpty(viewData.getText())) {
                    int hash = ViewUtils.hashIgnoreCase(viewData.getText().toCharArray());
                    maskMap.put(hash, viewData.getViewNode());
                }
            }
        }
        return maskMap;
    }

    /**
     * Uses integer division, so scaleFactor must be non-zero; e.g. 1080x2340 with factor 2 logs
     * height 1170 and width 540.
     */
    public final void logScaleInfo(int canvasWidth, int canvasHeight, int scaleFactor) {
        LOG.log('d', "Scale factor %d", scaleFactor);
        LOG.log('d', "Current Screen size (width : %d, height : %d)", canvasWidth, canvasHeight);
        LOG.log('d', "after scale factor Height : %d, Width : %d", canvasHeight / scaleFactor, canvasWidth / scaleFactor);
    }

    @Override
    public String toString() {
        return FlutterSnapshotProcessor.class.getSimpleName();
    }

    @Override
    public void configure(Config config) {
        // The config value is in seconds; for example 1.5 becomes a 1500 ms gap between throttled
        // snapshots.
        this.minSnapshotDelayMillis = config.getFloat("minimumSecondsDelayBetweenSnapshot", 0.7f) * 1000;
        this.snapshotEnabled = config.getBoolean("takeSnapshot", Boolean.TRUE);
        flutterRenderingEnabled = config.getBoolean("enableFlutterRendering", Boolean.TRUE);
        maskOnUiThread = config.getBoolean("maskOnUIThread", Boolean.TRUE);
        asterisksMode = config.getBoolean("asterisksOnTextualMaskingMode", Boolean.FALSE);
        // The mode is looked up by enum name, with All as the default name.
        snapshotMode = EnumUtils.enumFromName(SnapshotMode.class,
                config.getString("snapshotMode", SnapshotMode.All.name()));
    }

    /**
     * Every rectangle is also recorded on the event as a clip rect; without a clip bounds both
     * clip sizes are passed as 0, and the painter receives height before width.
     */
    public final void applyMask(EventInfo event, MaskingCanvas painter, int mode, Collection<ViewInfo> viewData, boolean strokeAsync, Rect clip) {
        final Collection<Rect> rects = getRects(mode, viewData);
        int clipWidth = clip != null ? clip.width() : 0;
        int clipHeight = clip != null ? clip.height() : 0;
        event.addClipRects(rects);
        painter.fillRectsWithPaint(rects, strokeAsync, clipHeight, clipWidth);
    }

    /**
     * Runs a MaskTask on the UI thread and waits with a limit of 10000; the task's cancel()
     * records a timeout on the event and leaves done false.
     */
    public final boolean maskViewOnUiThread(final MaskingCanvas painter, final EventInfo event) throws AbortException {
        final MaskTask maskTask = new MaskTask(painter, event);
        uiExecutor.executeAndWait(maskTask, 10000);
        // With a float window present, draw() already masked each element on the UI thread;
        // otherwise masking happens here, after adding views resolved through handlerBridge for
        // each pair the task collected.
        if (!maskTask.isFloatWindowPresent()) {
            // there are no float window so we mask here
            if (!CollectionUtils.isNullOrEmpty(maskTask.getPairs())) {
                for (Pair<Map<String, Object>, Boolean> pair : maskTask.getPairs()) {
                    View flutterView = handlerBridge.execute(pair.first);
                    event.setDecorView(flutterView);
                    Collection<ViewInfo> maskedRects = sensitiveViewScanner.gatherViews(event.getScreenRules(), flutterView, pair.second);
                    maskTask.maskedRects.addAll(maskedRects);
                }
            }
            applyMask(event, painter, resolveMaskMode(event.getScreenRules()), maskTask.maskedRects, maskTask.needsAsyncMask, maskTask.clipRect);
        }
        // Labels are taken from every collected view whichever path did the masking, then stored
        // for later events and added to this one.
        Collection<TextElement> masked = CollectionUtils.mapNonNull(maskTask.maskedRects, textTransformer);
        storeMaskedViews(masked);
        event.addTexts(masked);
        // Copies task results into the shared fields that process() reads and then clears under
        // painterLock.
        processTimeMillis = maskTask.getRunTimeMillis();
        hasFloatWindow = maskTask.hasFloatWindow;
        rootViews = maskTask.drawLog;
        // False when the task did not reach its end, when an async draw reported failure, or after
        // a cancel.
        return maskTask.isDone();
    }

    /**
     * Only Touch and Web are throttled: with a 700 ms gap and a last snapshot at 10000, a call at
     * 10500 returns false and keeps the timestamp, while a call at 10800 returns true and stores
     * 10800. Other types return snapshotEnabled directly, and a disabled snapshot returns false
     * without touching the timestamp.
     */
    public final boolean shouldTakeSnapshot(EventType eventType) {
        if (snapshotEnabled && ((EventType.Touch == eventType) || (EventType.Web == eventType))) {
            long currTime = System.currentTimeMillis();
            if ((currTime - lastSnapshotTime) < minSnapshotDelayMillis) {
                LOG.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", minSnapshotDelayMillis);
                return false;
            }
            lastSnapshotTime = currTime;
        }
        return snapshotEnabled;
    }

    /**
     * All always allows, Load allows only once the session reports the screen loaded, and any
     * other mode refuses.
     */
    public final Boolean isSnapshotAllowed() {
        if (SnapshotMode.All == snapshotMode) {
            return Boolean.TRUE;
        } else if (SnapshotMode.Load == snapshotMode) {
            return sessionState.isScreenLoaded();
        }
        return Boolean.FALSE;
    }

    /**
     * Implementations draw onto the prepared painter and report whether a usable bitmap resulted.
     */
    public interface PaintAction {
        BitmapResult paint(EventInfo event, MaskingCanvas painter) throws AbortException;
    }

    /**
     * In process(), Failure discards the event while BitmapNotTaken keeps it without a payload.
     */
    public enum BitmapResult {
        BitmapTaken,
        BitmapNotTaken,
        Failure
    }

    public enum SnapshotMode {
        Load,
        All
    }

    /**
     * Mode 0 keeps bounds of views whose node has no group or whose text is empty; any other mode
     * keeps only views with empty text. For example, a view with text "abc" and no group gets
     * bounds in mode 0 and null in mode 1.
     */
    public static class RectMapper implements Transformer<ViewInfo, Rect> {

        public final int mode;

        public RectMapper(int mode) {
            this.mode = mode;
        }

        public Rect apply(ViewInfo viewInfo) {
            return ((mode == 0 && !viewInfo.getViewNode().hasGroup()) || TextUtils.isEmpty(viewInfo.getText())) ?
                    viewInfo.getBounds() : null;
        }
    }

    /**
     * Runs on the UI thread; its fields are written there and read by maskViewOnUiThread after
     * executeAndWait returns. Hash sets drop duplicate views and pairs across elements.
     */
    public class MaskTask implements UiExecutor.UiAction {
        public final ScreenMasker.MaskingCanvas painter;
        public final EventInfo event;
        public final Collection<ViewInfo> maskedRects;
        public final Collection<Pair<Map<String, Object>, Boolean>> maskedPairs;
        /**
         * Volatile because the async draw callback and cancel() may write it from a different
         * thread than the one that reads it.
         */
        public volatile boolean done = false;
        public volatile long runTimeMillis = 0;
        /**
         * Once any element draws asynchronously, releasing the executor callback is left to that
         * draw's callback instead of the finally block.
         */
        public boolean needsAsyncMask = false;
        public boolean hasFloatWindow;
        public Rect clipRect;
        public final Collection<String> drawLog = new ArrayList<>();

        public MaskTask(ScreenMasker.MaskingCanvas painter, EventInfo event) {
            this.painter = painter;
            this.event = event;
            this.maskedRects = new HashSet<>();
            this.maskedPairs = new HashSet<>();
        }

        @Override
        public void run(final UiThreadExecutor.ActionCallback callback) {
            // Both timings start here; runTimeMillis is set only after every element has been
            // handled.
            long startFlutterTime = System.currentTimeMillis();
            long onlyMaskTime = System.currentTimeMillis() - startFlutterTime;
            try {
                final Collection<ViewElement> flutterViews = sessionState.getViewElements();
                final int mode = resolveMaskMode(event.getScreenRules());
                // Computed before the loop so draw() knows whether to mask each element right
                // away.
                hasFloatWindow = hasFloatWindows(flutterViews);
                for (ViewElement viewElement : flutterViews) {
                    String elementName;
                    // toString of an element may throw, so a fallback name built from its type
                    // keeps the draw log going.
                    try {
                        elementName = viewElement.toString();
                    } catch (Exception ignore) {
                        LOG.log('e', "Exception when trying to run toString on drawable view element of type %s", viewElement.getType());
                        elementName = String.format("toString Drawable view element of type %s", viewElement.getType());
                    }
                    if (!viewElement.isVisible()) {
                        drawLog.add("Did not draw " + elementName);
                        LOG.log('s', "ViewElement not visible %s", elementName);
                        continue;
                    }
                    // Asterisks mode registers views to leave unmasked; otherwise strict rules
                    // register views to encrypt. Both run before the skip check, so skipped
                    // elements still register their views.
                    if (isAsterisksMode(event.getScreenRules())) {
                        Collection<ViewInfo> scanViews = sensitiveViewScanner.scanViewDefault(event.getScreenRules(), viewElement.getView(), viewElement.isFloatWindow());
                        Map<Integer, VisibilityFlags> unMaskViewsMap = buildMaskMap(scanViews);
                        painter.unmaskViews(unMaskViewsMap);
                    } else if (event.getScreenRules().hasStrictRules()) {
                        Collection<ViewInfo> scanViews = sensitiveViewScanner.scanViewWithOverlap(event.getScreenRules(), viewElement.getView(), viewElement.isFloatWindow());
                        Map<Integer, VisibilityFlags> maskViewsMap = buildMaskMap(scanViews);
                        painter.encryptViews(maskViewsMap);
                    }
                    if (shouldSkipView(viewElement)) {  //Flutter views are not rendered when Flutter rendering is disabled
                        continue;
                    }
                    View decorView = viewElement.getView();
                    // With several async elements, clipRect keeps the clip of the last one and the
                    // last callback decides done.
                    if (viewElement.isAsyncDraw()) {
                        needsAsyncMask = true;
                        clipRect = viewElement.getClipBounds();
                        //Draw asynchronously, the callback reports the result.
                        viewElement.drawAsync(painter, event, new AsyncCallback<View>() {
                            @Override
                            public void onResult(View view, boolean result, Exception e) {
                                done = result;
                                if (!done) {
                                    event.markEnded();
                                    event.putExtra("Flutter_NewSnapshotProcessor_1", "error: " + e + " " + (e != null ? e.getMessage() : " "));
                                }
                                if (callback != null) {
                                    callback.release();
                                }
                            }
                        });
                    } else {
                        //drawing synchronously on the canvas.
                        viewElement.drawSync(painter, event);
                    }
                    Map<String, Object> maskedMap = null;
                    // Only ComposeActivity and Dialog elements with a content view get a
                    // description map; Dialogs are described from their on-screen top-left corner.
                    if (handlerBridge.isAvailable()) {
                        View currentRoot = viewElement.getContentView();
                        if (currentRoot != null) {
                            String type = viewElement.getType();
                            if ("ComposeActivity".equals(type)) {
                                maskedMap = handlerBridge.describe(currentRoot);
                            } else if ("Dialog".equals(type)) {
                                Rect rect = ViewUtils.getBoundsOnScreen(currentRoot);
                                Point topLeft = new Point(rect.left, rect.top);
                                maskedMap = handlerBridge.describeAt(topLeft, currentRoot);
                            }
                        }
                    }

                    draw(event, decorView, maskedMap, viewElement, mode);
                    drawLog.add("Successfully draw " + elementName);
                }
                // Set only after every element is handled; an async draw callback arriving later
                // can still overwrite it.
                done = true;
                //measure when we are done so the numbers won't lie.
                runTimeMillis = System.currentTimeMillis() - startFlutterTime;
            } finally {
                // Exactly one call to release per run: here for synchronous draws, in the draw
                // callback otherwise.
                if (!needsAsyncMask && callback != null) {
                    callback.release();
                }
                LOG.log('d', "total run on UI thread %d mls, only mask %d mls", runTimeMillis, onlyMaskTime);
            }
        }

        @Override
        public void cancel() {
            event.putExtra("Flutter_NewSnapshotProcessor_2", "timeout!!");
            event.markEnded();
            done = false;
        }

        public void draw(EventInfo event, View decorView, Map<String, Object> maskedMap, ViewElement viewElement, int mode) {
            // The scan is cached per element by its hashCode; the results are masked here only
            // when a float window is present, otherwise just collected for maskViewOnUiThread.
            Collection<ViewInfo> views = sensitiveViewScanner.scanViewCached(event.getScreenRules(), decorView, viewElement.isFloatWindow(), viewElement.hashCode());
            if (hasFloatWindow) {
                if (maskedMap != null) {
                    View flutterView = handlerBridge.execute(maskedMap);
                    event.setDecorView(flutterView);
                    views.addAll(sensitiveViewScanner.gatherViews(event.getScreenRules(), flutterView, viewElement.isFloatWindow()));
                }
                // This local flag, not the task field, is passed to applyMask, so each element is
                // stroked asynchronously only if it has clip bounds and draws asynchronously
                // itself.
                boolean needsAsyncMask = (viewElement.getClipBounds() != null && viewElement.isAsyncDraw());
                applyMask(event, painter, mode, views, needsAsyncMask, viewElement.getClipBounds());
            }
            maskedRects.addAll(views);
            if (maskedMap != null) {
                // Pairs are stored on both paths, but maskViewOnUiThread resolves them only when
                // no float window was found.
                this.maskedPairs.add(new Pair<>(maskedMap, viewElement.isFloatWindow()));
            }
        }

        /**
         * Returns true at the first element that is both a float window and visible, and always
         * false when maskOnUiThread is off.
         */
        public final boolean hasFloatWindows(Collection<ViewElement> views) {
            if (!maskOnUiThread)
                return false;
            for (ViewElement v : views) {
                if (v.isFloatWindow() && v.isVisible()) {
                    LOG.log('i', "About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s", views.size(), v);
                    return true;
                }
            }
            return false;
        }

        public boolean isFloatWindowPresent() {
            return hasFloatWindow;
        }

        public Collection<Pair<Map<String, Object>, Boolean>> getPairs() {
            return maskedPairs;
        }

        public long getRunTimeMillis() {
            return runTimeMillis;
        }

        public boolean isDone() {
            return done;
        }
    }

    private static final String EXCLUDED_FLUTTER_ACTIVITY_NAME = "FlutterActivity";  //in case false we skip on FlutterActivity
}
