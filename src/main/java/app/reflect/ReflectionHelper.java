package app.reflect;

import android.content.res.Resources;
import android.view.View;

/**
 * Matches views by class name and by resource entry name.
 */
public class ReflectionHelper {
    private static final ReflectionHelper INSTANCE = new ReflectionHelper();

    public static ReflectionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the view's class, or one of its superclasses, has the given name.
     */
    public boolean matchesClass(String className, View view) {
        if (view == null || className == null) {
            return false;
        }
        // Class names are compared in getName form, fully qualified, with a $ for nested classes.
        // Interfaces are not checked.
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (className.equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the view's id has the given resource entry name.
     */
    public boolean matchesIdName(String idEntryName, View view) {
        // Views without an id are rejected before any resource lookup.
        if (view == null || idEntryName == null || view.getId() == View.NO_ID) {
            return false;
        }
        try {
            return idEntryName.equals(view.getResources().getResourceEntryName(view.getId()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
