/*
 * Builds, wires and tears down the components of one monitored app session, and leaves to
 * subclasses the start configuration, event queue, chain provider and extra setup. initialize
 * applies the start config and app-info maps, resolves the Application and service config, then
 * calls startSession, which validates the session and builds the parts in dependency order. It
 * then registers them with the hook coordinator, the lifecycle dispatchers, the agent listener set
 * and the remote config. A start while already started restarts with a new session id instead.
 * stopSession reverses the wiring, drains pending events and clears references.
 * AgentServiceLocator hands the live parts out by numeric id, and TaskFactory builds config,
 * update and termination tasks from the current fields.
 */
package agent;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.capture.CaptureController;
import app.capture.CaptureFactory;
import app.capture.ViewTreeCapture;
import app.clock.TouchTargetHelperFactory;
import app.common.BatteryMonitor;
import app.common.ClassResolver;
import app.common.ConfigPreferences;
import app.common.NetworkUtils;
import app.common.ViewPixelCopier;
import app.config.ChallengeKeyGenerator;
import app.config.Config;
import app.config.ConfigListener;
import app.config.ConfigMap;
import app.config.EncryptedConfig;
import app.config.FeatureRegistry;
import app.config.RemoteConfig;
import app.config.SessionAnalyzer;
import app.event.EventBus;
import app.event.EventBusImpl;
import app.event.EventQueue;
import app.event.EventRepository;
import app.event.ExceptionInterceptor;
import app.events.EventStoreFactory;
import app.exceptions.AgentException;
import app.hook.HookCoordinator;
import app.hook.RootViewFinder;
import app.hook.WindowFilter;
import app.hook.WindowHooker;
import app.http.capture.UrlHookManager;
import app.lifecycle.HookFactory;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.maskconfig.MaskSettings;
import app.masking.ActivityLifecycleDispatcher;
import app.masking.ActivityListener;
import app.masking.FragmentListener;
import app.masking.WindowInputListener;
import app.masking.CallbackRegistry;
import app.masking.ConfigurationAgent;
import app.masking.CrashReporter;
import app.masking.CrashMonitor;
import app.masking.ConfigLoadListener;
import app.masking.AgentLifecycleListener;
import app.masking.FragmentCoordinator;
import app.masking.LifecycleListener;
import app.masking.OrientationListener;
import app.masking.SessionInactivityHandler;
import app.masking.AgentTaskFactory;
import app.masking.MaskingManager;
import app.masking.AgentTask;
import app.masking.OrientationDispatcher;
import app.masking.ScreenMonitor;
import app.masking.TickListener;
import app.masking.TerminationEventSender;
import app.masking.UpdateConfigAgent;
import app.masking.ViewMasker;
import app.masking.ViewValidator;
import app.masking.WindowMonitor;
import app.network.CookieStore;
import app.payload.DeviceInfo;
import app.event2.BatchSizePolicy;
import app.processing.EventCollector;
import app.event2.EventDispatcher;
import app.event2.EventProcessor;
import app.event2.EventSynchronizer;
import app.event2.RecentEventBuffer;
import app.event2.SessionEvent;
import app.reflect.ReflectionHelper;
import app.reporting.BreachListener;
import app.reporting.ClientSupport;
import app.reporting.ConfigFetcher;
import app.reporting.DefaultHandlerRegistry;
import app.reporting.EventBatcher;
import app.reporting.EventDispatchTask;
import app.reporting.ManifestServiceConfig;
import app.reporting.ReportService;
import app.reporting.ServiceConfig;
import app.reporting.ServiceContract;
import app.reporting.SessionConfig;
import app.selector.ChainProvider;
import app.selector.PropagatingChainProvider;
import app.service.ScheduledTaskExecutor;
import app.service.TaskScheduler;
import app.service.UiExecutor;
import app.service.UiThreadExecutor;
import app.session.SessionStartException;
import app.settings.AppConfig;
import app.settings.ExperimentSettings;
import app.time.TouchTargetHelper;
import app.tracking.BackgroundTracker;
import app.tracking.DevicePerformanceMonitor;
import app.tracking.PageTimingTracker;
import app.tracking.ReferrerTracker;
import app.tracking.ScreenNameTracker;
import app.viewtracking.ViewTracker;
import app.viewtracking.ViewTrackingService;

import agent2.AppContextHolder;
import agent2.CallbackDelegate;
import agent2.IntegrationConfig;
import agent2.OutOfMemoryHandler;
import agent2.SessionHolder;
import agent2.SessionStateListener;
import agent2.SessionValidator;

import device.DeviceIdentity;

import flutter.elements.ElementResolver;
import flutter.elements.PermissionChecker;
import flutter.elements.PermissionSupport;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each listener role can end the session: onSecurityBreach, onError and configure all call
 * stopSession. Most fields below stay null until startSession assigns them, so the getters and
 * delegating methods need a started session.
 */
public abstract class BaseAgent implements ConfigLoadListener, BreachListener, TickListener {

    /**
     * One static logger shared by every agent instance; debugLogger below is a separate per-agent
     * logger that also joins the lifecycle and config listener lists.
     */
    public static final Logger LOG = LoggerFactory.getLogger(BaseAgent.class);
    /**
     * Holds the EventDispatcher built in startSession, which is cast to window input, activity,
     * fragment, orientation and config listener roles.
     */
    public EventCollector collector;
    /**
     * Registered with the Application at the end of startSession and removed only by
     * unregisterLifecycleCallbacks.
     */
    public ActivityLifecycleDispatcher activityCallbacks;
    public EventBus eventBus;
    /**
     * Unregistered from the Application in stopSession and again in unregisterLifecycleCallbacks;
     * releaseReferences then sets it to null.
     */
    public OrientationDispatcher componentCallbacks;
    /**
     * Always a ReportService after startSession; registerListeners casts it to ReportService
     * without a check.
     */
    public ServiceContract transport;
    public ViewMasker viewMasker;
    public ViewTracker viewTracker;
    public EventQueue eventQueue;
    public PageTimingTracker pageTimingTracker;
    public ReferrerTracker referrerTracker;
    public TouchTargetHelper touchTargetHelper;
    /**
     * Built by SessionConfig.fromConfig, so the casts to SessionConfig elsewhere in this class
     * rely on that factory's result type.
     */
    public ServiceContract.ReportPayload reportPayload;
    public BackgroundTracker backgroundTracker;
    public TaskScheduler taskScheduler;
    public UiExecutor uiExecutor;
    public CaptureController capture;
    public ServiceLocator serviceLocator;
    public EventDispatchTask dispatchTask;
    public ConfigFetcher configFetcher;
    public ChainProvider chainProvider;
    public AgentTaskFactory taskFactory;
    public ScreenMonitor windowMonitor;
    public SessionAnalyzer sessionAnalyzer;
    public CrashMonitor eventMonitor;
    public RecentEventBuffer recentEvents;
    public CrashReporter crashReporter;
    public ScreenNameTracker screenNameTracker;
    public ServiceConfig serviceConfig;
    public BatteryMonitor batteryMonitor;
    public DevicePerformanceMonitor performanceMonitor;
    public IntegrationConfig integrationConfig;
    public EventRepository eventRepository;
    /**
     * Derived from the service config key sdkType equal to "ReactNative"; it switches native view
     * filtering off and is passed to the screen tracker and session state.
     */
    public boolean isReactNative;
    /**
     * Set only when the start config carries an AppConfig; nothing in this class sets it back to
     * false.
     */
    public boolean hasCustomConfig;
    /**
     * True only after startSession finishes its last step, and false again at the end of
     * stopSession; an excluded start leaves it false.
     */
    public boolean started;
    /**
     * Unlike started, also set on an excluded session, and stopSession leaves it as it is.
     */
    public boolean active;
    public SessionHolder sessionHolder;
    public ExperimentSettings experimentSettings;
    public Application application;
    public AppConfig appConfig;
    public RootViewFinder rootViewFinder;
    public ViewTreeCapture viewTreeCapture;
    public SessionState sessionState;
    public EventBatcher eventBatcher;
    public PermissionChecker permissionChecker;
    /**
     * Fixed by the subclass constructor; DefaultAgent passes 2.
     */
    public final int sdkVersion;
    public final Logger debugLogger;
    /**
     * A set, so adding the same listener twice keeps one entry, and a removal drops it whatever
     * the count of adds.
     */
    public final Set<AgentLifecycleListener> agentListeners;
    /**
     * Created once per agent and kept across sessions; only its listener list changes between
     * registerObservers and unregisterObservers.
     */
    public final RemoteConfig remoteConfig;
    public final FeatureRegistry featureRegistry;
    public final CallbackDelegate sessionCallbacks;
    public final DeviceIdentity deviceIdentity;
    public final UrlHookManager urlHookManager;
    public final WebViewManager webViewManager;
    public final FragmentCoordinator fragmentCoordinator;
    /**
     * Taken from the EncryptedConfig singleton, so every agent shares the same instance.
     */
    public EncryptedConfig encryptedConfig;
    public final EventProcessor eventSynchronizer;
    public final SessionInactivityHandler listenerBridge;
    public final CallbackRegistry callbackRegistry;
    /**
     * Checked by validateView in the set's iteration order, which a HashSet does not fix.
     */
    public final Set<ViewValidator> viewValidators;

    /**
     * Builds only the parts that outlive a session; every session-bound part is created in
     * startSession and cleared in releaseReferences.
     */
    public BaseAgent(int sdkVersion) {
        this.sdkVersion = sdkVersion;
        debugLogger = LoggerFactory.createDefault();
        // Wrapped as synchronized because listeners can be added and removed from callers on other
        // threads while the agent also changes the set.
        agentListeners = Collections.synchronizedSet(new HashSet<>());
        remoteConfig = new RemoteConfig();
        featureRegistry = new FeatureRegistry();
        sessionCallbacks = new CallbackDelegate();
        deviceIdentity = new DeviceIdentity();
        urlHookManager = new UrlHookManager(ReflectionHelper.getInstance());
        webViewManager = new WebViewManager();
        fragmentCoordinator = new FragmentCoordinator();
        encryptedConfig = EncryptedConfig.getInstance();
        eventSynchronizer = new EventSynchronizer();
        // The same object serves as both the event registry and the listener bridge. The cast
        // holds only while EventSynchronizer implements SessionInactivityHandler.
        listenerBridge = (SessionInactivityHandler) eventSynchronizer;
        callbackRegistry = new CallbackRegistry();
        viewValidators = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Runs in unregisterCallbacks, before releaseReferences clears the parts. It must mirror
     * registerListeners so that no stale listener outlives the session.
     */
    public void unregisterComponents() {
        removeListener(sessionState);
        removeListener(urlHookManager);
        removeListener(windowMonitor);
        removeListener((AgentLifecycleListener) debugLogger);
        removeListener(webViewManager);
        removeListener((EventBusImpl) eventBus);
        removeListener((ScheduledTaskExecutor) taskScheduler);
        // The instanceof test also skips the removal when transport is null, since instanceof is
        // false for null.
        if (transport instanceof ReportService) {
            removeListener((ReportService) transport);
        }
        removeListener(pageTimingTracker);
        removeListener(backgroundTracker);
        removeListener(eventRepository);
        if (eventQueue instanceof AgentLifecycleListener) {
            removeListener((AgentLifecycleListener) eventQueue);
        }
        // Reverses the four fragmentCoordinator.register calls in registerListeners, with the same
        // objects in the same order.
        fragmentCoordinator.unregister(windowMonitor);
        fragmentCoordinator.unregister(sessionState);
        fragmentCoordinator.unregister(pageTimingTracker);
        fragmentCoordinator.unregister((FragmentListener) collector);
    }

    /**
     * Returns null both when the agent is not started and when the integration cannot report, so
     * callers cannot tell the two cases apart.
     */
    public Map<String, String> getIntegrationTokens(int integration) {
        if (!isIntegrationReady(integration)) {
            return null;
        }
        return integrationConfig.getParams(integration);
    }

    public void optIn(Context context) {
        // Only the stored flag changes here; nothing starts a session.
        new ConfigPreferences(context).putBoolean("optOut", false);
        LOG.log('d', "The user has opted in for session monitoring");
    }

    /**
     * Stops at the first validator that returns true. With an empty set, or when every validator
     * returns false, an AgentException names the view's class; for a plain View nobody claims, the
     * message reads "Unexpected view type class android.view.View".
     */
    public void validateView(View view) throws AgentException {
        boolean handled = false;
        for (ViewValidator viewValidator : viewValidators) {
            handled = viewValidator.validate(view);
            if (handled) {
                break;
            }
        }
        if (!handled) {
            throw new AgentException("Unexpected view type %s", view.getClass());
        }
    }

    public void setExperimentSettings(ExperimentSettings experimentSettings) {
        this.experimentSettings = experimentSettings;
    }

    /**
     * Needs a started session, because screenNameTracker is assigned only in startSession.
     */
    public void startScreen(String screenName, int delayMs) {
        screenNameTracker.scheduleStartScreen(screenName, delayMs);
    }

    /**
     * Writes static fields, so the values apply process-wide and not per agent. Key 7 is read
     * without a presence check, so a missing key, or a missing map, stores null.
     */
    public final void applyStaticConfig(Map<Integer, String> map) {
        ElementResolver.composeViewClass = map != null ? map.get(7) : null;
        // When ClassResolver finds no AppCompatActivity class, the field keeps the value it had
        // before.
        ElementResolver.appCompatActivityClass = ClassResolver.getAppCompatActivityClass() != null ? ClassResolver.getAppCompatActivityClass().getName() : ElementResolver.appCompatActivityClass;
        // Unlike key 7, key 6 overwrites the field only when present; otherwise the earlier value
        // stays and only an error is logged.
        if (map != null && map.containsKey(6)) {
            ElementResolver.componentActivityClass = map.get(6);
        } else {
            LOG.log('e', "ComponentActivity was not Implmeneted in project, please make sure all the Activities or Fragments working with ComposeView Implement GlassboxFullscreenCompose");
        }
    }

    public void addListener(AgentLifecycleListener foregroundListener) {
        agentListeners.add(foregroundListener);
    }

    public void addViewValidator(ViewValidator viewValidator) {
        viewValidators.add(viewValidator);
    }

    public void addSessionCallback(SessionCallback sessionCallback) {
        // Passes the callback to the shared CallbackDelegate, which the integration config, the
        // config tasks and the session start and stop paths all report through.
        sessionCallbacks.setCallback(sessionCallback);
    }

    /**
     * Order matters: applyConfiguration runs before application is assigned, then app info fills
     * the static resolver fields, then the Application, session holder and service config are
     * resolved, and only then does startSession use them. A SessionStartException from
     * startSession reaches the caller.
     */
    public void initialize(StartConfig startConfig) throws AgentException {
        applyConfiguration(startConfig);
        if (startConfig.getAppInfo() != null) {
            applyAppInfo(startConfig.getAppInfo());
        }
        // The Application comes from the context in the start config, so getApplication returns
        // null until this line runs.
        application = SessionValidator.getApplication(startConfig.getContext());
        // The holder is built on the first call only; later initialize calls reuse it even if they
        // pass different session info.
        if (sessionHolder == null) {
            sessionHolder = new SessionHolder(getApplication(), SessionHolder.resolveService(application, startConfig.getSessionInfo()));
        }
        if (startConfig.getAppConfig() != null) {
            hasCustomConfig = true;
            appConfig = startConfig.getAppConfig();
            // Reads the same app-info map as applyAppInfo; a custom app config may come with no
            // app info, which applyStaticConfig reads as empty.
            applyStaticConfig(startConfig.getAppInfo());
        }
        // Rebuilt on every initialize, so a second call picks up new service overrides before
        // startSession reads them.
        serviceConfig = new ManifestServiceConfig(getApplication(), sessionHolder.getServiceClass(), startConfig.getServiceOverrides(), featureRegistry);
        startSession();
    }

    /**
     * Reached from startSession when the agent is already started, since it uses taskFactory,
     * dispatchTask, eventRepository and eventMonitor, which exist only then. The new id goes into
     * the payload before the config task runs, so that task and later reports carry it, and stored
     * events are cleared and the crash monitor is stopped and started again for the new session.
     */
    public void restartSession(boolean fetchConfiguration) {
        deviceIdentity.resetSessionId();
        String newSessionId = deviceIdentity.getSessionId();
        ((SessionConfig) reportPayload).setInstanceId(newSessionId);
        dispatchTask.cancelTask();
        LOG.log('w', "glassbox is already initialized, resetting session after continues call to start api, new session %s", newSessionId);
        taskFactory.createConfigTask(fetchConfiguration).execute();
        LOG.log('d', "Restarted session with fetchConfiguration: %s", fetchConfiguration);
        eventRepository.clearEvents();
        device.DeviceInfo.update(getApplication());
        eventMonitor.stop();
        eventMonitor.start();
    }

    /**
     * The flag is written before anything else, so it is stored even if stopping fails. When no
     * session runs, only the flag changes.
     */
    public void optOut(Context context) {
        new ConfigPreferences(context).putBoolean("optOut", true);
        LOG.log('d', "The user has opted out from session monitoring");
        if (started) {
            try {
                stopSession();
                // Clears the persisted event store too, so events recorded before opting out are
                // not sent later.
                new EventStoreFactory(context).createStore().clear();
                HashMap<String, Object> map = new HashMap<>();
                map.put("monitorSession", Boolean.FALSE);
                // Broadcasting monitorSession=false lets the WebView manager react the same way it
                // would to a remote config that disables monitoring.
                ConfigMap update = new ConfigMap(map, 2);
                // Both this call and stopSession run inside the try; a failure in either is logged
                // and not thrown.
                webViewManager.configure(update);
            } catch (Throwable th) {
                LOG.logError('e', "Failed stopping session for opt out user", th);
            }
        }
    }

    public void removeListener(AgentLifecycleListener foregroundListener) {
        agentListeners.remove(foregroundListener);
    }

    /**
     * Called first in initialize, before application is assigned, so on a first initialize
     * getApplication returns null inside it.
     */
    public abstract void applyConfiguration(StartConfig startConfig);

    public void setRecordingEnabled(boolean recordingEnabled) {
        // Needs a started session, because sessionState is assigned only in startSession.
        sessionState.setEnabled(recordingEnabled);
    }

    /**
     * Every integration is reported as not ready until startSession completes, which also keeps
     * integrationConfig from being touched while it is null.
     */
    public boolean isIntegrationReady(int integration) {
        return isStarted() && integrationConfig.canReport(integration);
    }

    public String getCurrentScreenName() {
        return screenNameTracker.getCurrentScreenName();
    }

    /**
     * Reads keys 0 to 5 with no null check on the map; initialize calls it only when the app info
     * is non-null. A missing key stores null in its field.
     */
    public final void applyAppInfo(Map<Integer, String> map) {
        ElementResolver.flutterActivityClass = map.get(0);
        ElementResolver.flutterFragmentActivityClass = map.get(1);
        ElementResolver.flutterFragmentClass = map.get(5);
        ElementResolver.delegateClass = map.get(2);
        ElementResolver.flutterViewClass = map.get(3);
        ElementResolver.flutterSurfaceViewClass = map.get(4);
    }

    public void endScreen() {
        screenNameTracker.endScreen();
    }

    @Override
    public void onSecurityBreach() {
        // stopSession only warns when not started, yet the failure callback runs in both cases.
        LOG.log('e', "Security violation encountered, shutting down.");
        stopSession();
        sessionCallbacks.onSessionFailed(new AgentException("Security violation encountered, shutting down."));
    }

    /**
     * Also creates a transient id if none exists. For a domain "d" and transient id "t" the result
     * is "d/integration_id:t/replay?timeframe=month_1"; with no domain it returns null.
     */
    public String buildReplayUrl() {
        if (!isStarted()) {
            return null;
        }
        String transientId = getOrCreateTransientId();
        String integrationDomain = integrationConfig.getIntegrationDomain("crashlytics");
        return integrationDomain != null ? String.format("%s/integration_id:%s/replay?timeframe=month_1", integrationDomain, transientId) : null;
    }

    /**
     * Called once per successful startSession, and the result is wrapped in a
     * PropagatingChainProvider before use.
     */
    public abstract ChainProvider createChainProvider();

    /**
     * A second call while started becomes restartSession(true), whose failures are logged, not
     * thrown. Otherwise a validation failure other than an excluded session propagates, and any
     * exception later in the build leaves started false.
     */
    public final void startSession() throws SessionStartException {
        if (started) {
            try {
                restartSession(true);
            } catch (Exception e) {
                LOG.logError('e', "Exception when restarting session", e);
            }
            return;
        }
        // Read before validation because the excluded path also returns early and the rest of the
        // build depends on it.
        isReactNative = "ReactNative".equals(serviceConfig.get("sdkType"));
        batteryMonitor = new BatteryMonitor(getApplication());
        recentEvents = new RecentEventBuffer();
        AppContextHolder.setContext(getApplication());
        rootViewFinder = new RootViewFinder();
        try {
            new SessionValidator(getApplication(), sessionHolder, serviceConfig).validate();
        } catch (SessionStartException e) {
            // Error code 8 marks an excluded session; any other failure propagates.
            if (e.getErrorCode() != 8) {
                throw e;
            }
            // An excluded session gets only a new id, a service locator and the WebView manager as
            // view validator; started stays false, so isStarted and every getter that checks it
            // report no session.
            deviceIdentity.resetSessionId();
            AgentServiceLocator locator = new AgentServiceLocator();
            serviceLocator = locator;
            webViewManager.attach(locator);
            addViewValidator(webViewManager);
            active = true;
            HashMap<String, Object> map = new HashMap<>();
            map.put("monitorSession", Boolean.FALSE);
            sessionCallbacks.onSessionExcluded(e.getMessage(), map);
            return;
        }
        // Removes the Android callbacks of any earlier session before new dispatchers replace the
        // fields.
        unregisterLifecycleCallbacks();
        deviceIdentity.resetSessionId();
        // Built before the components that take serviceLocator in their constructors, such as
        // ViewTreeCapture, EventDispatcher and ElementResolver.
        serviceLocator = new AgentServiceLocator();
        (sessionState = SessionState.getInstance()).setReactNative(isReactNative);
        taskScheduler = new ScheduledTaskExecutor();
        taskFactory = new TaskFactory();
        eventBus = new EventBusImpl();
        pageTimingTracker = new PageTimingTracker(eventBus);
        screenNameTracker = new ScreenNameTracker(eventBus, sessionState, taskScheduler, isReactNative, serviceConfig);
        // One handler instance is shared by the UI executor and the event dispatcher.
        OutOfMemoryHandler outOfMemoryHandler = new OutOfMemoryHandler(eventBus);
        uiExecutor = new UiThreadExecutor(outOfMemoryHandler);
        DeviceInfo info = device.DeviceInfo.getInfo(getApplication());
        performanceMonitor = new DevicePerformanceMonitor(batteryMonitor, info, featureRegistry);
        viewMasker = new MaskingManager(getApplication(), MaskSettings.getInstance().getTraverser());
        // Built after resetSessionId above, so the payload starts with the new session id.
        reportPayload = SessionConfig.fromConfig(serviceConfig, deviceIdentity.getSessionId());
        integrationConfig = new IntegrationConfig(sessionCallbacks, reportPayload, deviceIdentity);
        touchTargetHelper = TouchTargetHelperFactory.create();
        transport = new ReportService(getApplication(), reportPayload, serviceConfig, taskFactory, sessionState, this);
        backgroundTracker = new BackgroundTracker(eventBus);
        capture = new CaptureController(CaptureFactory.create(), eventBus, deviceIdentity);
        viewTracker = new ViewTracker(eventBus, uiExecutor, capture, sessionState);
        crashReporter = new CrashReporter(eventBus);
        eventMonitor = new CrashMonitor(crashReporter);
        sessionAnalyzer = new SessionAnalyzer(info);
        referrerTracker = new ReferrerTracker(info);
        // The batch size policy is taken from whatever config remoteConfig holds now, which can be
        // a previous session's until the config task updates it.
        eventBatcher = new EventBatcher(encryptedConfig, BatchSizePolicy.createFromConfig(remoteConfig.getConfig()));
        // The subclass queue is created here because it reads sessionState, sessionAnalyzer,
        // taskScheduler, reportPayload, taskFactory and performanceMonitor, all of which must
        // already be assigned.
        eventQueue = createEventQueue();
        NetworkUtils.readPermissions(permissionChecker = PermissionSupport.createChecker(application));
        eventRepository = new EventRepository(eventBus);
        viewTreeCapture = new ViewTreeCapture(serviceLocator);
        // Called after serviceLocator, sessionState and the other services exist, since the
        // subclass may look them up through the locator.
        chainProvider = new PropagatingChainProvider(createChainProvider());
        // The dispatcher gets the agent itself as its last argument, after the queue, chain
        // provider and scheduler are all ready.
        EventDispatcher eventDispatcher = new EventDispatcher(eventQueue, chainProvider, taskScheduler, deviceIdentity, eventBus, sessionState, outOfMemoryHandler, new ExceptionInterceptor(uiExecutor, taskScheduler), screenNameTracker, serviceLocator, this);
        collector = eventDispatcher;
        HookFactory hookFactory = new HookFactory(eventDispatcher);
        boolean nativeViewsSupported = !isReactNative;
        Boolean supportedByDefault = Boolean.TRUE;
        // Native views are filtered out for React Native; fragment and AndroidX support default to
        // true when the service config has no entry.
        WindowHooker windowHooker = new WindowHooker(hookFactory, ReflectionHelper.getInstance(), new WindowFilter(viewTracker, nativeViewsSupported),
                serviceConfig.getOrDefault("isFragmentsSupported", supportedByDefault),
                serviceConfig.getOrDefault("isAndroidXSupported", supportedByDefault).booleanValue());
        // Fans activity, fragment and window events out to the listeners added below; it receives
        // activity events once activityCallbacks registers it.
        HookCoordinator hookCoordinator = new HookCoordinator();
        windowMonitor = new WindowMonitor(sessionState, windowHooker, rootViewFinder, (WindowInputListener) collector, hookCoordinator, viewMasker, eventBus, taskScheduler, new ElementResolver(ReflectionHelper.getInstance(), serviceLocator), fragmentCoordinator);
        hookCoordinator.addActivityListener(screenNameTracker);
        hookCoordinator.addActivityListener(windowMonitor);
        hookCoordinator.addActivityListener((ActivityListener) collector);
        hookCoordinator.addActivityListener(pageTimingTracker);
        hookCoordinator.addActivityListener(referrerTracker);
        hookCoordinator.addFragmentListener(windowMonitor);
        hookCoordinator.addFragmentListener((FragmentListener) collector);
        hookCoordinator.addFragmentListener(pageTimingTracker);
        hookCoordinator.addWindowListener(windowMonitor);
        sessionState.addLifecycleListener((LifecycleListener) taskScheduler);
        sessionState.addLifecycleListener(backgroundTracker);
        // Seeded with the current orientation because it is registered with the Application only
        // later and would otherwise know none until the first change.
        componentCallbacks = new OrientationDispatcher(sessionState);
        componentCallbacks.updateOrientation(getApplication().getResources().getConfiguration().orientation);
        activityCallbacks = new ActivityLifecycleDispatcher(sessionState);
        activityCallbacks.addActivityListener(hookCoordinator);
        activityCallbacks.addInactiveListener(pageTimingTracker);
        activityCallbacks.addInactiveListener(windowMonitor);
        componentCallbacks.addListener((OrientationListener) collector);
        registerListeners();
        registerViewValidators();
        callbackRegistry.register(pageTimingTracker);
        // configFetcher is created before dispatchTask, which takes it, and dispatchTask before
        // registerObservers, which adds it as a config listener.
        configFetcher = new ConfigFetcher(taskScheduler, this, reportPayload);
        dispatchTask = new EventDispatchTask(taskScheduler, eventQueue, transport, configFetcher, featureRegistry);
        // Subclass setup runs after every core part exists and before the config listeners are
        // added.
        setupComponents();
        registerObservers();
        // Starts the first config load before the Android callbacks are registered; its results
        // reach the observers added just above.
        taskFactory.createConfigTask(true).execute();
        getApplication().registerComponentCallbacks(componentCallbacks);
        getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
        LOG.log('i', "Clarisite agent initialized [Package : %s; Version : %s; BuildType : %s; device : %s]",
                "com.clarisite.mobile", "6.694.2", "release", info);
        // Every listener registered so far, including ones added by callers before start, is
        // attached to this session's locator.
        for (AgentLifecycleListener foregroundListener : agentListeners) {
            foregroundListener.attach(serviceLocator);
        }
        // Windows already on screen, such as the activity a React Native app starts from, are
        // hooked too; the window monitor otherwise only sees activities resumed from now on.
        final WindowMonitor monitor = (WindowMonitor) windowMonitor;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                monitor.scanWindows();
            }
        });
        // The flags are set last, so an exception in any step above leaves the agent not started.
        active = true;
        started = true;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStarted() {
        return started;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public void onError(Throwable exception) {
        // Stops the whole session when startup through a config task fails.
        LOG.logError('e', "Startup process for session %s failed, shutting down...", exception, deviceIdentity.getSessionId());
        stopSession();
    }

    /**
     * Listener failures are logged and skipped so the others still run. Components are
     * unregistered at once, while their references are still set; the listeners of this session
     * hear of the drained queue later, inside the callback.
     */
    public final void unregisterCallbacks() {
        for (AgentLifecycleListener foregroundListener : agentListeners) {
            try {
                foregroundListener.onAgentStop();
            } catch (Exception e) {
                LOG.logError('e', "failed notifying agent stop for listener %s", e, foregroundListener);
            }
        }
        // Config listeners are removed first so no config update reaches parts that are being torn
        // down.
        unregisterObservers();
        // The copy is taken before unregisterComponents removes entries, so the drain callback
        // still reaches this session's component listeners.
        final Set<AgentLifecycleListener> stoppedListeners = new HashSet<>(agentListeners);
        unregisterComponents();
        dispatchTask.drain(new EventDispatchTask.DispatchListener() {
            @Override
            public void onDispatched() {
                for (AgentLifecycleListener foregroundListener : stoppedListeners) {
                    try {
                        foregroundListener.onQueueDepleted();
                    } catch (Exception e) {
                        LOG.logError('e', "failed notifying queue depleted for listener %s", e, foregroundListener);
                    }
                }
            }
        });
    }

    /**
     * Called in stopSession after callbacks are removed and before releaseReferences, so the
     * fields it may use are still set.
     */
    public abstract void releaseResources();

    @Override
    public Collection<Integer> getRequiredIds() {
        // Asks for every source id listed in Config.ALL_SOURCE_IDS.
        return Config.ALL_SOURCE_IDS;
    }

    public FeatureRegistry getFeatureRegistry() {
        return featureRegistry;
    }

    /**
     * Runs once per successful startSession, after dispatchTask exists and before
     * registerObservers.
     */
    public abstract void setupComponents();

    /**
     * Returns null when not started. The first call after a start creates an id and stores it as
     * the payload's token key; later calls return that same id until the identity drops it.
     */
    public String getOrCreateTransientId() {
        if (!isStarted()) {
            return null;
        }
        String transientId = deviceIdentity.getTransientId();
        if (transientId == null) {
            transientId = deviceIdentity.refreshTransientId();
            ((SessionConfig) reportPayload).setTokenKey(transientId);
        }
        return transientId;
    }

    /**
     * Needs every listed field assigned, which startSession guarantees by calling it after
     * setupComponents. unregisterObservers removes the same 23 listeners, so adding one here calls
     * for removing it there too.
     */
    public final void registerObservers() {
        remoteConfig.prependListener(featureRegistry);
        remoteConfig.addListener(this);
        remoteConfig.addListener(eventBatcher);
        remoteConfig.addListener(encryptedConfig);
        remoteConfig.addListener(urlHookManager);
        remoteConfig.addListener((ConfigListener) debugLogger);
        remoteConfig.addListener(webViewManager);
        remoteConfig.addListener(eventQueue);
        remoteConfig.addListener(sessionAnalyzer);
        remoteConfig.addListener((ConfigListener) chainProvider);
        remoteConfig.addListener(screenNameTracker);
        remoteConfig.addListener((ConfigListener) viewMasker);
        remoteConfig.addListener(eventMonitor);
        remoteConfig.addListener(performanceMonitor);
        remoteConfig.addListener(integrationConfig);
        remoteConfig.addListener(referrerTracker);
        remoteConfig.addListener(viewTracker);
        remoteConfig.addListener(eventRepository);
        remoteConfig.addListener((WindowMonitor) windowMonitor);
        remoteConfig.addListener(dispatchTask);
        remoteConfig.addListener((ConfigListener) collector);
        remoteConfig.addListener((ConfigListener) eventSynchronizer);
        remoteConfig.addListener((ConfigListener) transport);
    }

    public CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }

    /**
     * unregisterComponents removes these entries and the four fragment registrations; a new entry
     * here needs its removal there to avoid a stale listener.
     */
    public void registerListeners() {
        addListener(sessionState);
        addListener(urlHookManager);
        addListener(urlHookManager);
        addListener((AgentLifecycleListener) debugLogger);
        addListener(windowMonitor);
        addListener(webViewManager);
        addListener((EventBusImpl) eventBus);
        addListener((ScheduledTaskExecutor) taskScheduler);
        addListener((ReportService) transport);
        addListener(pageTimingTracker);
        addListener(backgroundTracker);
        addListener(eventRepository);
        if (eventQueue instanceof AgentLifecycleListener) {
            addListener((AgentLifecycleListener) eventQueue);
        }
        fragmentCoordinator.register(windowMonitor);
        fragmentCoordinator.register(sessionState);
        fragmentCoordinator.register(pageTimingTracker);
        fragmentCoordinator.register((FragmentListener) collector);
    }

    public ViewMasker getViewMasker() {
        return viewMasker;
    }

    public String getCurrentSessionId() {
        // Returns null when not started, including after an excluded start.
        return isStarted() ? deviceIdentity.getSessionId() : null;
    }

    public TouchTargetHelper getTouchTargetHelper() {
        return touchTargetHelper;
    }

    @Override
    public void configure(Config config) {
        // The default is FALSE, so a config with no monitorSession key stops the session just as
        // an explicit false does.
        if (!config.get("monitorSession", Boolean.FALSE).booleanValue()) {
            stopSession();
        }
    }

    public ViewTrackingService getViewTracker() {
        return viewTracker;
    }

    /**
     * Adding webViewManager a second time after an excluded start keeps one entry, since
     * viewValidators is a set.
     */
    public final void registerViewValidators() {
        addViewValidator(webViewManager);
        addViewValidator(windowMonitor);
    }

    public abstract EventQueue createEventQueue();

    /**
     * Clears only some fields; others stay set, so their getters keep returning the old objects.
     * With application null, later code that calls getApplication gets null until initialize runs
     * again.
     */
    public void releaseReferences() {
        if (rootViewFinder != null) {
            rootViewFinder.release();
        }
        AppContextHolder.clearContext();
        collector = null;
        componentCallbacks = null;
        eventQueue = null;
        dispatchTask = null;
        sessionAnalyzer = null;
        windowMonitor = null;
        chainProvider = null;
        viewMasker = null;
        application = null;
    }

    /**
     * Order matters: listeners and observers are removed while the fields are still set, subclass
     * resources go next, and references are cleared last. A call when not started only logs a
     * warning.
     */
    public void stopSession() {
        if (!started) {
            LOG.log('w', "Clarisite services weren't initialized yet.");
            return;
        }
        unregisterCallbacks();
        getApplication().unregisterComponentCallbacks(componentCallbacks);
        sessionCallbacks.onSessionStopped();
        eventMonitor.stop();
        // Must come before releaseReferences sets windowMonitor to null, or the validator could no
        // longer be removed.
        viewValidators.remove(windowMonitor);
        SessionState.reset();
        releaseResources();
        releaseReferences();
        LOG.log('i', "Clarisite agent released");
        LOG.log('d', "on shutdown - agentLifecycleListeners state %s", agentListeners);
        // Cleared last, so the warning branch above catches a second call only after a stop has
        // fully run.
        started = false;
    }

    /**
     * Removes both dispatchers from the Application; stopSession removes only the component
     * callbacks, and startSession calls this before building new ones.
     */
    public final void unregisterLifecycleCallbacks() {
        getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
        getApplication().unregisterComponentCallbacks(componentCallbacks);
    }

    public final void unregisterObservers() {
        remoteConfig.removeListener(featureRegistry);
        remoteConfig.removeListener(this);
        remoteConfig.removeListener(eventBatcher);
        remoteConfig.removeListener(encryptedConfig);
        remoteConfig.removeListener(eventQueue);
        remoteConfig.removeListener(webViewManager);
        remoteConfig.removeListener((ConfigListener) debugLogger);
        remoteConfig.removeListener(dispatchTask);
        remoteConfig.removeListener(sessionAnalyzer);
        remoteConfig.removeListener(eventMonitor);
        remoteConfig.removeListener(urlHookManager);
        remoteConfig.removeListener((ConfigListener) chainProvider);
        remoteConfig.removeListener(screenNameTracker);
        remoteConfig.removeListener((ConfigListener) viewMasker);
        remoteConfig.removeListener(viewTracker);
        remoteConfig.removeListener(integrationConfig);
        remoteConfig.removeListener(eventRepository);
        remoteConfig.removeListener(performanceMonitor);
        remoteConfig.removeListener(referrerTracker);
        remoteConfig.removeListener((WindowMonitor) windowMonitor);
        remoteConfig.removeListener((ConfigListener) collector);
        remoteConfig.removeListener((ConfigListener) eventSynchronizer);
        remoteConfig.removeListener((ConfigListener) transport);
    }

    // Turns off snapshot capture in the shared configuration.
    public static class SnapshotTask implements AgentTask {
        public RemoteConfig remoteConfig;
        public DeviceInfo deviceInfo;

        public SnapshotTask(DeviceInfo deviceInfo, RemoteConfig remoteConfig) {
            this.remoteConfig = remoteConfig;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public boolean execute() {
            // Marks the device info as lite and edits the current config in place before
            // broadcasting it.
            deviceInfo.setLiteMode(true);
            Config config = remoteConfig.getConfig();
            config.put("takeSnapshot", Boolean.FALSE);
            // Every registered config listener sees the changed config. The agent is one of them,
            // so configure runs again and stops the session unless the config holds monitorSession
            // true.
            remoteConfig.notifyListeners(config);
            return true;
        }
    }

    // Resolves the agent's services by numeric id.
    public class AgentServiceLocator implements ServiceLocator {
        public AgentServiceLocator() {}

        @Override
        public <T> T getService(int id) {
            // Unchecked cast; a caller asking for the wrong type gets a ClassCastException where
            // it assigns the result.
            return (T) lookup(id);
        }

        public final Object lookup(int id) {
            // Fields are read at lookup time, so results follow the current session and come back
            // null after releaseReferences. Ids 1 and 2 both give sessionState; 5, 17 and unknown
            // ids give null.
            switch (id) {
                case 1:
                case 2:
                    return BaseAgent.this.sessionState;
                case 3:
                    return BaseAgent.this.serviceConfig;
                case 4:
                    return BaseAgent.this.eventBus;
                case 6:
                    return BaseAgent.this.getApplication();
                case 7:
                    return BaseAgent.this.viewMasker;
                case 8:
                    return BaseAgent.this.viewTracker;
                case 9:
                    return BaseAgent.this.uiExecutor;
                case 10:
                    return BaseAgent.this.taskScheduler;
                case 11:
                    return BaseAgent.this.remoteConfig.getConfig();
                case 12:
                    return BaseAgent.this.featureRegistry;
                case 13:
                    return device.DeviceInfo.getInfo(BaseAgent.this.getApplication());
                case 14:
                    return BaseAgent.this.pageTimingTracker;
                case 15:
                    // A new store is made on each lookup; it writes through to the shared
                    // sessionState and report payload.
                    return new CookieStore() {
                        @Override
                        public void saveCookies(Map<String, String> map, boolean z) {
                            String configVersion = map.get("_cls_cfgver");
                            // An empty or missing config version cookie leaves the stored version
                            // unchanged, while all cookies still go to the payload tokens.
                            if (!TextUtils.isEmpty(configVersion)) {
                                BaseAgent.this.sessionState.setConfigVersion(configVersion);
                            }
                            ((SessionConfig) BaseAgent.this.reportPayload).addTokens(map, z);
                        }
                    };
                case 16:
                    return BaseAgent.this.touchTargetHelper;
                case 18:
                    // Built fresh on each lookup from the config current at that moment.
                    return new ChallengeKeyGenerator(BaseAgent.this.remoteConfig.getConfig(), BaseAgent.this.getApplication(), BaseAgent.this.reportPayload);
                case 19:
                    return BaseAgent.this.recentEvents;
                case 20:
                    return BaseAgent.this.encryptedConfig;
                case 21:
                    return BaseAgent.this.webViewManager;
                case 22:
                    return BaseAgent.this.deviceIdentity;
                case 23:
                    return BaseAgent.this.batteryMonitor;
                case 24:
                    return BaseAgent.this.eventRepository;
                case 25:
                    return BaseAgent.this.performanceMonitor;
                case 26:
                    return BaseAgent.this.reportPayload;
                case 27:
                    return BaseAgent.this.eventMonitor;
                case 28:
                    return BaseAgent.this.screenNameTracker;
                case 29:
                    return BaseAgent.this.experimentSettings;
                case 30:
                    return BaseAgent.this.appConfig;
                case 31:
                    return new ViewPixelCopier();
                case 32:
                    return BaseAgent.this.eventQueue;
                case 33:
                    return BaseAgent.this.viewTreeCapture;
                default:
                    return null;
            }
        }
    }

    /**
     * Builds each task from the agent's fields at creation time, so tasks created after
     * releaseReferences see the cleared values.
     */
    public class TaskFactory implements AgentTaskFactory {
        public TaskFactory() {}

        @Override
        public AgentTask createTerminationTask(List<SessionEvent> list, boolean z) {
            Application application = BaseAgent.this.getApplication();
            return new TerminationEventSender(BaseAgent.this.taskScheduler, BaseAgent.this.remoteConfig.getConfig(),
                    DefaultHandlerRegistry.create(application, ClientSupport.createSender(BaseAgent.this.reportPayload, BaseAgent.this.serviceLocator)), list, z, application);
        }

        @Override
        public AgentTask createUpdateTask() {
            // Offline execution defaults to false when the service config has no entry.
            boolean permitOfflineExecution = BaseAgent.this.serviceConfig.getOrDefault("permitOfflineExecution", Boolean.FALSE).booleanValue();
            return new UpdateConfigAgent(BaseAgent.this.remoteConfig, BaseAgent.this.configFetcher, BaseAgent.this.getApplication(), BaseAgent.this.taskScheduler,
                    device.DeviceInfo.getInfo(BaseAgent.this.getApplication()), BaseAgent.this.serviceLocator, permitOfflineExecution, BaseAgent.this.sessionCallbacks);
        }

        @Override
        public AgentTask createConfigTask(boolean fetchConfiguration) {
            // A missing configPath entry passes null to the configuration agent.
            String configPath = BaseAgent.this.serviceConfig.getOrDefault("configPath", null);
            boolean permitOfflineExecution = BaseAgent.this.serviceConfig.getOrDefault("permitOfflineExecution", Boolean.FALSE).booleanValue();
            ConfigurationAgent configurationAgent = new ConfigurationAgent(BaseAgent.this.remoteConfig, BaseAgent.this.configFetcher, BaseAgent.this.taskScheduler,
                    BaseAgent.this.eventBus, BaseAgent.this.getApplication(), device.DeviceInfo.getInfo(BaseAgent.this.getApplication()),
                    BaseAgent.this.featureRegistry, BaseAgent.this.eventMonitor, BaseAgent.this.permissionChecker, BaseAgent.this.serviceLocator, configPath,
                    permitOfflineExecution, fetchConfiguration);
            // Session state is notified before the agent itself, whose onError stops the session
            // when startup fails.
            configurationAgent.addListener(new SessionStateListener(BaseAgent.this.remoteConfig, BaseAgent.this.sessionAnalyzer, BaseAgent.this.sessionCallbacks));
            configurationAgent.addListener(BaseAgent.this);
            return configurationAgent;
        }
    }
}
