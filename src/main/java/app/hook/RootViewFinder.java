package app.hook;

import android.view.View;

import app.logging.Logger;
import app.logging.LoggerFactory;
import flutter.elements.Releasable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the root views of every window of the process (activities, dialogs, popups, floating
 * windows), oldest first, from the window manager's own list. The reflective handles are found
 * once and dropped on release.
 */
public class RootViewFinder implements Releasable {
    private static final Logger LOG = LoggerFactory.getLogger(RootViewFinder.class);

    private Object windowManager;
    private Field viewsField;

    public synchronized List<View> findRootViews() {
        try {
            // The handles are looked up on first use and again after a release. Synchronization
            // keeps two threads from racing on the lookup or on release.
            if (viewsField == null) {
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstance = globalClass.getMethod("getInstance");
                windowManager = getInstance.invoke(null);
                viewsField = globalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
            }
            // This reads the window manager's live list. It is copied below so callers can iterate
            // it while windows are added or removed.
            Object views = viewsField.get(windowManager);
            if (views instanceof List) {
                return new ArrayList<View>((List<View>) views);
            }
        } catch (Exception e) {
            // Any reflection failure yields an empty list, never null.
            LOG.logException('e', "Could not list the window root views", e);
        }
        return Collections.emptyList();
    }

    @Override
    public synchronized void release() {
        windowManager = null;
        viewsField = null;
    }
}
