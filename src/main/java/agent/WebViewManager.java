package agent;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.config.Config;
import app.config.ConfigListener;
import app.event.EventBus;
import app.event.EventData;
import app.event.EventType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentLifecycleListener;
import app.masking.ViewValidator;
import app.reporting.ServiceConfig;
import app.web.DomBlob;
import app.web.TouchData;
import flutter.elements.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Manages the WebViews handed to trackView. Each one gets a JavaScript interface through which its
 * page reports touches and DOM snapshots; they are posted on the bus as WebViewEvent and DomBlob.
 * When monitoring is switched off, every tracked page is told and the WebViews are let go.
 */
public class WebViewManager implements AgentLifecycleListener, ViewValidator, ConfigListener, HybridBridge {
    private static final Logger LOG = LoggerFactory.getLogger(WebViewManager.class);

    /**
     * The name of the page's bridge object, and the DOM event a page receives when monitoring stops.
     */
    public static final String BRIDGE_NAME = "StoryboardWebBridge";
    public static final String MONITORING_OFF_EVENT = "storyboardMonitoringOff";

    /**
     * Weak references, so tracking does not keep a destroyed WebView alive. Every access locks on
     * this list.
     */
    private final List<WeakReference<WebView>> webViews = new ArrayList<WeakReference<WebView>>();
    /**
     * Volatile because it is set in attach and read from the page bridge's binder thread.
     */
    private volatile ServiceLocator locator;
    private volatile boolean hybridMode;

    @Override
    public void attach(ServiceLocator locator) {
        this.locator = locator;
        ServiceConfig serviceConfig = locator.getService(3);
        // With no service or no setting, hybrid mode is off.
        hybridMode = serviceConfig != null && serviceConfig.getOrDefault("isHybridMode", Boolean.FALSE).booleanValue();
    }

    @Override
    public void onAgentStop() {
    }

    @Override
    public void onQueueDepleted() {
    }

    /**
     * Accepts WebViews only. A WebView is bridged once; handing it in again changes nothing.
     * Called on the UI thread.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public boolean validate(View view) {
        if (!(view instanceof WebView)) {
            return false;
        }
        WebView webView = (WebView) view;
        // The lookup and the add share one lock, so concurrent calls cannot add the same WebView
        // twice.
        synchronized (webViews) {
            for (WeakReference<WebView> ref : webViews) {
                if (ref.get() == webView) {
                    return true;
                }
            }
            webViews.add(new WeakReference<WebView>(webView));
        }
        // JavaScript must be on, or the page cannot call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // Injected only for a newly added WebView. A page sees the interface only after its next
        // load.
        webView.addJavascriptInterface(new PageBridge(webView), BRIDGE_NAME);
        LOG.log('d', "Tracking WebView %s", webView);
        return true;
    }

    @Override
    public boolean isHybridMode() {
        return hybridMode;
    }

    @Override
    public int trackedWebViewCount() {
        // Counting also drops entries whose WebView was collected.
        return liveWebViews().size();
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * A config that switches monitoring off ("monitorSession" false) is passed on to the pages.
     */
    @Override
    public void configure(Config config) {
        // A config without "monitorSession" counts as off: it releases every WebView and tells
        // their pages.
        if (config.get("monitorSession", Boolean.FALSE).booleanValue()) {
            return;
        }
        // Live views are gathered before clearing so their pages can still be told.
        List<WebView> views = liveWebViews();
        synchronized (webViews) {
            webViews.clear();
        }
        for (final WebView webView : views) {
            // Posted because evaluateJavascript must run on the WebView's own thread, not the
            // config thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Pages listen for this window event to stop reporting.
                    webView.evaluateJavascript("window.dispatchEvent(new Event('" + MONITORING_OFF_EVENT + "'));", null);
                }
            });
        }
    }

    private List<WebView> liveWebViews() {
        List<WebView> views = new ArrayList<WebView>();
        synchronized (webViews) {
            // Walks backwards so removing a cleared entry does not skip the one after it.
            for (int i = webViews.size() - 1; i >= 0; i--) {
                WebView webView = webViews.get(i).get();
                if (webView == null) {
                    webViews.remove(i);
                } else {
                    views.add(webView);
                }
            }
        }
        // The list is newest first, the reverse of tracking order.
        return views;
    }

    /**
     * Posts a page message on the bus: {"kind":"touch", "type", "timestamp", "complete", "label",
     * "category", "text", "visualName", "width", "height"} as a WebViewEvent, {"kind":"dom",
     * "dom":{...}} as a DomBlob.
     */
    public final void onPageMessage(View webView, String message) {
        // Before attach, or when there is no bus, the message is dropped.
        EventBus eventBus = locator != null ? locator.<EventBus>getService(4) : null;
        if (eventBus == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            EventData data = new EventData(webView);
            // Any kind other than "dom", including a missing kind, is read as a touch.
            if ("dom".equals(json.optString("kind"))) {
                // A "dom" message without a "dom" object throws JSONException and is dropped
                // below.
                data.putProperty("dom", new DomBlob(json.getJSONObject("dom")));
                eventBus.dispatch(EventBus.Topic.DomBlob, data);
            } else {
                String typeName = json.optString("type");
                // A type name not in BY_NAME falls back to withName.
                EventType type = EventType.BY_NAME.containsKey(typeName) ? EventType.BY_NAME.get(typeName) : EventType.withName(typeName);
                // Missing fields take the opt defaults: the current time, empty strings, false and
                // 0.
                data.putProperty("dom", new TouchData(type, json.optLong("timestamp", System.currentTimeMillis()), json.optBoolean("complete"),
                        json.optString("label"), json.optString("category"), json.optString("text"), json.optString("visualName"),
                        json.optInt("width"), json.optInt("height")));
                eventBus.dispatch(EventBus.Topic.WebViewEvent, data);
            }
        } catch (JSONException e) {
            // A malformed message is logged and dropped, never thrown back to the page.
            LOG.log('e', "Dropping malformed page message: %s", e.getMessage());
        }
    }

    /**
     * The object a page calls as window.StoryboardWebBridge; calls arrive on a binder thread.
     */
    public class PageBridge {
        /**
         * Weak, so the bridge that the WebView holds does not in turn keep the WebView alive.
         */
        private final WeakReference<View> webView;

        PageBridge(View webView) {
            this.webView = new WeakReference<View>(webView);
        }

        /**
         * Without this annotation the page cannot see the method.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            View view = webView.get();
            // Messages that arrive after the WebView was collected are ignored.
            if (view != null) {
                onPageMessage(view, message);
            }
        }
    }
}
