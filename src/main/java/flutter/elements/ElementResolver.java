package flutter.elements;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.reflect.ReflectionHelper;

/**
 * Recognises Flutter and Compose hosts among the activities by class name. The class names are
 * set process-wide by the agent from the plugins' app info.
 */
public class ElementResolver {
    public static String composeViewClass;
    public static String appCompatActivityClass;
    public static String componentActivityClass;
    public static String flutterActivityClass;
    public static String flutterFragmentActivityClass;
    public static String flutterFragmentClass;
    public static String delegateClass;
    public static String flutterViewClass;
    public static String flutterSurfaceViewClass;

    private final ReflectionHelper reflection;
    private final ServiceLocator services;

    public ElementResolver(ReflectionHelper reflection, ServiceLocator services) {
        this.reflection = reflection;
        this.services = services;
    }

    /**
     * "FlutterActivity" for a Flutter host; "ComposeActivity" for a ComponentActivity that is no
     * AppCompatActivity, or whose content is a ComposeView, when the Compose plugin is present;
     * "Activity" otherwise.
     */
    public String resolveType(Activity activity) {
        Class<?> cls = activity.getClass();
        // Flutter is tested first, so a Flutter host that is also a ComponentActivity still
        // reports FlutterActivity.
        if (isNamed(cls, flutterActivityClass) || isNamed(cls, flutterFragmentActivityClass)) {
            return "FlutterActivity";
        }
        // Without service 30 the Compose tests are skipped and a Compose host reports plain
        // Activity.
        if (services.getService(30) != null
                && ((isNamed(cls, componentActivityClass) && !isNamed(cls, appCompatActivityClass))
                || reflection.matchesClass(composeViewClass, getContentChild(activity)))) {
            return "ComposeActivity";
        }
        return "Activity";
    }

    /**
     * The first child of android.R.id.content, which holds what setContentView installed; null
     * when content is missing, no ViewGroup, or empty.
     */
    private static View getContentChild(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0 ? ((ViewGroup) content).getChildAt(0) : null;
    }

    /**
     * Walks up the superclass chain, so subclasses of a named host match too; a null name never
     * matches.
     */
    private static boolean isNamed(Class<?> cls, String className) {
        for (Class<?> c = cls; className != null && c != null; c = c.getSuperclass()) {
            if (className.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }
}
