package agent;

import android.content.Context;
import android.view.View;

import app.event.EventBus;
import app.event.EventData;
import app.exceptions.AgentException;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Map;

/**
 * The SDK's public calls, made on the process-wide agent. Calls that need a running session do
 * nothing (or give null or false) before start.
 */
public final class StoryboardSdk {
    public static final Logger LOG = LoggerFactory.getLogger(StoryboardSdk.class);
    /**
     * The only instance. Every call is static and goes to the process-wide agent.
     */
    private static final StoryboardSdk INSTANCE = new StoryboardSdk();

    private StoryboardSdk() {
    }

    public static StoryboardSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on every call rather than held in a field.
     */
    private static BaseAgent agent() {
        return DefaultAgent.getInstance();
    }

    /**
     * Starts a session, or restarts it when one is running.
     */
    public static void start(SessionConfiguration configuration) throws AgentException {
        agent().initialize(configuration);
    }

    public static void stop() {
        agent().stopSession();
    }

    public static void setListener(HookEventListener listener) {
        agent().addSessionCallback(listener);
    }

    /**
     * Before start this does nothing. It only switches recording; it does not stop the session.
     */
    public static void pauseSession() {
        if (agent().isStarted()) {
            agent().setRecordingEnabled(false);
        }
    }

    public static void resumeSession() {
        if (agent().isStarted()) {
            agent().setRecordingEnabled(true);
        }
    }

    public static void optIn(Context context) {
        agent().optIn(context);
    }

    /**
     * Also stops a running session; the next start is excluded until optIn.
     */
    public static void optOut(Context context) {
        agent().optOut(context);
    }

    public static String getSessionId() {
        return agent().getCurrentSessionId();
    }

    public static String generateSessionLink() {
        return agent().buildReplayUrl();
    }

    /**
     * Integration 0 is AppsFlyer, 1 Crashlytics.
     */
    public static Map<String, String> getIntegrationTokens(int integration) {
        return agent().getIntegrationTokens(integration);
    }

    public static boolean isIntegrationTokensReady(int integration) {
        return agent().isIntegrationReady(integration);
    }

    public static void startScreen(String screenName) {
        // The same as a zero delay.
        startScreenWithDelay(screenName, 0);
    }

    /**
     * A negative delay throws IllegalArgumentException.
     */
    public static void startScreenWithDelay(String screenName, int delayMs) {
        if (agent().isStarted()) {
            agent().startScreen(screenName, delayMs);
        }
    }

    public static void endScreen() {
        if (agent().isStarted()) {
            agent().endScreen();
        }
    }

    /**
     * Unlike the screen calls, these three reach the callback registry whether or not a session is
     * running.
     */
    public static void notifyScreenLoadBegin(String screenName) {
        agent().getCallbackRegistry().onScreenLoadBegin(screenName);
    }

    public static void notifyScreenLoaded(String screenName) {
        agent().getCallbackRegistry().onScreenLoaded(screenName);
    }

    public static void notifyScreenUnload(String screenName) {
        agent().getCallbackRegistry().onScreenUnload(screenName);
    }

    /**
     * Posts a custom event with its properties (may be null) to the session's event bus.
     */
    public static void reportEvent(String eventName, Map<String, Object> properties) {
        if (!agent().isStarted()) {
            // Dropped, not queued, so custom events sent before start are lost.
            LOG.log('w', "Custom event %s dropped, no session is running", eventName);
            return;
        }
        EventData data = new EventData(eventName);
        // The caller's properties are carried under the single "parameters" key.
        data.putProperty("parameters", properties);
        agent().getEventBus().dispatch(EventBus.Topic.Custom, data);
    }

    /**
     * Masks the view with the given flags.
     */
    public static void setViewAsSensitive(View view, VisibilityFlags flags) {
        if (agent().isStarted()) {
            agent().getViewMasker().maskView(view, flags);
        }
    }

    /**
     * Unmasks the view.
     */
    public static void disableViewHiding(View view) {
        if (agent().isStarted()) {
            agent().getViewMasker().unmaskView(view, null);
        }
    }

    /**
     * Tracks a WebView (or another view type a validator accepts); any other view throws.
     */
    public static void trackView(View view) throws AgentException {
        // Not guarded by isStarted, unlike the masking calls, so an invalid view throws even
        // before start.
        agent().validateView(view);
    }

    /**
     * "MASK" or "UNMASK" masks or unmasks the view whatever the rules say; the tag is also sent
     * with the view's description.
     */
    public void setViewTag(View view, String tag) {
        // An instance method, unlike the rest, reached through getInstance(). It replaces any tag
        // the app set on the view.
        view.setTag(tag);
    }
}
