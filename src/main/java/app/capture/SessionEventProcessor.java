/*
 * Stamps each event with session context and applies the session's discard rules, and also listens
 * for remote config that tunes those rules. process fills in orientation when unset, the SDK type,
 * screen names, token key and masking rules, and for Activity actions also the previous screen. It
 * drops the event when the session is paused (except for crashes), the page's screen is excluded,
 * a swipe hits a screen with enabled rules, touches are suppressed at level 5, the action is
 * excluded, or a scroll touch loses the sampling draw. configure replaces the excluded actions,
 * swipe ratio and crash-recording flag, which process reads on every call.
 */
package app.capture;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import app.common.OrientationUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.config.RemoteConfig;
import app.event.EventType;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.masking.CrashHandler;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.payload.DeviceInfo;
import app.reporting.ServiceConfig;
import app.reporting.ServiceContract;
import app.tracking.ScreenNameTracker;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import flutter.elements.ViewKind;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class SessionEventProcessor extends BaseProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(SessionEventProcessor.class);

    /**
     * These page-level types are the only ones the exclude-screen check applies to.
     */
    public static final Collection<EventTypes.EventType> PAGE_EVENT_TYPES =
            Arrays.asList(EventTypes.EventType.Activity, EventTypes.EventType.Fragment, EventTypes.EventType.PageUnload);

    /**
     * The defaults let process run before configure is first called: no excluded actions, a swipe
     * ratio of 100, and crash recording off.
     */
    public Collection<EventType> excludedActions = Collections.emptyList();
    public Integer screenshotOnSwipeRatio = 100;
    public boolean crashRecording;
    public final String sdkType;
    public final DeviceInfo deviceInfo;
    public final ViewMasker viewMasker;
    public final ScreenNameTracker screenNameTracker;
    public final ServiceContract.ReportPayload reportPayload;
    public final SessionState sessionState;
    public final CrashHandler uncaughtHandler;

    /**
     * Collaborators are fetched from the locator by id. sdkType falls back to Native when the
     * config has no sdkType entry.
     */
    public SessionEventProcessor(ServiceLocator serviceLocator) {
        super(serviceLocator);

        deviceInfo = locator.getService(13);
        reportPayload = locator.getService(26);
        viewMasker = locator.getService(7);
        sessionState = locator.getService(2);
        uncaughtHandler = locator.getService(27);
        screenNameTracker = locator.getService(28);

        final ServiceConfig config = locator.getService(3);
        String sdkTypeValue = (String)config.get("sdkType");
        this.sdkType = sdkTypeValue == null ? "Native" : sdkTypeValue ;
    }

    @Override
    public ProcessResult process(final EventInfo eventInfo, EventTypes.EventType type) {
        // -1 marks an orientation that has not been set. Any other value already on the event is
        // kept.
        if (eventInfo.getOrientation() == -1) {
            eventInfo.setOrientation(OrientationUtils.parseOrientation(deviceInfo.getOrientation()));
        }

        // record the SDK type that generated this event
        eventInfo.setSdkType(sdkType);

        // Screen state is stored first, because the exclude-screen test and the mask lookup below
        // read it back from the event.
        ScreenNameTracker.ScreenNamesState screenState = screenNameTracker.getScreenNamesState();
        eventInfo.setScreenInfo(screenState);
        flagDialogEvents(eventInfo);

        // Crash events are exempt from the pause check.
        if (type != EventTypes.EventType.Crash && sessionState.isPaused()) {
            LOG.log('d', "Session is paused, EVENT %s is discarded!", eventInfo);
            return ProcessResult.Discard;
        }

        // Page events triggered by a tilt skip the exclude-screen check.
        if (PAGE_EVENT_TYPES.contains(type) 
            && !eventInfo.isTriggeredByTilt()
            && screenNameTracker.shouldExcludeScreen(eventInfo.getScreenInfo())) {
            LOG.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration",
                  eventInfo.getActionType(), eventInfo.getScreenInfo());
            return ProcessResult.Discard;
        }

        // This enrichment is applied only to events that survive the pause and exclude checks.
        eventInfo.setElementId(reportPayload.getTokenKey());
        final ScreenRules screenRules = viewMasker.resolveMask(eventInfo.getScreenInfo());
        eventInfo.setScreenRules(screenRules);
        eventInfo.setScreenName(screenState.getBestName());
        if (eventInfo.getActionType() == EventType.Activity) {
            eventInfo.setPreviousScreen(screenNameTracker.findPreviousScreen(eventInfo.getStartTime()));
        }

        // Swipes are dropped whenever the screen's rules are enabled, whatever their level.
        if (EventType.Swipe == eventInfo.getActionType() && screenRules.isEnabled()) {
            LOG.log('d', "Discarding event on screen %s as swipe events excluded", eventInfo.getScreenInfo());
            return ProcessResult.Discard;
        }

        //check if uncaught handler is set
        if (crashRecording && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) && uncaughtHandler != null) {
            uncaughtHandler.handleUncaught();
        }
        if (isTouchSuppressed(screenRules.getLevel(), type)) {
            return ProcessResult.Discard;
        }

        // check excluded ACTIONS
        EventType actionType = eventInfo.getActionType();
        // Events without an action type skip the excluded-action and scroll checks and are kept.
        if (actionType == null) {
            return ProcessResult.Processed;
        }
        if (excludedActions.contains(actionType)) {
            return ProcessResult.Discard;
        }

        // Only Touch events are subject to the scroll sampling below.
        if (type != EventTypes.EventType.Touch) {
            return ProcessResult.Processed;
        }
        // Scroll-category touches are sampled. With a ratio of 30, a touch is kept only when
        // randomPercent returns 30 or less.
        if (EventType.isScrollCategory(actionType) && !shouldCaptureScreenshot()) {
            return ProcessResult.Discard;
        }

        return ProcessResult.Processed;
    }

    /**
     * Returns true only at level 5 and only for Touch or Tilt; for example, level 5 with Key
     * returns false.
     */
    public final boolean isTouchSuppressed(int level, EventTypes.EventType type) {
        return level == 5 && (type == EventTypes.EventType.Touch || type == EventTypes.EventType.Tilt);
    }

    /**
     * This only ever sets visible to true. For other view kinds the event's flag is left as it
     * was.
     */
    public final void flagDialogEvents(EventInfo eventInfo) {
        if (sessionState.getViewKind() == ViewKind.ViewKindType.Dialog) {
            eventInfo.setVisible(true);
        }
    }

    /**
     * A fresh random percent is drawn on each call, so each scroll is kept or dropped
     * independently.
     */
    public final boolean shouldCaptureScreenshot() {
        return screenshotOnSwipeRatio >= RemoteConfig.randomPercent();
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // Each value is replaced wholesale on every configure. Missing keys fall back to an empty
        // list, 100 and FALSE.
        excludedActions = RemoteConfig.parseMaskTypes(config.getList("excludedActions", Collections.<String>emptyList()));
        screenshotOnSwipeRatio = config.get("screenshotOnSwipeRatio", 100);
        Config section = config.getSection("crashRecording");
        crashRecording = section.get("recoverFromOverwrite", Boolean.FALSE);
    }
}
