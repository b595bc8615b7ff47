package app.hook;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.common.ClassNames;
import app.event.EventData;
import app.lifecycle.HookFactory;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.FragmentListener;
import app.masking.WindowListener;
import app.reflect.ReflectionHelper;

import java.lang.reflect.Field;

/**
 * Installs the hooks: wraps the Window.Callback of each window the filter accepts so that its
 * touches and keys reach the event dispatcher, and, when enabled, registers fragment lifecycle
 * callbacks with an activity's framework and AndroidX fragment managers.
 */
public class WindowHooker {
    private static final Logger LOG = LoggerFactory.getLogger(WindowHooker.class);
    private static final String DECOR_VIEW_CLASS = "com.android.internal.policy.DecorView";
    private static final String ANDROIDX_ACTIVITY_CLASS = "androidx.fragment.app.FragmentActivity";

    private final HookFactory hookFactory;
    private final ReflectionHelper reflection;
    private final WindowFilter filter;
    private final boolean fragmentsSupported;
    private final boolean androidXSupported;

    public WindowHooker(HookFactory hookFactory, ReflectionHelper reflection, WindowFilter filter, Boolean isFragmentsSupported, boolean isAndroidXSupported) {
        this.hookFactory = hookFactory;
        this.reflection = reflection;
        this.filter = filter;
        // A null flag counts as off.
        this.fragmentsSupported = Boolean.TRUE.equals(isFragmentsSupported);
        this.androidXSupported = isAndroidXSupported;
    }

    /**
     * Wraps the window's callback, once. Returns whether the window is hooked.
     */
    public boolean hook(Window window, WindowListener windowListener) {
        if (!filter.accept(window)) {
            return false;
        }
        Window.Callback callback = window.getCallback();
        // Only the outermost callback is checked. Wrapping a hooked window again would nest
        // wrappers and report each touch twice.
        if (!HookFactory.isHooked(callback)) {
            window.setCallback(hookFactory.createCallback(window, callback, windowListener));
            // This logs the window's own callback, not the wrapper.
            LOG.log('d', "Hooked window of %s", HookFactory.getOriginal(callback));
        }
        return true;
    }

    /**
     * Puts the window's own callback back, unless another wrapper was put around the hook since.
     */
    public void unhook(Window window) {
        if (window != null && HookFactory.isHooked(window.getCallback())) {
            window.setCallback(HookFactory.getOriginal(window.getCallback()));
        }
    }

    /**
     * The window behind a root view found by the root view finder; null for roots that have none
     * (popup windows).
     */
    public Window findWindow(View rootView) {
        // Only decor views carry a window. Every other root returns null without any reflection.
        if (!reflection.matchesClass(DECOR_VIEW_CLASS, rootView)) {
            return null;
        }
        // The runtime class may be a subclass of the decor view, so mWindow is searched for up the
        // class chain.
        for (Class<?> cls = rootView.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField("mWindow");
                field.setAccessible(true);
                // The first mWindow field found is used. A null value comes back as null.
                return (Window) field.get(rootView);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                LOG.logException('e', "Could not read the window of %s", e, rootView);
                return null;
            }
        }
        // Reached when no class in the chain declares mWindow.
        return null;
    }

    /**
     * Registers callbacks that report the activity's fragments to the sink.
     */
    public void registerFragmentCallbacks(Activity activity, FragmentListener sink) {
        try {
            // The framework manager only has registerFragmentLifecycleCallbacks from API 26. The
            // true flag also reports child fragments.
            if (fragmentsSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FrameworkCallbacks(activity, sink), true);
            }
            // AndroidXCallbacks is referenced only after the class check. Loading it without
            // AndroidX would throw NoClassDefFoundError, an Error that the catch below does not
            // handle.
            if (androidXSupported && isClassPresent(ANDROIDX_ACTIVITY_CLASS)) {
                AndroidXCallbacks.register(activity, sink);
            }
        } catch (Exception e) {
            LOG.logException('e', "Could not register fragment callbacks for %s", e, activity);
        }
    }

    /**
     * The fragment's view and the activity's content; library fragments, and fragments without a
     * view, count as system components.
     */
    static EventData fragmentData(Activity activity, Object fragment, View fragmentView) {
        EventData data = new EventData(fragmentView);
        data.setContentView(activity.findViewById(android.R.id.content));
        String className = fragment.getClass().getName();
        // For example, a fragment with no view counts as a system component, as does any class
        // under android. or androidx.
        data.putProperty("isSystemComponent", fragmentView == null || className.startsWith("android.") || className.startsWith("androidx."));
        return data;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    static class FrameworkCallbacks extends android.app.FragmentManager.FragmentLifecycleCallbacks {
        private final Activity activity;
        private final FragmentListener sink;

        FrameworkCallbacks(Activity activity, FragmentListener sink) {
            this.activity = activity;
            this.sink = sink;
        }

        @Override
        public void onFragmentAttached(android.app.FragmentManager fm, android.app.Fragment f, Context context) {
            sink.onFragmentAttached(ClassNames.getObjectName(f));
        }

        @Override
        public void onFragmentCreated(android.app.FragmentManager fm, android.app.Fragment f, Bundle savedInstanceState) {
            sink.onFragmentCreated(ClassNames.getObjectName(f));
        }

        @Override
        public void onFragmentResumed(android.app.FragmentManager fm, android.app.Fragment f) {
            sink.onFragmentResumed(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }

        @Override
        public void onFragmentPaused(android.app.FragmentManager fm, android.app.Fragment f) {
            sink.onFragmentPaused(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }

        @Override
        public void onFragmentStopped(android.app.FragmentManager fm, android.app.Fragment f) {
            sink.onFragmentStopped(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }
    }

    /**
     * Loaded only when AndroidX fragments are on the class path.
     */
    static class AndroidXCallbacks extends androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks {
        private final Activity activity;
        private final FragmentListener sink;

        AndroidXCallbacks(Activity activity, FragmentListener sink) {
            this.activity = activity;
            this.sink = sink;
        }

        static void register(Activity activity, FragmentListener sink) {
            // Activities that are not FragmentActivity have no support manager and are skipped
            // without a report.
            if (activity instanceof androidx.fragment.app.FragmentActivity) {
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                        .registerFragmentLifecycleCallbacks(new AndroidXCallbacks(activity, sink), true);
            }
        }

        @Override
        public void onFragmentAttached(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Context context) {
            sink.onFragmentAttached(ClassNames.getObjectName(f));
        }

        @Override
        public void onFragmentCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Bundle savedInstanceState) {
            sink.onFragmentCreated(ClassNames.getObjectName(f));
        }

        @Override
        public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
            sink.onFragmentResumed(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }

        @Override
        public void onFragmentPaused(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
            sink.onFragmentPaused(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }

        @Override
        public void onFragmentStopped(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
            sink.onFragmentStopped(ClassNames.getObjectName(f), fragmentData(activity, f, f.getView()));
        }
    }
}
