/*
 * Reacts to configuration and memory-trim callbacks from the superclass. A configuration change
 * stores its orientation and notifies every listener, but only when the orientation is defined and
 * differs from the stored one. Repeats of the same orientation are dropped. Trim levels signalling
 * that the UI is hidden or the process is in the background switch the shared SessionState into
 * background, unless it is already there.
 */
package app.masking;

import android.content.res.Configuration;

import flutter.elements.SessionState;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationDispatcher extends LoggingComponentCallbacks {

    public static final Logger LOG = LoggerFactory.getLogger(OrientationDispatcher.class);

    public final List<OrientationListener> listeners =
        new CopyOnWriteArrayList<OrientationListener>();

    public final SessionState sessionState;

    /**
     * Starts at ORIENTATION_UNDEFINED, so the first defined orientation counts as a change and is
     * broadcast.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationDispatcher(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    public void addListener(OrientationListener listener) {
        if (listener != null) {
            LOG.log('i', "New Orientation changed listener %s added", listener);
            listeners.add(listener);
        }
    }

    /**
     * Example: with PORTRAIT stored, LANDSCAPE returns true and is stored. A second LANDSCAPE, or
     * an UNDEFINED value, returns false and leaves the stored value alone.
     */
    public final boolean updateOrientation(int newOrientation) {

        boolean updated = false;
        if (newOrientation != orientation &&
            Configuration.ORIENTATION_UNDEFINED != newOrientation) {
            LOG.log('d',
                  "Orientation changed from %d to %d",
                  orientation, newOrientation);
            orientation = newOrientation;
            updated = true;
        }

        return updated;
    }

    public final void notifyListeners() {
        for (OrientationListener listener : listeners) {
            try {
                listener.onOrientationChanged(this, orientation);
            } catch (Exception e) {
                LOG.logException('e',
                      "Exception when calling OrientationChangedListener %s",
                      e,
                      listener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Errors from updating or broadcasting are logged here and do not propagate out of the
        // callback.
        try {
            if (updateOrientation(config.orientation)) {
                notifyListeners();
            }
        } catch (Exception e) {
            LOG.logException('e', "Exception when processing onConfigurationChanged event", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Other trim levels do not touch the session. The isInBackground check stops repeated trim
        // callbacks from calling onEnterBackground again.
        if (TRIM_MEMORY_UI_HIDDEN == level ||
            TRIM_MEMORY_BACKGROUND == level ||
            TRIM_MEMORY_MODERATE == level ||
            TRIM_MEMORY_COMPLETE == level) {
            try {
                LOG.log('i', "Application enter background");
                if (!sessionState.isInBackground()) {
                    sessionState.onEnterBackground();
                }
            } catch (Exception e) {
                LOG.logException('e', "Exception when processing onTrimMemory event", e);
            }
        }
    }
}
