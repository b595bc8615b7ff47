/*
 * Static helpers that inspect Android views: visibility and interactivity tests, resource-name
 * lookup, screen bounds, walks up and down the view tree, and naming of input-type values. Views
 * that implement IdentifiedView take a separate path almost everywhere: their identifier replaces
 * the resource id, their getVisibleBounds replaces measured geometry, and their overlay type
 * decides whether they count as group, scroll or button overlays. The static initializer resolves
 * the v7 RecyclerView class and fills inputTypeNames, and isContainerType and the input-type
 * lookups read that shared static state.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.common.Accumulator;
import app.common.ClassResolver;
import app.common.CollectionUtils;
import app.common.FilterPredicate;
import app.common.LocaleUtils;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.reflect.ReflectionHelper;
import app.identify.IdentifiedView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ViewUtils {
    public static final Logger log = LoggerFactory.create(ViewUtils.class);

    /**
     * Can be null; isContainerType checks for null before calling isInstance, so a missing class
     * simply never matches.
     */
    public static final Class<?> androidxRecyclerViewClass = ClassResolver.getRecyclerViewClass();
    /**
     * Stays null when the v7 support class cannot be loaded, and the container check then relies
     * on AdapterView and the androidx class alone.
     */
    public static Class<?> recyclerViewClass;

    /**
     * Pager checks are delegated to this shared instance.
     */
    public static final ViewHelper helper = new ViewHelper();

    /**
     * Used two ways: getInputTypeName looks up an exact value here first, and getInputTypeNames
     * scans every key as a flag pattern; key 0 maps to null, so an input type of zero yields null
     * either way.
     */
    public static Map<Integer, String> inputTypeNames;

    static {
        try {
            // Throwable is caught so that a missing support library or a linkage error is only
            // logged, and initialization still goes on to build the input-type map.
            recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
        } catch (Throwable e) {
            log.log('e', "Error trying to create v7 RecyclerView class: %s", e.getMessage());
        }
        // Input type values mapped to their XML attribute names
        inputTypeNames = new HashMap<>();
        inputTypeNames.put(0, null);
        inputTypeNames.put(1, "text");
        inputTypeNames.put(17, "textUri");
        inputTypeNames.put(33, "textEmailAddress");
        inputTypeNames.put(49, "textEmailSubject");
        inputTypeNames.put(65, "textShortMessage");
        inputTypeNames.put(81, "textLongMessage");
        inputTypeNames.put(97, "textPersonName");
        inputTypeNames.put(113, "textPostalAddress");
        inputTypeNames.put(129, "textPassword");
        inputTypeNames.put(145, "textVisiblePassword");
        inputTypeNames.put(161, "textWebEditText");
        inputTypeNames.put(177, "textFilter");
        inputTypeNames.put(193, "textPhonetic");
        inputTypeNames.put(209, "textWebEmailAddress");
        inputTypeNames.put(225, "textWebPassword");
        inputTypeNames.put(2, "number");
        inputTypeNames.put(18, "numberPassword");
        inputTypeNames.put(3, "phone");
        inputTypeNames.put(4, "datetime");
        inputTypeNames.put(20, "date");
        inputTypeNames.put(36, "time");
        inputTypeNames.put(4097, "textCapCharacters");
        inputTypeNames.put(8193, "textCapWords");
        inputTypeNames.put(16385, "textCapSentences");
        inputTypeNames.put(32769, "textAutoCorrect");
        inputTypeNames.put(65537, "textAutoComplete");
        inputTypeNames.put(131073, "textMultiLine");
        inputTypeNames.put(262145, "textImeMultiLine");
        inputTypeNames.put(524289, "textNoSuggestions");
        inputTypeNames.put(4098, "numberSigned");
        inputTypeNames.put(8194, "numberDecimal");
    }

    public static boolean hasClickListeners(View view) {
        return view.hasOnClickListeners();
    }

    /**
     * Walks up from the view. Any view on the path with alpha exactly 0 makes the result false, so
     * a view with alpha 1 inside a FrameLayout with alpha 0 is not visible. The visibility flag is
     * not checked here; isShownAndEffectivelyVisible adds that test for the starting view only.
     */
    public static boolean isEffectivelyVisible(View view) {
        while (view != null) {
            if (view.getAlpha() == 0.0f) {
                return false;
            }
            Object parent = view.getParent();
            if (parent != null) {
                // Climbing stops at a group-overlay identified view or at a non-View parent such as
                // the view root, and either counts as visible.
                if ((parent instanceof View) && !isGroupOverlay(parent)) {
                    view = (View) parent;
                    continue;
                }
            } else {
                // A null parent means this view or one of its ancestors is not attached under a
                // root, and that case counts as not visible.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only for a VISIBLE view that is a web, edit, seek-bar or button widget, a
     * button overlay, or has a click listener. A direct child of a list or recycler container also
     * counts, even when it has no listener of its own.
     */
    public static boolean isInteractable(View view) {
        Object parent = view.getParent();
        ViewGroup parentGroup = null;
        if (parent instanceof ViewGroup) {
            parentGroup = (ViewGroup) parent;
        }
        if (view.getVisibility() == View.VISIBLE) {
            if ((view instanceof WebView)
                    || (view instanceof EditText)
                    || (view instanceof AbsSeekBar)
                    || (view instanceof Button)
                    || (isButtonOverlay(view)) || hasClickListeners(view)
                    || (parentGroup != null && isContainerType(
                    parentGroup))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Matches the substring anywhere in the class name. "androidx.…" classes therefore count as
     * app objects, while a class such as "com.example.android.Foo" does not.
     */
    public static boolean isAppObject(Object obj) {
        // Any class outside the "android." packages counts as app code
        return (!obj.getClass().getName().contains("android."));
    }

    public static boolean isAppView(View view) {
        return isAppObject(view);
    }

    public static boolean isViewPager(View view) {
        return helper.isViewPager(view);
    }

    public static boolean isPagerIdle(View view) {
        return helper.isPagerIdle(view);
    }

    public static boolean isShownAndEffectivelyVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && ViewUtils.isEffectivelyVisible(view);
    }

    public static ViewGroup getParentGroup(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            return ((ViewGroup) view.getParent());
        }
        return null;
    }

    public static View getParentView(View view) {
        Object parent = view.getParent();
        if (parent instanceof View) {
            return (View) parent;
        }
        return null;
    }

    /**
     * Returns null and logs when the context is not itself an Activity, for example an application
     * context or a wrapper around an activity.
     */
    public static Window getActivityWindow(View view) {
        if (view != null && view.getContext() != null && view.getContext() instanceof Activity) {
            return ((Activity) view.getContext()).getWindow();
        }
        log.log('e', "Error retrieving Window from view: %s", view);
        return null;
    }

    /**
     * Resources.getIdentifier returns 0 when nothing is found, and that value is turned into -1,
     * so callers test for -1. A null context throws at once instead of failing later inside
     * getResources.
     */
    public static int getResourceId(Context context, String resType, String identifier) {
        if (context == null) {
            throw new NullPointerException("Context must be non null");
        }
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        int resId = res.getIdentifier(identifier, resType, packageName);
        if (resId <= 0) {
            resId = -1;
        }
        return resId;
    }

    public static int getIdResource(Context context, String id) {
        return getResourceId(context, "id", id);
    }

    /**
     * Uses the hashCode of the IdentifiedView identifier string when it is non-null. Otherwise it
     * uses the plain view id, which is -1 for a view without an id.
     */
    public static int getIdentifierHash(View view) {
        if (view instanceof IdentifiedView) {
            IdentifiedView identifiedView = (IdentifiedView) view;
            if (identifiedView.getIdentifier() != null) {
                return identifiedView.getIdentifier().hashCode();
            }
        }
        return view.getId();
    }

    /**
     * An IdentifiedView returns its identifier even when that is null, with no fallback to the
     * resource id. For other views the full resource name "package:id/name" is split on '/', and
     * the result is "name" only when exactly two parts come out.
     */
    public static String getIdentifierName(View view) {
        if (view instanceof IdentifiedView) {
            return ((IdentifiedView) view).getIdentifier();
        }
        final int ID_UNDEFINED = -1;
        if (view.getId() != ID_UNDEFINED && view.getContext() != null) {
            String resName = null;
            try {
                resName = view.getContext().getResources()
                        .getResourceName(view.getId());
                String[] split = resName.split("/");
                if (split.length == 2) {
                    // [e.g. package name]:id/name_without_id ==> return
                    // name_without_id ...
                    return split[1];
                }
            } catch (Resources.NotFoundException e) {
                /* View does not have an identifier, skip this */
            }
        }
        return null;
    }

    /**
     * Non-text views show empty text, and the ID part reads "null" when getIdentifierName finds no
     * name.
     */
    public static String toDebugString(View view) {
        if (view == null) return "NULL";
        String debugText = "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null) {
                debugText = text.toString();
            }
        }
        return String.format(LocaleUtils.defaultLocale(), "[Class %s; ID %s; text %s; hashId %d; contentDesc %s]", view.getClass().getSimpleName(), getIdentifierName(view), debugText, view.hashCode(), view.getContentDescription());
    }

    /**
     * getGlobalVisibleRect returns false when the view is clipped out entirely or not visible. The
     * bounds then fall back to the raw screen location and size, so an off-screen view still gets
     * a non-empty rect. A null view gives an empty Rect.
     */
    public static Rect getGlobalBounds(View view) {
        if (view instanceof IdentifiedView) return ((IdentifiedView) view).getVisibleBounds();
        if (view != null) {
            Rect bounds = new Rect();
            if (!view.getGlobalVisibleRect(bounds)) {
                setBoundsOnScreen(view, bounds);
            }
            return bounds;
        }
        return new Rect();
    }

    /**
     * Writes into the caller's rect and does nothing when bounds is null. Example: location (100,
     * 200), width 50 and height 30 give the rect (100, 200, 150, 230).
     */
    public static void setBoundsOnScreen(View view, Rect bounds) {
        int[] location = new int[2];
        /* location[0] is the X coordinate and location[1] is the Y coordinate */
        if (view instanceof IdentifiedView && bounds != null) {
            bounds.set(((IdentifiedView) view).getVisibleBounds());
            return;
        }
        if (view != null && bounds != null) {
            view.getLocationOnScreen(location);
            int height = view.getHeight();
            int width = view.getWidth();
            int x = location[0];
            int y = location[1];
            bounds.set(x, y, x + width, y + height);
        }
    }

    public static Rect getBoundsOnScreen(View view) {
        if (view instanceof IdentifiedView) return ((IdentifiedView) view).getVisibleBounds();
        Rect rect = new Rect();
        if (view != null) {
            setBoundsOnScreen(view, rect);
        }
        return rect;
    }

    /**
     * AdapterView covers ListView, GridView and Spinner-style widgets. A RecyclerView from either
     * androidx or the v7 support library also counts, matching subclasses too through isInstance.
     */
    public static boolean isContainerType(final ViewGroup viewGroup) {
        boolean isListView = viewGroup instanceof AdapterView;
        boolean isAndroidxRecyclerView = androidxRecyclerViewClass != null && androidxRecyclerViewClass.isInstance(viewGroup);
        boolean isRecyclerView = recyclerViewClass != null && recyclerViewClass.isInstance(viewGroup);

        return (isListView || isAndroidxRecyclerView || isRecyclerView);
    }

    public static boolean isContainerParent(final ViewParent parent) {
        boolean result = false;
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            result = isContainerType(viewGroup);
        }
        return result;
    }

    /**
     * Adds ScrollView subclasses and scroll overlays to the list and recycler containers.
     */
    public static boolean isScrollContainer(final ViewGroup viewGroup) {
        boolean isScrollView = viewGroup instanceof ScrollView;
        return isScrollView || isContainerType(viewGroup) || isScrollOverlay(viewGroup);
    }

    public static String getEmptyText(View view) {
        return "";
    }

    /**
     * Counts earlier siblings whose class is exactly the same as the view's class, so subclasses
     * do not count. Example: children [TextView, Button, TextView, target TextView] give 2. If the
     * view is not among the children, every child of the same class is counted.
     */
    public static int countPrecedingSameClass(View view, ViewGroup siblings) {
        int count = 0;
        for (int i = 0; i < siblings.getChildCount(); i++) {
            View sib = siblings.getChildAt(i);
            if (sib.equals(view)) {
                break;
            }
            if (sib.getClass().equals(view.getClass())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns -1 when the parent is not a ViewGroup, for example the view root or null.
     */
    public static int indexAmongSiblings(View view, ViewParent parent) {
        int index = -1;
        if (parent instanceof ViewGroup) {
            ViewGroup siblings = (ViewGroup) parent;
            index = countPrecedingSameClass(view, siblings);
        }
        return index;
    }

    /**
     * Integer division rounds the half-size down: a view at x 10 with width 101 gives a center x
     * of 60. A null view returns null.
     */
    public static Point getCenterOnScreen(final View view) {
        Point ret = null;
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int centerX = location[0] + (view.getWidth() / 2);
            int centerY = location[1] + (view.getHeight() / 2);
            ret = new Point(centerX, centerY);
        }
        return ret;
    }

    /**
     * Uses the String.hashCode recurrence on lower-cased characters, so "Abc" and "aBC" both give
     * "abc".hashCode(). Overflow wraps silently, and an empty array gives 0.
     */
    public static int hashIgnoreCase(char[] chars) {
        int hashCode = 0;
        for (char c : chars) {
            hashCode = hashCode * 31 + Character.toLowerCase(c);
        }
        return hashCode;
    }

    public static Point getTopLeft(final Rect rect) {
        if (rect != null) {
            return new Point(rect.left, rect.top);
        }
        return null;
    }

    // Get the global visible rectangle that the view is displayed in, falling
    // back to the on-screen location if allowed
    public static Rect getGlobalVisibleRect(final View view, boolean isLocationOnScreenAllowed) {
        // When fallback is not allowed and the view has no visible part, the rect is returned as
        // the failed getGlobalVisibleRect call left it.
        if (view instanceof IdentifiedView) return ((IdentifiedView) view).getVisibleBounds();
        if (view != null) {
            Rect rect = new Rect();
            if (!view.getGlobalVisibleRect(rect)) {
                if (isLocationOnScreenAllowed) {
                    setBoundsOnScreen(view, rect);
                }
            }
            return rect;
        }
        return new Rect();
    }

    /**
     * Climbs only through ViewGroup parents, so it stops at the topmost view whose parent is not a
     * ViewGroup. A null input returns null.
     */
    public static View getRootAncestor(View view) {
        View ancestor = view;
        while (view != null) {
            ancestor = view;
            view = getParentGroup(view);
        }
        return ancestor;
    }

    /**
     * Tests the start view and then at most depth ancestors. Depth 0 tests only the start view,
     * and depth 2 tests the start, its parent and its grandparent. The filter runs again on the
     * final candidate, and null is returned when nothing matched.
     */
    public static View findAncestor(View start, final int depth,
            final FilterPredicate<View> filter) {
        int curDepth = 0;
        View current = start;
        while (curDepth < depth && current != null && !filter.apply(current)) {
            current = getParentGroup(current);
            curDepth++;
        }
        return (current != null && filter.apply(current)) ? current : null;
    }

    /**
     * Searches depth-first, in child order, matching names through ReflectionHelper. Recursion
     * continues while depth >= 0, so depth 0 still searches the children and the grandchildren,
     * and each further level of depth adds one more generation.
     */
    public static View findDescendant(final ViewGroup parent,
            final String descendant, final int depth) {
        if (parent != null && parent.getChildCount() > 0)
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (ReflectionHelper.getInstance().matchesIdName(descendant, child)) {
                    return child;
                }
                else if (child instanceof ViewGroup && depth >= 0) {
                    View found = findDescendant((ViewGroup) child, descendant, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        return null;
    }

    /**
     * Folds an OR over the rects and is true when any non-null rect fully contains the target's
     * screen bounds. A null or empty collection gives false.
     */
    public static boolean isContainedInAny(final View targetView, final Collection<Rect> rects) {
        final Rect targetBounds = ViewUtils.getBoundsOnScreen(targetView);
        boolean result = false;
        if (!CollectionUtils.isNullOrEmpty(rects)) {
            Boolean contained = CollectionUtils.fold(rects, new Accumulator<Rect, Boolean>() {
                @Override
                public Boolean accumulate(final Boolean prev, final Rect el) {
                    return (prev || (el != null && el.contains(targetBounds)));
                }
            }, Boolean.FALSE);
            result = contained != null && contained;
        }
        return result;
    }

    public static View getDecorRootView(Window window) {
        View decorRootView = null;
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                return decorView.getRootView();
            }
        }
        return decorRootView;
    }

    /**
     * Returns null when no content frame is found at or below the view, or when that frame is
     * empty.
     */
    public static View getFirstChild(final View view) {
        View ret = null;
        ViewGroup contentRoot = getContentRoot(view);
        if (contentRoot != null && contentRoot.getChildCount() > 0) {
            ret = contentRoot.getChildAt(0);
        }
        return ret;
    }

    /**
     * findViewById searches the view and its descendants. Passing a decor or root view finds the
     * activity's content frame; passing a view inside the content does not.
     */
    public static ViewGroup getContentRoot(final View view) {
        ViewGroup ret = null;
        if (view != null) {
            View contentRoot = view.findViewById(android.R.id.content);
            if (contentRoot instanceof ViewGroup) {
                ret = (ViewGroup) contentRoot;
            }
        }
        return ret;
    }

    /**
     * An exact key wins first, so 33 gives "textEmailAddress". Otherwise the flag-combined names
     * are built, and 0 gives null.
     */
    public static String getInputTypeName(int inputType) {
        String name = inputTypeNames.get(inputType);
        if (name == null) {
            name = getInputTypeNames(inputType);
        }
        return name;
    }

    public static String toShortString(Rect rect) {
        return rect.flattenToString();
    }

    /**
     * The view is rejected only when it is both not shown and not VISIBLE. intersect needs a real
     * overlap, and the contains test also accepts bounds that fully enclose the view's rect.
     */
    public static boolean isIntersecting(View view, Rect bounds) {
        if (view == null) return false;
        if (!view.isShown() && view.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean isInBounds = false;
        Rect gr = ViewUtils.getGlobalBounds(view);
        // Does the input rect intersect too...
        isInBounds = gr.intersect(bounds) || bounds.contains(gr);
        return isInBounds;
    }

    /**
     * Returns null for 0, and also for any value that no key matches.
     */
    public static String getInputTypeNames(int inputType) {
        String ret = null;
        StringBuilder retBuilder = null;
        if (inputType != 0) {
            retBuilder = new StringBuilder();
            // Every nonzero key with the same class and variation (the low 12 bits) whose flag
            // bits are all set in inputType is appended, so a class key such as 1 does not match
            // 17 or 33; iteration order follows the HashMap, so the order of names in the result
            // is not fixed.
            for (Integer type : inputTypeNames.keySet()) {
                if ((inputType & 0xFFF) == (type & 0xFFF) && (inputType & type) == type && type != 0) {
                    retBuilder.append(inputTypeNames.get(type));
                    retBuilder.append('|');
                }
            }
            // When no key matched, null is returned instead of an empty string; otherwise the
            // trailing '|' is removed, so 4097 gives "text|textCapCharacters".
            if (retBuilder.length() == 0) {
                retBuilder = null;
            }
            else {
                retBuilder.deleteCharAt(retBuilder.length() - 1);
            }
        }
        if (retBuilder != null) ret = retBuilder.toString();
        return ret;
    }

    public static String toStringOrNull(CharSequence input) {
        return input != null ? input.toString() : null;
    }

    /**
     * Returns null for objects that are not TextViews and for null text.
     */
    public static String getTextOf(Object object) {
        CharSequence text = null;
        if (object instanceof TextView) {
            TextView view = (TextView) object;
            text = view.getText();
        }
        return text != null ? text.toString() : null;
    }

    public static boolean isGroupOverlay(final Object object) {
        return ViewUtils.isViewOfType(object, 4);
    }

    public static boolean isScrollOverlay(final Object object) {
        return ViewUtils.isViewOfType(object, 5);
    }

    public static boolean isButtonOverlay(final Object object) {
        return ViewUtils.isViewOfType(object, 6);
    }

    /**
     * Only IdentifiedView objects can match; the type number is compared with the value from
     * getOverlayType.
     */
    public static boolean isViewOfType(Object object, int viewType) {
        return isIdentifiedView(object) && ((IdentifiedView) object).getOverlayType() == viewType;
    }

    public static boolean isIdentifiedView(Object object) {
        return object instanceof IdentifiedView;
    }

    /**
     * A view whose text may label a sensitive group: a TextView that is not an input field, so
     * typed text never becomes a label.
     */
    public static boolean isLabelCandidate(View view) {
        return view instanceof TextView && !(view instanceof EditText);
    }

    /**
     * True only while the view is attached to a window; a detached view returns false.
     */
    public static boolean isAttachedView(View view) {
        return view.isAttachedToWindow();
    }

    /**
     * A visible view that is text or may hold text.
     */
    public static boolean isTextualCandidate(View view) {
        return view.getVisibility() == View.VISIBLE && (view instanceof TextView || view instanceof ViewGroup);
    }
}
