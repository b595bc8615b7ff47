package agent;

/**
 * The WebView side of a hybrid session, as the capture chain asks about it.
 */
public interface HybridBridge {
    /**
     * Whether web pages report their own events ("isHybridMode" setting).
     */
    boolean isHybridMode();

    /**
     * How many WebViews are tracked now.
     */
    int trackedWebViewCount();
}
