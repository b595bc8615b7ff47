package app.masking;

import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Behind the public screen-load calls: hands each custom screen's load begin, loaded and unload
 * on to the registered screen listeners.
 */
public class CallbackRegistry implements ScreenListener {
    private static final Logger LOG = LoggerFactory.getLogger(CallbackRegistry.class);

    /**
     * Copy-on-write lets a listener register during a notification without a
     * ConcurrentModificationException.
     */
    private final List<ScreenListener> listeners = new CopyOnWriteArrayList<ScreenListener>();

    public void register(ScreenListener listener) {
        // Null and repeated registrations are ignored, so each listener gets each event once.
        // Listeners cannot be removed.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onScreenLoadBegin(String screenName) {
        for (ScreenListener listener : listeners) {
            // Each listener is called in its own try, so one that throws is logged and the rest
            // still get the event.
            try {
                listener.onScreenLoadBegin(screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on screen load begin", e, listener);
            }
        }
    }

    @Override
    public void onScreenLoaded(String screenName) {
        for (ScreenListener listener : listeners) {
            try {
                listener.onScreenLoaded(screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on screen loaded", e, listener);
            }
        }
    }

    @Override
    public void onScreenUnload(String screenName) {
        for (ScreenListener listener : listeners) {
            try {
                listener.onScreenUnload(screenName);
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on screen unload", e, listener);
            }
        }
    }
}
