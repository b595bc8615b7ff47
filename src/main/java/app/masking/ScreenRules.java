/*
 * Holds the masking rules for one screen and decides which VisibilityFlags apply to a given view.
 * Static tables map view classes to widget names, level names to level numbers and rule type names
 * to codes. priorityOf turns a widget name into the screen level at which that widget is masked by
 * default. The constructor gathers three rule collections into one synchronized list through
 * addRule, which also keeps the selector and named flags current. resolveRule checks, in order,
 * the view's own tag, matching sensitive rules and matching unmasked rules. Failing those, it
 * compares the screen level with the widget's priority.
 */
package app.masking;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import agent.VisibilityFlags;
import app.common.CollectionUtils;
import app.common.FilterPredicate;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.views.ClassHierarchyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class ScreenRules {
    /**
     * view class to component name mapping, used to find the masking priority of a view
     */
    public static ClassHierarchyMap<String> classNames = new ClassHierarchyMap<>();


    static {
        classNames.put(TextView.class, "Label");
        classNames.put(EditText.class, "Input");
        classNames.put(DatePicker.class, "DateSelector");
        classNames.put(WebView.class, "WebView");

    }

    public static final Map<String, Integer> levelByName;// rule level name -> level
    public static final Map<Integer, String> nameByLevel; // level -> rule level name

    static {
        Map<String, Integer> levels = new HashMap<>();
        levels.put("editable", 1);
        levels.put("input", 2);
        levels.put("textual", 3);
        levels.put("strict", 5);
        levels.put("analytics", 4);
        // CASE_INSENSITIVE_ORDER makes level lookups ignore case, so "Strict" and "STRICT" both
        // give 5.
        levelByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        levelByName.putAll(levels);

        Map<Integer, String> names = new HashMap<>();
        names.put(1, "editable");
        names.put(2, "input");
        names.put(3, "textual");
        names.put(5, "strict");
        names.put(4, "analytics");
        // nameByLevel is the inverse of levelByName, so keep both in step when adding a level.
        nameByLevel = new TreeMap<>();
        nameByLevel.putAll(names);

    }

    public static final Map<String, Integer> codeByName; // rule type -> code
    public static final Map<Integer, String> nameByCode;// code -> rule type

    static {
        Map<String, Integer> codes = new HashMap<>();
        codes.put("draw", 0);
        codes.put("text", 1);
        // Unlike levelByName, these are plain HashMaps, so rule type lookups are case-sensitive
        // and "Draw" is not found.
        codeByName = codes;

        Map<Integer, String> names = new HashMap<>();
        names.put(0, "draw");
        names.put(1, "text");
        nameByCode = names;

    }

    public static final Logger LOG = LoggerFactory.create(ScreenRules.class);

    /**
     * resolveRule masks by default when level >= priority. At level 2, an Input (1) and a WebView
     * (2) are masked but a Label (3) is not. Any other name, null included, gives 5.
     */
    public static int priorityOf(String widget) {
        if ("Input".equalsIgnoreCase(widget) || "DateSelector".equalsIgnoreCase(widget)) {
            return 1;
        }
        if ("WebView".equalsIgnoreCase(widget)) {
            return 2;
        }
        if ("Label".equalsIgnoreCase(widget)) {
            return 3;
        }
        return 5;
    }


    /**
     * collect all mask and un mask view nodes
     */
    public final Collection<MaskViewProperty> rules;
    /**
     * current screen name
     */
    public final String name;
    public final double ratio;
    public final boolean strict;
    /**
     * Set only in the constructor, so later addRule calls do not update it, unlike
     * hasSelectorRules and hasNamedRules.
     */
    public final boolean hasStrictRules;
    public boolean hasSelectorRules;
    public boolean hasNamedRules;
    /**
     * Filled from the excludeOnSwipe and maskStrategy arguments respectively.
     */
    public boolean enabled;
    public int depth;
    public int level;
    /**
     * Throws IllegalArgumentException for an empty name. A null maskedRules or encryptedRules collection
     * is skipped.
     */
    public ScreenRules(String screenName,int level,Collection<MaskViewProperty> unmaskedRules,Collection<MaskViewProperty> maskedRules, Collection<MaskViewProperty> encryptedRules, boolean excludeOnSwipe, int maskStrategy, boolean resolveOverMasking, double overMaskingRatio) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }
        // The list must exist before the addRules calls. Unmasked rules go in first, then masked,
        // then encrypted. Because addRule replaces equal rules, an encrypted rule equal to an
        // unmasked one ends up as the only copy, at the end.
        rules =Collections.synchronizedList(new LinkedList<MaskViewProperty>());
        name = screenName;
        addRules(unmaskedRules);
        addRules(maskedRules);
        addRules(encryptedRules);
        enabled=excludeOnSwipe;
        depth = maskStrategy;
        this.level = level;
        // These scans run once all three collections are in; hasStrictRules gets its only value
        // here.
        hasNamedRules=anyRuleNamed(rules);
        hasSelectorRules=anySelectorRule(rules);
        hasStrictRules=anyStrictRule(rules);
        strict = resolveOverMasking;
        ratio = overMaskingRatio;
    }

    /**
     * Describes the view with MaskingManager.describeView using PROBE_FLAGS, then resolves that
     * description against this screen's rules using the view's runtime class.
     */
    public VisibilityFlags resolveView(View view, String selector,boolean strictCompare) {

        MaskViewProperty prop = MaskingManager.describeView(view,selector, MaskingManager.PROBE_FLAGS,strictCompare);
        return resolveRule(prop, view.getClass());
    }

    public VisibilityFlags resolveRule(MaskViewProperty view, Class<? extends View> viewClass) {
        // An explicit MASK or UNMASK tag on the view, in any case, decides the result before any
        // rule is looked at.
        if ("MASK".equalsIgnoreCase(view.getTag())) {
            return MaskingManager.MASK_FLAGS;
        } else if ("UNMASK".equalsIgnoreCase(view.getTag())) {
            return MaskingManager.UNMASK_FLAGS_FILTER;
        }
        MaskViewProperty contentfulVisibility = null;
        MaskViewProperty anyVisibility = null;

        // First pass over rules equal to the view with sensitive flags. One whose flags have a
        // group wins at once. Otherwise the last contentful match is kept, and the first match of
        // any kind is kept as a fallback.
        for (MaskViewProperty masks : rules) {
            VisibilityFlags visibilityFlags = masks.getVisibility();
            if (visibilityFlags != null && visibilityFlags.isSensitive() && masks.equals(view)) {
                if (visibilityFlags.hasGroup()) {
                    return visibilityFlags;
                }
                if (masks.isContentful()) {
                    contentfulVisibility = masks;
                }
                if (anyVisibility == null) {
                    anyVisibility = masks;
                }
            }
        }
        if (contentfulVisibility != null) {
            return contentfulVisibility.getVisibility();
        } else {
            // check for unmasked flag
            for (MaskViewProperty masks : rules) {
                VisibilityFlags visibilityFlags = masks.getVisibility();
                if (visibilityFlags != null && visibilityFlags.isUnmasked() && masks.equals(view)) {
                    // A contentful unmasked match returns at once. A non-contentful one fills the
                    // fallback only if the first pass found no sensitive match, so a sensitive
                    // non-contentful match still outranks it.
                    if (masks.isContentful()) {
                        return visibilityFlags;
                    }
                    if (anyVisibility == null) {
                        anyVisibility = masks;
                    }

                }
            }
            if (anyVisibility != null) {
                return anyVisibility.getVisibility();
            } else {
                // With no matching rule, a view mapped to "Label" (priority 3) gets CONTENT_FLAGS
                // at level 3 or above. A class with no widget name (priority 5) is masked only at
                // level 5.
                String name = classNames.get(viewClass);
                if (level >= priorityOf(name)) {
                    return MaskingManager.CONTENT_FLAGS;
                } else {
                    return MaskingManager.UNMASKED_FLAGS;
                }
            }
        }
    }




    /**
     * True when any rule has a non-empty selector; an empty collection gives false.
     */
    public static boolean anyRuleNamed(Collection<MaskViewProperty> rules)
    {
        for (MaskViewProperty rule: rules)
        {
            if (!TextUtils.isEmpty(rule.getSelector()))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Every rule here needs a non-null visibility, because hasGroup is called without a check,
     * unlike in resolveRule.
     */
    public final boolean anyStrictRule(Collection<MaskViewProperty> rules)
    {
        Collection<MaskViewProperty> strictRules = CollectionUtils.filterItems(rules, new FilterPredicate<MaskViewProperty>() {
            @Override
            public boolean apply(MaskViewProperty item) {
                return item.getVisibility().hasGroup();
            }
        });
        return !strictRules.isEmpty();
    }
    /**
     * Levels 4 (analytics) and 5 (strict) count as high.
     */
    public boolean isHighLevel()
    {
        return 5 == level || 4 ==level;
    }
    /**
     * Tests for non-empty text parts, the same test addRule uses to set hasSelectorRules.
     */
    public final boolean anySelectorRule(Collection<MaskViewProperty> rules)
    {
        Collection<MaskViewProperty> result = CollectionUtils.filterItems(rules, new FilterPredicate<MaskViewProperty>() {
            @Override
            public boolean apply(MaskViewProperty item) {
                return !CollectionUtils.isNullOrEmpty(item.getTextParts());
            }
        });
        return !result.isEmpty();

    }

    /**
     * Removes rules whose isOwn is true through the iterator, so the list is not changed
     * underneath the loop. The has-flags are not recomputed afterwards.
     */
    public void removeHidden()
    {
        Iterator<MaskViewProperty> ruleIterator = rules.iterator();
        while (ruleIterator.hasNext())
        {
            MaskViewProperty prop  = ruleIterator.next();
            if (prop.isOwn())
            {
                ruleIterator.remove();
            }
        }
    }

    /**
     * A null or empty collection adds nothing.
     */
    public void addRules(Collection<MaskViewProperty> newRules)
    {
        if (!CollectionUtils.isNullOrEmpty(newRules))
        {
            for (MaskViewProperty prop: newRules)
            {
                addRule(prop);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if ((obj instanceof  ScreenRules) ) {
            ScreenRules rules = (ScreenRules) obj;
            // Names are compared ignoring case. Rule lists must match in order, since List
            // equality is positional. Ratio, strict, enabled and depth are not compared.
            if (this.name.equalsIgnoreCase(rules.getName()) && level == rules.getLevel() &&  this.rules.equals(rules.rules)){
                result = true;
            }
        }

        return result;

    }

    public void addRule(MaskViewProperty rule) {

            // Removing an equal rule first keeps at most one copy and moves the newest to the end.
            rules.remove(rule);
            rules.add(rule);
            // These flags only ever switch from false to true, so removing or replacing rules
            // never clears them.
            if (!hasSelectorRules)
            {
                if (rule.getTextParts() != null && !rule.getTextParts().isEmpty())
                {
                    hasSelectorRules = true;
                }
            }
            if (!hasNamedRules)
            {
                if(!TextUtils.isEmpty(rule.getSelector()))
                {
                    hasNamedRules = true;
                }
            }
    }

    public int getDepth() {return depth;}

    /**
     * Changing the level after construction also changes resolveRule's default, isHighLevel and
     * equals.
     */
    public void setLevel(int value){ level = value;}

    @Override
    public int hashCode() {
        int hash = this.getName().hashCode();
        return hash;
    }

    public String getName() {
        return name;
    }

    public double getRatio() {
        return ratio;
    }

    public int getLevel() {
        return level;
    }

    public Collection<MaskViewProperty> getRules() {
        return rules;
    }

    public boolean hasStrictRules()
    {
        return hasStrictRules;
    }

    public boolean hasSelectorRules()
    {
        return hasSelectorRules;
    }

    public boolean hasNamedRules()
    {
        return hasNamedRules;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStrict() {
        return strict;
    }
}
