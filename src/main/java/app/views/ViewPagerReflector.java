/*
 * Reads private state of a ViewPager class through reflection, so callers can tell whether a view
 * is such a pager and whether it is idle. The constructor resolves the scroll-state and
 * page-transformer fields once. A failed lookup leaves that field null, and the matching getter
 * then falls back to -1 or to the noopTransformer sentinel. isPagerIdle combines both getters, and
 * isViewPager is the check to make first, since a view of another class makes the getters log and
 * fall back.
 */
package app.views;

import android.view.View;
import android.view.ViewGroup;

import app.common.ClassResolver;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.lang.reflect.Field;

/**
 * Helper class that encapsulates interactions with ViewPager
 * using reflection.
 *
 */
public class ViewPagerReflector {
    public static final Logger LOG = LoggerFactory.getLogger(ViewPagerReflector.class);
    public static final Class<?> viewPagerClass = ClassResolver.getViewPagerClass();
    public static final Class<?> pageTransformerClass = ClassResolver.getPageTransformerClass();

    /**
     * A fresh Object used only for its identity, so no real transformer value can be the same
     * object.
     */
    public Object noopTransformer;
    public Field scrollStateField = null;
    public Field pageTransformerField = null;
    public boolean isAvailable = false;

    public ViewPagerReflector() {
        noopTransformer = new Object();
        isAvailable = false;

        try {
            isAvailable = viewPagerClass != null;
            if (isAvailable) {

                scrollStateField = findField("mScrollState");
                if (scrollStateField != null) {
                    scrollStateField.setAccessible(true);
                }

                pageTransformerField = findField("mPageTransformer");
                if (pageTransformerField != null) {
                    pageTransformerField.setAccessible(true);
                }

                // Returns at once when mPageTransformer was found by name; otherwise it searches
                // by type and may clear isAvailable.
                findPageTransformerField();
            }
        } catch (Throwable t) {
            // Any Throwable during setup, not only reflection exceptions, turns the reflector off.
            this.isAvailable = false;
            LOG.logThrowable('e',"Error trying Initialize Reflection ViewPager class", t);
        }
    }

    /**
     * Get the PageTransformer attached to this viewpager through reflection.
     * @param pager Pager instance
     * @return The pageTransformer of the pager
     */
    public Object getPageTransformer(View pager) {
        if (pageTransformerField != null) {
            try {
                return pageTransformerField.get(pager);
            } catch (IllegalAccessException e) {
                LOG.logThrowable('e',"IllegalAccessException getting ViewPager PageTransformer", e);
            } catch (IllegalArgumentException e) {
                LOG.logThrowable('e',"IllegalArgumentException getting ViewPager PageTransformer", e);
            }
        }

        LOG.logMessage('e',"No ViewPager to fetch PageTransformer, returning Noop");
        return noopTransformer;
    }

    public final Field findField(String fieldName) {
        try {
            // getDeclaredField sees only fields declared on the class itself, not inherited ones;
            // a missing name is logged and gives null.
            return (viewPagerClass.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            LOG.logMessage('e',"Exception field: %s not found", fieldName, e);
        }

        return null;
    }

    public final void findPageTransformerField() {
        // With no transformer class resolved, a missing mPageTransformer leaves isAvailable true,
        // and getPageTransformer then returns the sentinel.
        if (pageTransformerClass == null || pageTransformerField != null) {
            return;
        }

        // Find the field with the same type of PageTransformer
        final Field[] fields = viewPagerClass.getDeclaredFields();

        for (Field field : fields) {
            // Takes the first declared field whose type is exactly the transformer class; a field
            // typed as a subclass or superclass does not match.
            if (field.getType().equals(pageTransformerClass)) {
                pageTransformerField = field;
                break;
            }
        }

        if (pageTransformerField == null) {
            isAvailable = false;
            return;
        }

        // Found!
        pageTransformerField.setAccessible(true);
    }

    /**
     * Get scroll state of this viewpager through reflection.
     * @param pager Pager instance
     * @return The scroll state of the pager, or -1 if unknown
     */
    public Integer getScrollState(View pager) {

        if (scrollStateField != null) {
            try {
                return scrollStateField.getInt(pager);
            } catch (IllegalAccessException e) {
                LOG.logThrowable('e',"IllegalAccessException getting ViewPager scroll state", e);
            } catch (IllegalArgumentException e) {
                LOG.logThrowable('e',"IllegalArgumentException getting ViewPager scroll state", e);
            }
        }

        LOG.logMessage('e',"No ViewPager scrollState available retuning unknown state");
        return -1;
    }

    /**
     * Whether the view pager is idle.
     */
    public boolean isPagerIdle(View pager) {
        Object pageTransformer = getPageTransformer(pager);

        // A pager with no transformer set counts as idle without its scroll state being read.
        if (pageTransformer == null) {
            // No transformer set
            return true;
        } else if (pageTransformer == noopTransformer) {
            // The sentinel means the transformer could not be read, which counts as not idle.
            return false;
        } else if (getScrollState(pager) != 0) {
            // Any state other than 0, including the -1 returned when the field can't be read,
            // counts as busy.
            return false;
        }

        return true;
    }

    /**
     * @return true if the pager supplied is a ViewPager
     */
    public boolean isViewPager(View pager) {
        // isAvailable and the ViewGroup test short-circuit before isInstance runs.
        return isAvailable && (pager instanceof ViewGroup) && (viewPagerClass.isInstance(pager));
    }
}
