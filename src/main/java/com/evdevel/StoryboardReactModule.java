/*
 * Exposes a native SDK to JavaScript as a React Native module, where each @ReactMethod forwards a
 * call to StoryboardSdk and converts bridge maps and arrays on the way. Methods that take a view
 * id do not act at once: they queue a UI block through resolveViewAndExecute, which finds the
 * native view and then calls the SDK with it. SDK events come back through the HookEventListener
 * methods, and this module only receives them after start has registered it as the listener. Each
 * event goes to a callback that JavaScript stored earlier through the matching handle method, and
 * that callback is cleared after one use.
 */
package com.evdevel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import agent.HookEventListener;
import agent.StoryboardSdk;
import agent.SessionConfiguration;
import agent.VisibilityFlags;
import agent2.AppContextHolder;

public class StoryboardReactModule extends ReactContextBaseJavaModule implements HookEventListener {
    /**
     * Passed to the session configuration as the SDK type in start.
     */
    private static final String SDK_TYPE_REACT = "ReactNative";

    /**
     * Kept so that optIn, optOut and start can ask it for the application context.
     */
    private final ReactApplicationContext reactContext;

    /**
     * Holds one pending callback per SDK event. A handle method sets it, the matching listener
     * method invokes it at most once, and then it is reset to null.
     */
    private Callback configurationUpdatedCallbackRef;
    private Callback sessionInitializedCallbackRef;
    private Callback sessionStartedCallbackRef;
    private Callback sessionFailedCallbackRef;
    private Callback sessionExcludedCallbackRef;
    private Callback sessionStoppedCallbackRef;
    private Callback sessionWarningCallbackRef;

    public StoryboardReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * The block is queued on the UI manager and runs later, when the UI manager executes its
     * queued blocks, so callers return before the view is looked up and cannot get a result back.
     * If no UIManagerModule is available, nothing is queued and the call is dropped without a log.
     */
    private void resolveViewAndExecute(int viewId, ViewCallback callback) {
        UIManagerModule uiManagerModule = getReactApplicationContext().getNativeModule(UIManagerModule.class);

        if (uiManagerModule == null) {
            return;
        }

        uiManagerModule.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                // A missing view and a lookup exception both end with only a debug log, so
                // JavaScript gets no sign that the action was skipped.
                try {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    if (view != null) {
                        callback.onViewReady(view);
                    } else {
                        Log.d("Storyboard","Could not find view with id " + viewId);
                    }
                } catch (Exception e) {
                    Log.d("Storyboard","Exception when trying to locate view " + viewId);
                }
            }
        });
    }

    /**
     * A null token map reaches JavaScript as null instead of being passed to the converter.
     */
    private ReadableMap toReadableMap(Map<String, String> map) {
        return map != null ? ReactMapConverter.toReadableMap(map) : null;
    }

    /**
     * Entries of any type other than string are skipped, so ["a", 1, null, "b"] gives ["a", "b"].
     */
    public List<String> convertArrayToStrList(ReadableArray array) {
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            if (array.getType(i) == ReadableType.String)
                list.add(array.getString(i));
        }
        return list;
    }

    @ReactMethod public void disableViewHiding(int viewId) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                StoryboardSdk.disableViewHiding(view);
            }
        });
    }

    @ReactMethod public void endScreen() {
        StoryboardSdk.endScreen();
    }

    /**
     * A null link from the SDK is the only failure case, and exactly one of the two callbacks is
     * invoked.
     */
    @ReactMethod public void generateSessionLink(Callback successCallback, Callback failureCallback) {
        String sessionLink = StoryboardSdk.generateSessionLink();
        if (sessionLink != null) {
            successCallback.invoke(sessionLink);
        } else {
            failureCallback.invoke("error creating session link");
        }
    }

    /**
     * JavaScript looks this module up by this name among the native modules.
     */
    @Override
    public String getName() { return "Storyboard"; }

    /**
     * Registering again before the event fires replaces the earlier callback. An event that fires
     * while no callback is stored is dropped, and a later registration does not receive it. The
     * same holds for every handle method below.
     */
    @ReactMethod public void handleConfigurationUpdated(Callback callback) {
        this.configurationUpdatedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionExcludedWithReasonAndConfiguration(Callback callback) {
        this.sessionExcludedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionFailedWithError(Callback callback) {
        this.sessionFailedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionInitialized(Callback callback) {
        this.sessionInitializedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionStartedWithConfiguration(Callback callback) {
        this.sessionStartedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionStopped(Callback callback) {
        this.sessionStoppedCallbackRef = callback;
    }

    @ReactMethod public void handleSessionWarningReceived(Callback callback) {
        this.sessionWarningCallbackRef = callback;
    }

    @ReactMethod public void integrationTokens(String sdkIntegrationType, Callback successCallback, Callback failureCallback) {
        if (sdkIntegrationType == null || sdkIntegrationType.isEmpty()) {
            failureCallback.invoke("integrationTokens must have a valid integration type parameter");
            return;
        }

        // Matching is case-insensitive, so any capitalization of the two accepted names works. The
        // first name passes 0 to the SDK and the second passes 1.
        switch (sdkIntegrationType.toLowerCase()) {
            case "appsflyer":
                // If the SDK returns no token map, JavaScript receives null through the success
                // callback rather than a failure.
                successCallback.invoke(toReadableMap(StoryboardSdk.getIntegrationTokens(0)));
                break;
            case "crashlytics":
                successCallback.invoke(toReadableMap(StoryboardSdk.getIntegrationTokens(1)));
                break;
            default:
                failureCallback.invoke("integrationTokens must have a valid integration type parameter");
                break;
        }
    }

    @ReactMethod public void isIntegrationTokensReady(String sdkIntegrationType, Callback successCallback, Callback failureCallback) {
        if (sdkIntegrationType == null || sdkIntegrationType.isEmpty()) {
            failureCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
            return;
        }

        switch (sdkIntegrationType.toLowerCase()) {
            case "appsflyer":
                // The SDK's readiness flag goes to the success callback as it is. The failure
                // callback is used only for a null, empty or unknown type name.
                successCallback.invoke(StoryboardSdk.isIntegrationTokensReady(0));
                break;
            case "crashlytics":
                successCallback.invoke(StoryboardSdk.isIntegrationTokensReady(1));
                break;
            default:
                failureCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
                break;
        }
    }

    @ReactMethod public void notifyScreenLoadBegin(String screenName) {
        StoryboardSdk.notifyScreenLoadBegin(screenName);
    }

    @ReactMethod public void notifyScreenLoaded(String screenName) {
        StoryboardSdk.notifyScreenLoaded(screenName);
    }

    @ReactMethod public void notifyScreenUnload(String screenName) {
        StoryboardSdk.notifyScreenUnload(screenName);
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> configurationMap) {
        if (configurationUpdatedCallbackRef == null) return;
        // Clearing after invoke matters because a React Native callback may be invoked only once.
        // A second event of the same kind is ignored until JavaScript registers a new callback.
        configurationUpdatedCallbackRef.invoke(ReactMapConverter.toReadableMap(configurationMap));
        configurationUpdatedCallbackRef = null;
    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> configurationMap) {
        if (sessionExcludedCallbackRef == null) return;
        // The reason and the converted configuration reach JavaScript as two separate callback
        // arguments.
        sessionExcludedCallbackRef.invoke(reason, ReactMapConverter.toReadableMap(configurationMap));
        sessionExcludedCallbackRef = null;
    }

    @Override
    public void onSessionFailed(Throwable error) {
        if (sessionFailedCallbackRef == null) return;
        // Only the Throwable's toString reaches JavaScript, which is its class name followed by ":
        // " and its message when it has one.
        sessionFailedCallbackRef.invoke(error.toString());
        sessionFailedCallbackRef = null;
    }

    @Override
    public void onSessionInitialized() {
        if (sessionInitializedCallbackRef == null) return;
        // Events that carry no data send a fixed marker string so the callback still receives an
        // argument.
        sessionInitializedCallbackRef.invoke("sessionInitialized");
        sessionInitializedCallbackRef = null;
    }

    @Override
    public void onSessionStarted(Map<String, Object> configurationMap) {
        if (sessionStartedCallbackRef == null) return;
        sessionStartedCallbackRef.invoke(ReactMapConverter.toReadableMap(configurationMap));
        sessionStartedCallbackRef = null;
    }

    @Override
    public void onSessionStopped() {
        if (sessionStoppedCallbackRef == null) return;
        sessionStoppedCallbackRef.invoke("sessionStopped");
        sessionStoppedCallbackRef = null;
    }

    @Override
    public void onSessionWarning(String warning) {
        if (sessionWarningCallbackRef == null) return;
        sessionWarningCallbackRef.invoke(warning);
        sessionWarningCallbackRef = null;
    }

    @ReactMethod public void optIn() {
        // Falls back to the context held by AppContextHolder when the React context gives no
        // application context. The same fallback appears in optOut and start.
        Context context = reactContext != null ? reactContext.getApplicationContext() : null;
        context = context != null ? context : AppContextHolder.getContext();
        StoryboardSdk.optIn(context);
    }

    @ReactMethod public void optOut() {
        Context context = reactContext != null ? reactContext.getApplicationContext() : null;
        context = context != null ? context : AppContextHolder.getContext();
        StoryboardSdk.optOut(context);
    }

    @ReactMethod public void pauseSession() {
        StoryboardSdk.pauseSession();
    }

    @ReactMethod public void reportEvent(String eventName, ReadableMap properties) {

        try {
            // The properties are converted to a plain map first, so numbers reach the SDK as
            // doubles. If any property has a type the converter rejects, the exception is caught
            // and the event is not reported at all.
            StoryboardSdk.reportEvent(eventName, properties != null ? ReactMapConverter.toMap(properties) : null);
        } catch (Exception e) {
            Log.d("Storyboard", "Exception when trying to report event");
        }
    }

    @ReactMethod public void resumeSession() {
        StoryboardSdk.resumeSession();
    }

    @ReactMethod public void sessionId(Callback successCallback, Callback failureCallback) {
        String sessionId = StoryboardSdk.getSessionId();
        // A null id from the SDK is the only failure case, for example when asked before a session
        // exists on the SDK side.
        if (sessionId != null) {
            successCallback.invoke(sessionId);
        } else {
            failureCallback.invoke("error retrieving session id");
        }
    }

    @ReactMethod public void setViewAsSensitive(final int viewId, final ReadableMap options) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                // The builder starts from its defaults, and only options that are present change
                // it.
                VisibilityFlags.Builder builder = VisibilityFlags.newBuilder();

                if (options != null) {
                    if (options.hasKey("touchMode")) {
                        try {
                            // valueOf needs the exact enum constant name, case included. An
                            // unmatched string is logged, and the builder keeps its default touch
                            // state.
                            VisibilityFlags.TouchState touchState = VisibilityFlags.TouchState.valueOf(options.getString("touchMode"));
                            builder.setTouchState(touchState);
                        } catch (IllegalArgumentException e) {
                            Log.e("Storyboard","Failed to parse VisibilityFlags.TouchMode", e);
                        }
                    }

                    // Analytics are omitted only when the key exists and is true; false or a
                    // missing key leaves the default.
                    if (options.hasKey("omitAnalytics") && options.getBoolean("omitAnalytics")) {
                        builder.omitAnalytics();
                    }
                }

                VisibilityFlags visibilityFlags = builder.build();
                Log.d("Storyboard", "visibilityFlags=" + visibilityFlags.getTouchState() + ", omitAnalytics=" + visibilityFlags.isOmitAnalytics());

                StoryboardSdk.setViewAsSensitive(view, visibilityFlags);
            }
        });
    }

    @ReactMethod public void setViewTag(int viewId, final String tag) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                // Unlike the other view calls, this one goes through the SDK instance rather than
                // a static method.
                StoryboardSdk.getInstance().setViewTag(view, tag);
            }
        });
    }

    @ReactMethod public void start(String appId,
                                   String brandId,
                                   boolean autoTrackWebview,
                                   boolean supportMultiDex,
                                   ReadableArray trackedSDKs,
                                   boolean enablePerformanceMonitoring,
                                   int maximumSessionTime,
                                   String baseURL) {
        try {
            SessionConfiguration.Builder config = SessionConfiguration.Builder.create()
                    .setAppId(appId)
                    .setBrandId(brandId)
                    .setSdkType(SDK_TYPE_REACT);

            Context context = reactContext != null ? reactContext.getApplicationContext() : null;
            context = context != null ? context : AppContextHolder.getContext();

            config.setActivity(getCurrentActivity());
            config.setContext(context);

            // Optional settings are applied only when given. A null base URL, false flags and an
            // empty tracked-SDK list leave the builder's defaults.
            if (baseURL != null) {
                config.setBaseUrl(baseURL);
            }

            if (autoTrackWebview) {
                config.autoTrackWebview();
            }

            if (supportMultiDex) {
                config.supportMultiDex();
            }

            // convertArrayToStrList drops non-string entries of trackedSDKs before the empty
            // check.
            List<String> trackedSdkNames = convertArrayToStrList(trackedSDKs);
            if (!trackedSdkNames.isEmpty()) {
                config.setTrackedSdks(trackedSdkNames);
            }

            if (enablePerformanceMonitoring) {
                config.enablePerformanceMonitoring();
            }

            // maximumSessionTime is always passed on unchanged, zero included.
            config.setMaximumSessionTime(maximumSessionTime);

            // This is the only place the module registers itself, so the listener methods and the
            // stored callbacks only come into play after start has been called.
            StoryboardSdk.setListener(this);

            StoryboardSdk.start(config.build());
        } catch (Exception e) {
            // Any exception while building or starting is only logged, and JavaScript is not told
            // that the session did not start.
            Log.e("Storyboard", "Exception starting Storyboard SDK session recording aborted", e);
        }
    }

    @ReactMethod public void startScreen(String screenName) {
        StoryboardSdk.startScreen(screenName);
    }

    @ReactMethod public void startScreenWithDelay(String screenName, int delayMS) {
        try {
            // Exceptions from the SDK are caught and logged, so a rejected delay never reaches
            // JavaScript.
            StoryboardSdk.startScreenWithDelay(screenName, delayMS);
        } catch (Exception e) {
            Log.d("Storyboard", "Exception when calling start screen with delay, delayMS must be >= 0");
        }
    }

    @ReactMethod public void stop() {
        try {
            // A failure while stopping is logged at debug level and not reported back to
            // JavaScript.
            StoryboardSdk.stop();
        } catch (Exception e) {
            Log.d("Storyboard", "Exception when stopping Storyboard SDK");
        }
    }

    @ReactMethod public void trackView(final int viewId) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                // If neither the view nor any direct child is a WebView, the cast below throws and
                // the catch logs it, so nothing is tracked. Otherwise JavaScript is enabled on the
                // WebView before it is handed to the SDK.
                try {
                    // A container view is replaced by its first WebView child
                    if (view instanceof ViewGroup && !(view instanceof WebView)) {
                        ViewGroup viewGroup = (ViewGroup)view;
                        // Only direct children are searched, and the first WebView found is used;
                        // deeper WebViews are not reached.
                        for (int i = 0; i < viewGroup.getChildCount(); i++) {
                            if (viewGroup.getChildAt(i) instanceof WebView) {
                                view = viewGroup.getChildAt(i);
                                break;
                            }
                        }
                    }

                    ((WebView) view).getSettings().setJavaScriptEnabled(true);
                    StoryboardSdk.trackView(view);
                } catch (Exception e) {
                    Log.e("Storyboard","Exception when trying to track view " + viewId, e);
                }
            }
        });
    }

    /**
     * Lets each view method supply the work to run once resolveViewAndExecute has found the native
     * view. onViewReady runs inside the queued UI block.
     */
    interface ViewCallback {
        void onViewReady(View view);
    }
}
