package app.event2;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.config.CompressionSetting;
import app.event.EventKind;
import app.event.EventType;
import app.http.capture.HttpEvent;
import app.masking.ScreenRules;
import app.payload.AttributesPayload;
import app.payload.MemoryMetrics;
import app.touch.TouchTarget;
import app.tracking.ScreenNameTracker;
import app.tracking.ScreenTimers;
import app.views.ViewDetails;
import app.web.DomBlob;
import app.web.TouchData;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The working record of one captured event. EventDispatcher builds it, the processor chain fills
 * it in, and the event queue turns it into a SessionEvent.
 */
public class EventInfo {
    /**
     * Marks a touch position that must not be reported; compared by reference.
     */
    public static final Point INVALID_POINT = new Point(-1, -1);

    /**
     * sessionId is final; every other field can change while the processors fill the record.
     */
    public final String sessionId;
    /**
     * Stays userEvent unless changed; the custom, raw, debug, DOM and EventKind constructors
     * overwrite it right after delegating.
     */
    public EventKind eventType = EventKind.userEvent;
    public EventType actionType;
    /**
     * A fresh random id per record; setUniqueId can replace it.
     */
    public UUID uniqueId = UUID.randomUUID();
    public String elementId;
    public String sdkType;
    // the orientation code; -1 until known
    public int orientation = -1;

    // event start time in ms; -1 until stamped
    public long startTime = -1L;
    // snapshot processing (CPU) time in ms
    public long processingTime;
    /**
     * Boxed so it stays null until set, unlike startTime, which uses -1.
     */
    public Long timeMillis;

    /**
     * These are strong references, so the record keeps these views reachable for as long as it is
     * held.
     */
    public View parentView;
    public View targetView;
    public View decorView;
    /**
     * Held weakly so the record does not keep the scroll container from being collected.
     */
    public WeakReference<View> scrollContainer;
    public boolean visible;
    public Class activityClass;

    public TouchTarget viewInfo;
    public TouchTarget secondaryViewInfo;
    public Point touchPosition;
    public TouchData touchData;
    // source bits: 1 web, 2 native, 6 native inside a WebView
    public int sourceType;
    public boolean triggeredByTilt;

    public ScreenNameTracker.ScreenNamesState screenInfo;
    public String screenName;
    public ScreenRules screenRules;
    public String previousScreen;
    public ScreenTimers screenTimers;
    public Map<String, ScreenTimers> fragmentTimers;

    public JSONObject deviceJson;
    public MemoryMetrics metrics;
    public AttributesPayload sessionContext;
    public Object payload;
    public Collection<ClickableView> clickableViews;
    public Collection<TextElement> texts;
    public boolean flagged;
    public List<MaskingInfo> maskedViews;
    public FrustrationSignal struggle;
    public Map<String, Object> extras;
    // the group (field-encryption) key
    public String groupKey;
    public Payload visualPayload;
    public ViewDetails deviceInfo;

    public Collection<Rect> clipRects;
    public boolean ready;
    public boolean ended;
    public CompressionSetting compressionSetting;
    public Map<String, Object> metadata;

    public Throwable error;
    public Thread crashThread;
    public Map<Thread, StackTraceElement[]> threadStackTraces;
    public Long crashTime;
    public boolean fatal;
    public int anrSequenceCount;

    public String customName;
    public int customIndex;
    public Map<String, Object> customPayload;
    public HttpEvent rawData;
    public int debugId;
    public String debugMessage;
    public String errorMessage;
    public Collection<String> previousEvents;

    public EventInfo(String sessionId, EventType actionType) {
        this.sessionId = sessionId;
        this.actionType = actionType;
    }

    /**
     * A dialog shown in the given content view.
     */
    public EventInfo(String sessionId, View contentView) {
        this(sessionId, EventType.Alert);
        this.targetView = contentView;
        // A null content view leaves both targetView and decorView null.
        this.decorView = contentView != null ? contentView.getRootView() : null;
    }

    public EventInfo(String sessionId, String eventName, int eventId, Map<String, ?> params) {
        // The cast selects the (String, EventType) constructor among the two-argument ones.
        this(sessionId, (EventType) null);
        this.eventType = EventKind.custom;
        this.customName = eventName;
        this.customIndex = eventId;
        // Unchecked cast: the caller's map is stored as is, not copied, so later changes to it
        // show in the event.
        this.customPayload = (Map<String, Object>) params;
    }

    public EventInfo(String sessionId, HttpEvent rawData) {
        this(sessionId, (EventType) null);
        this.eventType = EventKind.rawCapture;
        this.rawData = rawData;
    }

    public EventInfo(String sessionId, Class activityClass, ScreenTimers screenTimers, Map<String, ScreenTimers> fragmentTimers) {
        this(sessionId, EventType.PageUnload);
        this.activityClass = activityClass;
        this.screenTimers = screenTimers;
        this.fragmentTimers = fragmentTimers;
    }

    public EventInfo(String sessionId, int id, String message, long timestamp, String errorMessage, Collection<String> prev) {
        this(sessionId, (EventType) null);
        this.eventType = EventKind.debug;
        this.debugId = id;
        this.debugMessage = message;
        // Debug events carry their own timestamp instead of leaving startTime at -1.
        this.startTime = timestamp;
        this.errorMessage = errorMessage;
        this.previousEvents = prev;
    }

    /**
     * A WebView's DOM snapshot: web content with no touch of its own, like a page event without
     * touch data.
     */
    public EventInfo(String sessionId, DomBlob domBlob) {
        this(sessionId, EventType.NonNative);
        this.eventType = EventKind.domEvent;
        this.payload = domBlob;
    }

    public EventInfo(String sessionId, EventKind eventType) {
        this(sessionId, (EventType) null);
        this.eventType = eventType;
    }

    public EventInfo(String sessionId, Class<? extends Activity> activityClass, View root, long createTime) {
        this(sessionId, EventType.Activity);
        this.activityClass = activityClass;
        this.targetView = root;
        // The activity's create time stands as the start time.
        this.startTime = createTime;
    }

    public EventInfo(String sessionId, int orientation) {
        this(sessionId, EventType.Tilt);
        this.orientation = orientation;
    }

    public EventInfo(String sessionId, EventType actionType, Point lastTouchPoint) {
        this(sessionId, actionType);
        this.touchPosition = lastTouchPoint;
    }

    public EventInfo(String sessionId, TouchTarget target, EventType actionType, View decorRootView) {
        this(sessionId, actionType);
        this.viewInfo = target;
        // The passed decor root is stored as targetView; decorView stays null.
        this.targetView = decorRootView;
    }

    public EventInfo(String sessionId, TouchTarget from, TouchTarget to, EventType actionType, View decorRootView) {
        this(sessionId, from, actionType, decorRootView);
        // The first target goes to viewInfo and this one to secondaryViewInfo.
        this.secondaryViewInfo = to;
    }

    /**
     * A fragment shown in the given content view.
     */
    public EventInfo(String sessionId, View contentView, View fragmentView) {
        this(sessionId, EventType.Activity);
        this.targetView = contentView;
        // For a fragment, the content view is the target and the fragment's own view goes to
        // parentView.
        this.parentView = fragmentView;
    }

    public String getSessionId() {
        return sessionId;
    }

    public EventKind getEventType() {
        return eventType;
    }

    public void setEventType(EventKind eventType) {
        this.eventType = eventType;
    }

    public EventType getActionType() {
        return actionType;
    }

    public void setActionType(EventType actionType) {
        this.actionType = actionType;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public Long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(Long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public View getParentView() {
        return parentView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public View getTargetView() {
        return targetView;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public View getDecorView() {
        return decorView;
    }

    public void setDecorView(View decorView) {
        this.decorView = decorView;
    }

    /**
     * The root of the view tree the event happened in.
     */
    public View getRootView() {
        // Derived from targetView, not decorView; null whenever targetView is null.
        return targetView != null ? targetView.getRootView() : null;
    }

    /**
     * The scroll container around the touched view.
     */
    public void setScrollContainer(WeakReference<View> scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public TouchTarget getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(TouchTarget viewInfo) {
        this.viewInfo = viewInfo;
    }

    public TouchTarget getSecondaryViewInfo() {
        return secondaryViewInfo;
    }

    public void setSecondaryViewInfo(TouchTarget secondaryViewInfo) {
        this.secondaryViewInfo = secondaryViewInfo;
    }

    /**
     * The reported touch point: the last touch point of a key event, or the point that the touch
     * sensitivity of the touched view puts in place of the real one.
     */
    public Point getTouchPosition() {
        return touchPosition;
    }

    public void setTouchPosition(Point touchPosition) {
        this.touchPosition = touchPosition;
    }

    public TouchData getTouchData() {
        return touchData;
    }

    public void setTouchData(TouchData touchData) {
        this.touchData = touchData;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void markTriggeredByTilt() {
        triggeredByTilt = true;
    }

    public boolean isTriggeredByTilt() {
        return triggeredByTilt;
    }

    public ScreenNameTracker.ScreenNamesState getScreenInfo() {
        return screenInfo;
    }

    public void setScreenInfo(ScreenNameTracker.ScreenNamesState screenInfo) {
        this.screenInfo = screenInfo;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The masking rules of the event's screen.
     */
    public ScreenRules getScreenRules() {
        return screenRules;
    }

    public void setScreenRules(ScreenRules screenRules) {
        this.screenRules = screenRules;
    }

    /**
     * The previous screen.
     */
    public String getPreviousScreen() {
        return previousScreen;
    }

    public void setPreviousScreen(String previousScreen) {
        this.previousScreen = previousScreen;
    }

    public ScreenTimers getScreenTimers() {
        return screenTimers;
    }

    public Map<String, ScreenTimers> getFragmentTimers() {
        return fragmentTimers;
    }

    public JSONObject getDeviceJson() {
        return deviceJson;
    }

    public void setDeviceJson(JSONObject deviceJson) {
        this.deviceJson = deviceJson;
    }

    public MemoryMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(MemoryMetrics metrics) {
        this.metrics = metrics;
    }

    public AttributesPayload getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(AttributesPayload sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * The event's description payload (a JsonConvertible).
     */
    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Collection<ClickableView> getClickableViews() {
        // Returns the stored collection itself, or null if none was set.
        return clickableViews;
    }

    public void setClickableViews(Collection<ClickableView> clickableViews) {
        this.clickableViews = clickableViews;
    }

    public Collection<TextElement> getTexts() {
        return texts;
    }

    public void addTexts(Collection<TextElement> elements) {
        // The list is created on first use, so getTexts returns null until something is added. A
        // null argument throws NullPointerException after the list is created.
        if (texts == null) {
            texts = new ArrayList<>();
        }
        texts.addAll(elements);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void markFlagged() {
        flagged = true;
    }

    public List<MaskingInfo> getMaskedViews() {
        return maskedViews;
    }

    public void setMaskedViews(List<MaskingInfo> maskedViews) {
        this.maskedViews = maskedViews;
    }

    public FrustrationSignal getStruggle() {
        return struggle;
    }

    public void setStruggle(FrustrationSignal struggle) {
        this.struggle = struggle;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void putExtra(String key, Object value) {
        // Created on first put; getExtras returns null before that.
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public void putExtras(Map<String, Object> values) {
        // A null map is ignored and does not create the extras map.
        if (values == null) {
            return;
        }
        if (extras == null) {
            extras = new HashMap<>();
        }
        // Later values replace earlier ones with the same key.
        extras.putAll(values);
    }

    /**
     * The group (field-encryption) key.
     */
    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /**
     * The JPEG snapshot.
     */
    public Payload getVisualPayload() {
        return visualPayload;
    }

    public void setVisualPayload(Payload visualPayload) {
        this.visualPayload = visualPayload;
    }

    public ViewDetails getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(ViewDetails deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Collection<Rect> getClipRects() {
        return clipRects;
    }

    public void addClipRects(Collection<Rect> rects) {
        // Created on first use, like texts; a null argument throws NullPointerException.
        if (clipRects == null) {
            clipRects = new ArrayList<>();
        }
        clipRects.addAll(rects);
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
    }

    public boolean isEnded() {
        return ended;
    }

    public void markEnded() {
        ended = true;
    }

    /**
     * A web event whose touch data is complete brings its own snapshot data, so it gets no JPEG.
     */
    public boolean isTagged() {
        // Needs both touch data and its completeness; a record with null touchData is never
        // tagged.
        return touchData != null && touchData.isComplete();
    }

    public CompressionSetting getCompressionSetting() {
        return compressionSetting;
    }

    public void setCompressionSetting(CompressionSetting compressionSetting) {
        this.compressionSetting = compressionSetting;
    }

    /**
     * The Flutter view tree sent with the event, if any.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String describeEvent() {
        // Missing parts print as "null".
        return actionType + " (" + eventType + ") on screen " + screenName;
    }

    public void markCrash(Throwable error, Thread crashThread, Map<Thread, StackTraceElement[]> threadStackTraces, Long crashTime, Boolean fatal) {
        // Overrides whatever kind the record had.
        this.eventType = EventKind.crashReport;
        this.error = error;
        this.crashThread = crashThread;
        this.threadStackTraces = threadStackTraces;
        this.crashTime = crashTime;
        // A null fatal counts as not fatal.
        this.fatal = Boolean.TRUE.equals(fatal);
    }

    public Throwable getError() {
        return error;
    }

    public Thread getCrashThread() {
        return crashThread;
    }

    public Map<Thread, StackTraceElement[]> getThreadStackTraces() {
        return threadStackTraces;
    }

    public Long getCrashTime() {
        return crashTime;
    }

    /**
     * Whether the crash was fatal.
     */
    public boolean isFatal() {
        return fatal;
    }

    /**
     * The ANR sequence count.
     */
    public int getAnrSequenceCount() {
        return anrSequenceCount;
    }

    public void setAnrSequenceCount(Integer anrSequenceCount) {
        // Unboxing: a null count throws NullPointerException.
        this.anrSequenceCount = anrSequenceCount;
    }

    public String getCustomName() {
        return customName;
    }

    public int getCustomIndex() {
        return customIndex;
    }

    public Map<String, Object> getCustomPayload() {
        return customPayload;
    }

    public HttpEvent getRawData() {
        return rawData;
    }

    public int getDebugId() {
        return debugId;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Collection<String> getPreviousEvents() {
        return previousEvents;
    }

    @Override
    public String toString() {
        return "EventInfo{" + describeEvent() + ", id=" + uniqueId + "}";
    }
}
