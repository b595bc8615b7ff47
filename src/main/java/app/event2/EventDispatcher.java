/*
 * Turns app signals into session-tagged EventInfo records and runs each one through a processing
 * chain. The signals are bus topics, touch and key callbacks, activity and fragment lifecycle
 * calls, and orientation changes. The constructor subscribes one listener per bus topic, and each
 * listener hands its event to sendEvent, sendEventChecked or an EventTask directly. An EventTask
 * stamps a start time when it is built, then runs one chain from the ChainProvider, sets the
 * source type, optionally adds the event to the EventQueue and reports the elapsed time to the
 * TickListener. Activity and fragment events wait screenRenderDelayMs before they are built. A
 * tilt sets a flag in sessionState that the next processed activity reads and clears.
 */
package app.event2;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import agent2.OutOfMemoryHandler;
import app.common.CollectionUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.exception.AbortedEventException;
import app.exception.EventProcessingException;
import app.exception.SchedulingException;
import app.event.EventBus;
import app.event.EventData;
import app.event.EventKind;
import app.event.EventQueue;
import app.event.ExceptionInterceptor;
import app.settings.ExperimentSettings;
import app.http.capture.HttpEvent;
import app.hook.HookTarget;
import app.hook.ViewElement;
import app.json.StatsType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityListener;
import app.masking.WindowInputListener;
import app.masking.FragmentListener;
import app.masking.OrientationListener;
import app.masking.TickListener;
import app.payload.AttributesPayload;
import app.processing.EventCollector;
import app.selector.ChainNode;
import app.selector.ChainProvider;
import app.service.TaskScheduler;
import app.touch.TouchDetector;
import app.touch.TouchTarget;
import app.tracking.ScreenNameTracker;
import app.tracking.ScreenTimers;
import app.views.ViewUtils;
import app.web.DomBlob;
import app.web.TouchData;
import device.DeviceIdentity;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import flutter.elements.ViewKind;

import java.util.Collection;
import java.util.Map;

/**
 * One instance serves as touch listener, lifecycle listener, window input listener, orientation
 * listener, config listener and fragment listener. Menu key, detector connection and activity
 * resume only log. Fragment attach, create, pause and stop, and activity start and appear, do
 * nothing.
 */
public class EventDispatcher implements EventCollector, EventTypes , TouchDetector.TouchListener , ActivityListener, WindowInputListener , OrientationListener , ConfigListener , FragmentListener {
    public static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);
    /**
     * Supplies the primary, custom, crash and capture chains; which one runs depends on the
     * EventTask entry method used.
     */
    public final ChainProvider processor;
    /**
     * Used for asynchronous events and for the delayed activity and fragment tasks; any scheduling
     * failure surfaces as an exception that callers here catch.
     */
    public final TaskScheduler executor;
    public final DeviceIdentity appInfo;
    /**
     * Receives processed events through addEvent; fatal crashes are handed to
     * onApplicationTerminate instead.
     */
    public final EventQueue eventHub;
    /**
     * Session state read and written here: tilt trigger flag, background state, tilt tracking
     * switch, view kind, current activity, last touch point and tracked view elements.
     */
    public final SessionState sessionState;
    public final OutOfMemoryHandler errorReporter;
    public final ScreenNameTracker screenTracker;
    public final ServiceLocator serviceLocator;
    /**
     * Told about each event before its chain runs, and about its processing time in milliseconds
     * afterwards.
     */
    public final TickListener metrics;
    /**
     * Target of the last accepted touch. A touch whose target equals it is dropped, so touching A,
     * A, B gives two events while A, B, A gives three; it is never reset in this class.
     */
    public TouchTarget lastTouchedElement;
    /**
     * Delay before activity and fragment events are built; configure overwrites it from
     * screenRenderTimeDelayMs, passing 700 as the default.
     */
    public long screenRenderDelayMs = ScreenNameTracker.DEFAULT_SCREEN_RENDER_TIME_DELAY_MS;

    /**
     * Only the Error listener is wrapped by the exception interceptor; the other topic listeners
     * are registered as they are.
     */
    public EventDispatcher(EventQueue eventHub, ChainProvider processor, TaskScheduler executor, DeviceIdentity appInfo, EventBus eventBus, SessionState sessionState 
            , OutOfMemoryHandler errorReporter, ExceptionInterceptor exceptionInterceptor , ScreenNameTracker screenTracker , ServiceLocator serviceLocator, TickListener metrics) {
        this.processor = processor;
        this.executor = executor;
        this.appInfo = appInfo;
        this.eventHub = eventHub;
        this.sessionState = sessionState;
        this.errorReporter = errorReporter;
        this.screenTracker = screenTracker;
        this.serviceLocator = serviceLocator;
        this.metrics = metrics;
        EventBus.EventListener eventListener = exceptionInterceptor.wrapListener(new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On error event %s", eventData);
                // Only an explicit FALSE marks the crash non-fatal, so a missing or null
                // isFatalException property counts as fatal.
                boolean isNonFatal = Boolean.FALSE.equals(eventData.getProperty("isFatalException"));
                // The crash event goes through the crash chain right away inside buildCrashEvent;
                // addEvent is used there only for non-fatal crashes.
                EventInfo event = buildCrashEventFor(EventDispatcher.this, eventData, isNonFatal);
                if (!isNonFatal) {
                    // A fatal crash reaches the queue here instead of through addEvent, so it is
                    // delivered exactly once by one of the two paths.
                    EventDispatcher.getEventHub(EventDispatcher.this).onApplicationTerminate(event);
                }
            }
        });
        eventBus.register(EventBus.Topic.Error, eventListener);
        eventBus.register(EventBus.Topic.ViewFocusedChanged, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                // Of the topic listeners, only this one guards against a null event; the others
                // dereference eventData directly.
                if (eventData == null) {
                    getLog().log('w', "event notification with null parameters !");
                    return;
                }
                getLog().log('d', "On Event for event %s", eventData.getEventName());
                // A focus change is recorded as a SetText action but processed under the View
                // chain type.
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), app.event.EventType.SetText);
                event.setParentView(eventData.getView());
                // The instanceof test also rejects a missing FocusTime, leaving the event's time
                // as constructed.
                if (eventData.getProperty("FocusTime") instanceof Long) {
                    event.setTimeMillis((Long) eventData.getProperty("FocusTime"));
                }
                // Not async, so the event runs on the primary chain on the thread that published
                // it.
                EventDispatcher.this.sendEvent(EventTypes.EventType.View, event, false);
            }
        });
        eventBus.register(EventBus.Topic.WebViewEvent, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On hybrid dom event");
                TouchData touchData = (TouchData) eventData.getProperty("dom");
                // Without a dom property the action type falls back to NonNative and the event
                // carries no touch data.
                app.event.EventType userActionType = touchData != null ? touchData.getEventType() : app.event.EventType.NonNative;
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), userActionType);
                event.setTouchData(touchData);
                event.setParentView(eventData.getView());
                // The Web type makes setTimestamp read the start time from the touch data, and
                // makes setSourceType choose 1.
                EventDispatcher.this.sendEvent(EventTypes.EventType.Web, event, false);
            }
        });
        eventBus.register(EventBus.Topic.DialogPopup, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "onDialog event triggered post delay ");
                // The dialog's content view becomes the event's view; it is processed inline under
                // the Dialog type.
                EventInfo eventInfo = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), eventData.getContentView());
                EventDispatcher.this.sendEvent(EventTypes.EventType.Dialog, eventInfo, false);
            }
        });
        eventBus.register(EventBus.Topic.StartScreenName, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                // Uses the session's current activity and the current time, and always passes true
                // for triggeredByTilt, so these events are marked as tilt-triggered.
                dispatchActivity(EventDispatcher.this, eventData.getView(), getSessionState(EventDispatcher.this).getCurrentActivity(), System.currentTimeMillis(), true, EventTypes.EventType.StartScreenName);
            }
        });
        eventBus.register(EventBus.Topic.Custom, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                // parameters and extraInfo are cast without checks, so a value that is not a Map
                // throws ClassCastException here.
                Map<String, ?> eventParams = (Map<String, ?>) eventData.getProperty("parameters");
                int eventId = eventData.getTypeId();
                Map<String, ?> extraInfo = (Map<String, ?>) eventData.getProperty("extraInfo");
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), eventData.getEventName(), eventId, eventParams);
                if (extraInfo != null) {
                    event.setSessionContext(new AttributesPayload(extraInfo));
                }
                // Custom events bypass sendEvent and run inline on the custom chain, and are
                // always added to the queue.
                new EventTask(EventTypes.EventType.Custom, event).runNow();
            }
        });
        eventBus.register(EventBus.Topic.PayLoad, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                HttpEvent requestResponseInfo = (HttpEvent) eventData.getProperty("rawhttp");
                getLog().log('d', "On PayLoad event, requestResponseInfo=%s", requestResponseInfo);
                // For PayLoad events setTimestamp takes the start time from the captured request
                // rather than the clock.
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), requestResponseInfo);
                EventDispatcher.this.sendEvent(EventTypes.EventType.PayLoad, event, false);
            }
        });
        eventBus.register(EventBus.Topic.PageUnload, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On PageUnload event");
                Object pageUnloadMetrics = eventData.getProperty("PageUnloadMetrics");
                // PageUnloadMetrics is cast once it is non-null, so a value of another type
                // throws; the fragments value is kept only if it is a Map.
                ScreenTimers screenTimers = pageUnloadMetrics != null ? (ScreenTimers) pageUnloadMetrics : null;
                Object pageUnloadFragmentsMetrics = eventData.getProperty("PageUnloadFragmentsMetrics");
                Map<String, ScreenTimers> screenFragmentsMetrics = pageUnloadFragmentsMetrics instanceof Map<?, ?> ? (Map<String, ScreenTimers>) pageUnloadFragmentsMetrics : null;
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), eventData.getActivityClass(), screenTimers, screenFragmentsMetrics);
                EventDispatcher.this.sendEvent(EventTypes.EventType.PageUnload, event, false);
            }
        });
        eventBus.register(EventBus.Topic.Debug, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On Debug event");
                String message = (String) eventData.getProperty("message");
                String errorMessage = (String) eventData.getProperty("errorMessage");
                // timestamp and id are unboxed directly, so a publisher that omits either causes a
                // NullPointerException here.
                long timeMillis = ((Long) eventData.getProperty("timestamp")).longValue();
                int id = ((Integer) eventData.getProperty("id")).intValue();
                Collection<String> previousEvents = (Collection) eventData.getProperty("prev");
                EventDispatcher.this.sendEvent(EventTypes.EventType.Debug, new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), id, message, timeMillis, errorMessage, previousEvents), false);
            }
        });
        eventBus.register(EventBus.Topic.Background, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On AppBackground event");
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), app.event.EventType.Background);
                EventDispatcher.this.sendEvent(EventTypes.EventType.AppBackground, event, false);
            }
        });
        eventBus.register(EventBus.Topic.DomBlob, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                getLog().log('d', "On dom blob event");
                DomBlob domBlob = (DomBlob) eventData.getProperty("dom");
                EventInfo eventInfo = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), domBlob);
                // Routed through sendEventChecked, so unlike most topic listeners it may be
                // scheduled asynchronously, depending on the current view kind.
                EventDispatcher.sendEventFor(EventDispatcher.this, EventTypes.EventType.View, eventInfo);
            }
        });
        eventBus.register(EventBus.Topic.Stats, new EventBus.EventListener() {
            public void onEvent(EventData eventData) {
                EventInfo event = new EventInfo(EventDispatcher.getAppInfo(EventDispatcher.this).getSessionId(), EventKind.deviceStats);
                event.setPayload(StatsType.DEVICE_STATS);
                // Device stats run inline on the crash chain with addEvent true, so they are
                // queued like a non-fatal crash.
                new EventTask(EventTypes.EventType.Metrics, event).runSynchronously(true);
            }
        });
    }
    public static Logger getLog() {
        return log;
    }

    /**
     * The static accessors below take the dispatcher as a parameter and are how the inner
     * listeners and EventTask reach its fields and methods.
     */
    public static TickListener getMetrics(EventDispatcher eventDispatcher) {
        return eventDispatcher.metrics;
    }

    public static void stampEvent(EventType eventType, EventInfo eventInfo) {
        setTimestamp(eventType, eventInfo);
    }

    public static void dispatchActivity(EventDispatcher eventDispatcher, View currentView, Activity currentActivity, long startTime, boolean triggeredByTilt, EventType eventType) {
        eventDispatcher.sendActivityEvent(currentView, currentActivity, startTime, triggeredByTilt, eventType);
    }

    public static void applySourceType(EventDispatcher eventDispatcher, EventInfo eventInfo, EventType eventType) {
        eventDispatcher.setSourceType(eventInfo, eventType);
    }

    public static void sendEventFor(EventDispatcher eventDispatcher, EventType eventType, EventInfo eventInfo) {
        eventDispatcher.sendEventChecked(eventType, eventInfo);
    }

    public static OutOfMemoryHandler getErrorReporter(EventDispatcher eventDispatcher) {
        return eventDispatcher.errorReporter;
    }

    public static EventQueue getEventHub(EventDispatcher eventDispatcher) {
        return eventDispatcher.eventHub;
    }

    public static void setTimestamp(EventType eventType, EventInfo eventInfo) {
        // Events that already carry a start time keep it.
        if (eventInfo.getStartTime() > 0) { 
            log.log('d', "skip set timestamp for method=%s", eventType);
            return;
        }
        // The Web type takes the DOM touch timestamp, PayLoad takes the request's start time, and
        // every other type takes the clock. For example, a Touch event with start time 0 gets
        // System.currentTimeMillis(), while one already holding 1500 is left as it is.
        long startTime = eventType == EventType.Web ? eventInfo.getTouchData().getTimestamp() : eventType == EventType.PayLoad ? eventInfo.getRawData().getStartTime() : System.currentTimeMillis();
        eventInfo.setStartTime(startTime);
    }

    public static SessionState getSessionState(EventDispatcher eventDispatcher) {
        return eventDispatcher.sessionState;
    }

    public static ScreenNameTracker getScreenTracker(EventDispatcher eventDispatcher) {
        return eventDispatcher.screenTracker;
    }

    public static DeviceIdentity getAppInfo(EventDispatcher eventDispatcher) {
        return eventDispatcher.appInfo;
    }

    public static ChainProvider getProcessor(EventDispatcher eventDispatcher) {
        return eventDispatcher.processor;
    }

    public static EventInfo buildCrashEventFor(EventDispatcher eventDispatcher, EventData eventData, boolean isNonFatal) {
        return eventDispatcher.buildCrashEvent(eventData, isNonFatal);
    }

    /**
     * Runs after the render delay that onActivityCreated schedules; a null activity is logged and
     * ignored.
     */
    public void processActivity(Activity currentActivity, long activityCreatedTime) {
        if (currentActivity == null) {
            log.log('s', "Empty activity");
            return;
        }
        boolean triggeredByTilt = sessionState.isTriggeredByTilt();
        log.log('d', "Is Triggering Activity from Tilt Event: " + triggeredByTilt);
        // The flag is cleared before the root view is checked, so an activity whose event is
        // dropped still uses up a pending tilt.
        sessionState.setTriggeredByTilt(false);
        View rootView = ViewUtils.getDecorRootView(currentActivity.getWindow());
        if (rootView != null) {
            // Processed inline, under the Activity type, on the executor thread that ran the
            // delayed task.
            sendActivityEvent(rootView, currentActivity, activityCreatedTime, triggeredByTilt, EventType.Activity);
        } else {
            log.log('e', "Failed extracting root view from activity %s, dropping activity event", currentActivity);
        }
    }

    public final void sendActivityEvent(View rootView, Activity currentActivity, long activityCreateTime, boolean triggeredByTilt, EventType eventType) {
        // Uses the session id from appInfo and the given creation time; the tilt mark is added
        // only when the flag was set.
        EventInfo eventInfo = new EventInfo(appInfo.getSessionId(), currentActivity.getClass(), rootView, activityCreateTime);
        if (triggeredByTilt) {
            eventInfo.markTriggeredByTilt();
        }
        new EventTask(eventType, eventInfo).run();
    }

    public final void setSourceType(EventInfo eventInfo, EventType eventType) {
        // The codes are 1 for Web-type events, 6 for other events whose parent view is a WebView,
        // and 2 otherwise. For example, a Touch event with a WebView parent gets 6.
        int sourceType = 2;
        if (EventType.Web == eventType) {
            sourceType = 1;
        } else if (eventInfo.getParentView() instanceof WebView) {
            sourceType = 6;
        }
        eventInfo.setSourceType(sourceType);
    }

    /**
     * Building the task stamps the start time at once, so a queued or recovered run keeps the
     * original time. When async, the task is scheduled with no delay; if scheduling throws, it
     * runs inline on the capture chain instead of the primary one. When not async, it runs inline
     * on the primary chain on the caller's thread.
     */
    public void sendEvent(EventType eventType, EventInfo eventInfo, boolean async) {
        EventTask eventTask = new EventTask(eventType, eventInfo);
        if (async) {
            try {
                executor.scheduleDelayed(eventTask, TaskScheduler.TaskType.Event, false, 0);
            } catch (SchedulingException exception) {
                log.log('e', "could not start processing event %s due to exception %s", eventInfo.getActionType(), exception.getMessage());
                log.log('d', "Attempting recovery for event %s", eventInfo.getActionType());
                eventTask.runRecovery();
            }
        } else {
            eventTask.run();
        }
    }

    public final void scheduleTask(TaskScheduler.TaskType taskType, Runnable runnable, boolean delayed, long delay) {
        try {
            executor.scheduleDelayed(runnable, taskType, delayed, delay);
        } catch (SchedulingException e) {
            // A scheduling failure is only logged; the runnable is dropped and never runs.
            log.logWithException('s', "Could not schedule task %s due to exception", e, taskType);
        }
    }

    public final void sendEventChecked(EventType eventType, EventInfo eventInfo) {
        // Whether to go async is decided per event from the current view kind, not by the caller.
        sendEvent(eventType, eventInfo, shouldDeferEvent());
    }

    // Events shown in popups, dialogs or floating windows run inline unless experiment settings are available.
    public final boolean shouldDeferEvent() {
        ExperimentSettings experimentSettings = serviceLocator.getService(29);
        ViewKind.ViewKindType viewKindType = sessionState.getViewKind();
        // For example, view kind Dialog with no settings gives false, so the event runs inline; an
        // ordinary screen gives true whether or not settings exist.
        return (viewKindType != ViewKind.ViewKindType.Popup && viewKindType != ViewKind.ViewKindType.Dialog && viewKindType != ViewKind.ViewKindType.FloatingWindow) || experimentSettings != null;
    }

    @Override
    public void onMenuKeyClicked(Object detector) {
        log.log('d', "On Menu Key clicked");
    }

    @Override
    public void onOrientationChanged(Object detector, int orientation) {
        log.log('d', "On Orientation changed");
        // Backgrounded apps and disabled tilt tracking drop the change without touching the tilt
        // flag.
        if (sessionState.isInBackground() || !sessionState.isTiltTrackingEnabled()) {
            log.log('d', "Detected application orientation change while application is background. not sending tilt event");
            return;
        }
        EventInfo event = new EventInfo(appInfo.getSessionId(), orientation);
        // Set before dispatch, so the next processActivity marks its event as tilt-triggered; it
        // stays set until that happens.
        sessionState.setTriggeredByTilt(true);
        sendEventChecked(EventTypes.EventType.Tilt, event);
    }

    @Override
    public void onFragmentAttached(String screenName) {
    }

    @Override
    public void onDetectorConnected(Object detector) {
        log.log('d', "connected to detector %s", detector);
    }

    @Override
    public void onBackKeyClicked(Object detector) {
        log.log('d', "On Back Key clicked");
        // The back key event carries the session's last touch point and runs inline on the primary
        // chain.
        EventInfo event = new EventInfo(appInfo.getSessionId(), app.event.EventType.Back, sessionState.getLastTouchPoint());
        sendEvent(EventTypes.EventType.Key, event, false);
    }

    @Override
    public void onActivityStarted(Object detector, Activity activity, String fallback) {
    }

    @Override
    public void onTouch(Object detector, TouchTarget impactedElement, app.event.EventType eventType, View decorRootView) {
        // Null targets and repeats of the previous target are dropped; repetition is judged by
        // TouchTarget.equals.
        if (impactedElement == null || impactedElement.equals(lastTouchedElement)) {
            log.log('w', "drop event after repeat it %s", lastTouchedElement);
            return;
        }
        EventInfo event = new EventInfo(appInfo.getSessionId(), impactedElement, eventType, decorRootView);
        sendEventChecked(EventTypes.EventType.Touch, event);
        // Updated only after an accepted event has been dispatched; dropped touches leave it
        // unchanged.
        lastTouchedElement = impactedElement;
    }

    @Override
    public void onTouchTransition(Object detector, TouchTarget fromTarget, TouchTarget toTarget, app.event.EventType eventType, View decorRootView) {
        // Repeats are judged on the source target only, and it is the source, not the destination,
        // that is remembered.
        if (fromTarget == null || fromTarget.equals(lastTouchedElement)) {
            log.log('w', "drop event after repeat it %s", lastTouchedElement);
            return;
        }
        EventInfo event = new EventInfo(appInfo.getSessionId(), fromTarget, toTarget, eventType, decorRootView);
        sendEventChecked(EventTypes.EventType.Touch, event);
        lastTouchedElement = fromTarget;
    }

    @Override
    public void onActivityAppear(Object detector, Activity activity, String screenName) {
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void onFragmentCreated(String screenName) {
    }

    @Override
    public void onFragmentPaused(String screenName, EventData eventData) {
    }

    @Override
    public void onFragmentStopped(String screenName, EventData eventData) {
    }

    @Override
    public void configure(Config config) {
        // Only tasks scheduled after this call use the new delay; activity or fragment tasks
        // already scheduled keep the old one.
        screenRenderDelayMs = config.getLong("screenRenderTimeDelayMs", 700L).longValue();
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventData eventData) {
        try {
            // Only an explicit TRUE marks a system fragment; a missing property treats the
            // fragment as an app fragment.
            if (Boolean.TRUE.equals(eventData.getProperty("isSystemComponent"))) {
                log.log('w', "Ignoring fragment %s as it is a system fragment", fragmentName);
            } else {
                executor.scheduleDelayed(new Runnable() {
                    public void run() {
                        // Screen history is updated when the delayed task runs, not at resume
                        // time, unlike activities, which record it at once.
                        getScreenTracker(EventDispatcher.this).addScreenToHistory(fragmentName);
                        View content = eventData.getContentView();
                        Collection<ViewElement> viewElements = getSessionState(EventDispatcher.this).getViewElements();
                        // With more than one tracked view element, the content view of the element
                        // from lastElementOf replaces the fragment's own; with zero or one, the
                        // fragment's view is kept.
                        if (viewElements != null && viewElements.size() > 1) {
                            HookTarget lastHookTarget = CollectionUtils.lastElementOf(viewElements);
                            if (lastHookTarget != null) {
                                content = lastHookTarget.getContentView();
                            }
                        }
                        EventInfo event = new EventInfo(getAppInfo(EventDispatcher.this).getSessionId(), content, eventData.getView());
                        EventDispatcher.this.sendEvent(EventTypes.EventType.Fragment, event, false);
                    }
                }, TaskScheduler.TaskType.Fragment, true, screenRenderDelayMs);
            }
        } catch (Exception e) {
            log.logWithException('e', "Could not schedule task %s due to exception", e, TaskScheduler.TaskType.Fragment);
        }
    }

    /**
     * The event runs through the crash chain before this returns, so the returned EventInfo has
     * already been processed. Every property is cast without checks, so a value of the wrong type
     * throws ClassCastException.
     */
    public final EventInfo buildCrashEvent(EventData eventData, boolean isNonFatal) {
        EventInfo eventInfo = new EventInfo(appInfo.getSessionId(), app.event.EventType.UnHandledException);
        eventInfo.markCrash((Throwable) eventData.getProperty("exception"), (Thread) eventData.getProperty("currentThread"), (Map) eventData.getProperty("runningThreads"), (Long) eventData.getProperty("crashDuration"), (Boolean) eventData.getProperty("isFatalException"));
        Integer anrSequenceCount = (Integer) eventData.getProperty("anrSequenceCount");
        // The ANR count is optional and is applied only when present.
        if (anrSequenceCount != null) {
            eventInfo.setAnrSequenceCount(anrSequenceCount);
        }
        new EventTask(EventType.Crash, eventInfo).runSynchronously(isNonFatal);
        return eventInfo;
    }

    @Override
    public void onActivityCreated(Object detector, Activity activity, String fallbackName) {
        // The time is taken now, before the render delay, so the event carries the creation time
        // rather than the processing time.
        long activityActualCreationTime = System.currentTimeMillis();
        // The fallback name enters screen history immediately, ahead of the delayed activity
        // event.
        screenTracker.addScreenToHistory(fallbackName);
        scheduleTask(TaskScheduler.TaskType.Activity, new Runnable() {
            public void run() {
                processActivity(activity, activityActualCreationTime);
            }
        }, true, screenRenderDelayMs);
    }

    @Override
    public void onActivityResumed(Object detector, Activity activity, String fallbackName) {
        log.log('d', "onActivityResumed");
    }

    /**
     * Binds one event to its type, and each entry method runs one chain: run uses primary, runNow
     * custom, runSynchronously crash and runRecovery capture. Every entry runs inline on the
     * calling thread.
     */
    public class EventTask implements Runnable {
        public final EventType type;
        public final EventInfo event;

        public EventTask(EventType type, EventInfo eventInfo) {
            this.type = type;
            event = eventInfo;
            // Stamping here fixes the start time when the task is built, before any scheduling
            // delay.
            EventDispatcher.stampEvent(type, eventInfo);
        }

        public void runNow() {
            process(EventDispatcher.getProcessor(EventDispatcher.this).getCustomEventChain(), true);
        }

        /**
         * The steps run in this order: metrics onEvent, chain, source type, optional queue add,
         * then tick. A failure in the chain skips the later steps. Exceptions are logged, and
         * OutOfMemoryError goes to the error reporter, so only other Errors escape.
         */
        public final void process(ChainNode chain, boolean addEvent) {
            try {
                EventDispatcher.getLog().log('d', "Processing start for event %s", event.getActionType());
                EventDispatcher.getMetrics(EventDispatcher.this).onEvent(event);
                long processingStart = System.currentTimeMillis();
                chain.execute(type, event);
                // The source type is set after the chain, so it reads the parent view as the chain
                // left it.
                EventDispatcher.applySourceType(EventDispatcher.this, event, type);
                if (addEvent) {
                    EventDispatcher.getEventHub(EventDispatcher.this).addEvent(event);
                }
                // The duration covers the chain, the source type and the queue add; for example, a
                // start at 1000 and an end at 1012 report 12 ms.
                long duration = System.currentTimeMillis() - processingStart;
                EventDispatcher.getMetrics(EventDispatcher.this).onTick(event, duration);
            } catch (EventProcessingException exception) {
                EventDispatcher.getLog().log('e', exception.getMessage());
            } catch (AbortedEventException e) {
                EventDispatcher.getLog().log('e', "Aborted exception : %s", e.getMessage());
            } catch (Exception ex) {
                EventDispatcher.getLog().logWithException('e', "Failed processing event", ex);
            } catch (OutOfMemoryError err) {
                // OutOfMemoryError is caught after Exception and handed to the reporter instead of
                // propagating.
                EventDispatcher.getErrorReporter(EventDispatcher.this).onOutOfMemory(err);
            } finally {
                EventDispatcher.getLog().log('d', "Processing end for event %s", event.getActionType());
            }
        }

        public void runSynchronously(boolean addEvent) {
            // Differs from run only in using the crash chain and letting the caller decide whether
            // the event is queued.
            process(EventDispatcher.getProcessor(EventDispatcher.this).getCrashChain(), addEvent);
        }

        public void runRecovery() {
            process(EventDispatcher.getProcessor(EventDispatcher.this).getCaptureChain(), true);
        }

        public void run() {
            process(EventDispatcher.getProcessor(EventDispatcher.this).getPrimaryChain(), true);
        }

        public String toString() {
            return "User Event Processor Event Worker runnable";
        }
    }
}
