/*
 * Keeps per-screen masking rules built from the sensitiveData.android section of the config, and
 * decides which view, or which child of it, is masked, unmasked or encrypted. configure sets the
 * default level and calls parseScreens. parseScreens builds a global entry and one ScreenRules per
 * configured screen from view descriptions, which parseView turns into MaskViewProperty objects.
 * At runtime buildScreen merges the default, global, activity, fragment and screen entries for the
 * current screen state. findMaskedView checks a view against the merged rules and, when needed,
 * walks its children with ViewResolver. maskView and unmaskView add single-view rules to the
 * screens map that all of these share.
 */
package app.masking;

import agent.ScreenNameProvider;
import agent.SettingsBuilders;
import agent.VisibilityFlags;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ClassNames;
import app.common.CollectionUtils;
import app.common.Transformer;
import app.config.Config;
import app.config.ConfigListener;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.selector.XPathBuilder;
import app.tracking.ScreenNameTracker;
import app.traversal.ViewTraverser;
import app.views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MaskingManager implements ViewMasker, ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(MaskingManager.class);

    // Visibility flags for unmasked views
    public static final VisibilityFlags UNMASKED_FLAGS = SettingsBuilders.withSensitive(false).build();
    // Visibility flags for masked views
    public static final VisibilityFlags MASK_FLAGS = VisibilityFlags.newBuilder().build();
    public static final VisibilityFlags CONTENT_FLAGS = SettingsBuilders.maskedByLevel().build();
    // Visibility flags for unmasked views
    public static final VisibilityFlags UNMASK_FLAGS_FILTER = SettingsBuilders.unmasked().build();
    // Visibility flags for encrypted views
    public static final VisibilityFlags ENCRYPT_FLAGS = VisibilityFlags.newBuilder().withDefaultGroup().build();
    // Flags used to describe views while searching a view's children
    public static final VisibilityFlags PROBE_FLAGS = SettingsBuilders.maskAll().build();

    /**
     * Held weakly; parseScreens does nothing once the context has been collected.
     */
    public final WeakReference<Context> contextRef;
    public final Map<String, ScreenRules> screens; // screen rules keyed by screen name without package
    public final ViewTraverser<View> viewTraverser;
    public final ScreenRuleMerger screenMerger;
    /**
     * The shared instance of app.common.ConfigLoader, not the ConfigLoader in this package. It
     * turns mode, strategy and flag values from the config into numbers and booleans.
     */
    public final app.common.ConfigLoader configParser;
    /**
     * parseView keeps an entry's rules only when every one of them is in this set.
     */
    public final Set<String> supportedRules;
    /**
     * Set from includeVisibleBoundsFallback on each configure call; false when the key is absent.
     */
    public boolean visibleBoundsFallback = false;

    public MaskingManager(Context context, ViewTraverser<View> viewTraverser) {
        contextRef = new WeakReference<>(context);
        screens = new HashMap<>();
        // The built-in "defaultScreen" entry must always exist: getDefaultMode, findScreenForView
        // and buildScreen read it without a null check. Its level starts at 2 and is replaced by
        // configure.
        screens.put("defaultScreen", new ScreenRules("defaultScreen", 2, null, null, null, false, 0, false, 0.3));
        this.viewTraverser = viewTraverser;
        this.screenMerger = new ScreenRuleMerger();
        configParser = app.common.ConfigLoader.getInstance();
        supportedRules = new HashSet<>(Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    public static MaskViewProperty describeView(View view, String selector, VisibilityFlags filterFlags, boolean strictCompare) {
        // Never marks the result for rule checking, unlike the buildViewInfo call in
        // updateViewFlags.
        return buildViewInfo(view, selector, filterFlags, strictCompare, false);
    }

    public static MaskViewProperty buildViewInfo(View view, String selector,
                                                 VisibilityFlags filterFlags, boolean strictCompare, boolean checkRules) {
        String tooltip = null;
        String text = null;
        String hint = null;
        String inputType = null;
        // Tooltip text needs API 26 and is read only when the flags ask for it.
        if (filterFlags.includesTooltip() && Build.VERSION.SDK_INT >= 26) {
            //noinspection AndroidLintNewApi
            tooltip = ViewUtils.toStringOrNull(view.getTooltipText());
        }

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // EditText is a TextView but is excluded here, so its text, hint and input type are
            // never captured.
            if (!(view instanceof EditText)) {

                if (filterFlags.includesText()) {
                    text = ViewUtils.toStringOrNull(tv.getText());
                }
                if (filterFlags.includesHint()) {
                    hint = ViewUtils.toStringOrNull(tv.getHint());
                }
                if (filterFlags.includesInputType()) {
                    inputType = ViewUtils.getInputTypeName(tv.getInputType());
                }
            }
        }

        String tag = null;
        Object objTag = view.getTag();
        if (objTag != null) {
            tag = objTag.toString();
        }

        int idHash = ViewUtils.getIdentifierHash(view);
        String viewId = null;
        // optimize by calculating viewId string if viewIdHash exists only
        if (strictCompare && (idHash != -1)) { // -1 means the view has no id
            viewId = ViewUtils.getIdentifierName(view);
        }

        // A selector in the flags overrides the one passed in. Path and rule sets are always empty
        // for live views, and the view's hashCode identifies this instance.
        return new MaskViewProperty(idHash, viewId,
                filterFlags.includesContentDescription() ? view.getContentDescription() : null,
                TextUtils.isEmpty(filterFlags.getSelector()) ? XPathBuilder.nullToEmpty(selector) : filterFlags.getSelector(),
                Collections.<String>emptyList(), Collections.<String>emptySet(),
                filterFlags.includesClassName() ? view.getClass().getSimpleName() : null,
                filterFlags.includesTag() ? tag : null, text, hint, inputType, tooltip, view.hashCode(),
                filterFlags, checkRules);
    }

    public final ScreenRules getScreen(String activeScreen) {
        if (TextUtils.isEmpty(activeScreen)) {
            LOG.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }
        // Keys are stored through the same stripPackage call, so lookup and storage agree on the
        // form of the name.
        return this.screens.get(ClassNames.stripPackage(activeScreen));
    }

    public final int getDefaultMode() {
        // Relies on the defaultScreen entry the constructor puts in.
        return this.screens.get("defaultScreen").getLevel();
    }

    public final void updateViewFlags(View view, VisibilityFlags flags) {

        ScreenRules rules;
        // A screen name carried in the flags wins; otherwise the screen is found from the view's
        // context.
        if (!TextUtils.isEmpty(flags.getScreenName())) {
            rules = screens.get(ClassNames.stripPackage(flags.getScreenName()));
            // An unknown screen gets a new entry at the current default level, so the rule is kept
            // before that screen is configured.
            if (rules == null) {
                rules = new ScreenRules(flags.getScreenName(), getDefaultMode(), null, null, null, false, 0, false, 0.3);
                screens.put(ClassNames.stripPackage(flags.getScreenName()), rules);
            }
        } else {
            // findScreenForView falls back to the defaultScreen entry, so rules is not null here.
            rules = findScreenForView(view);
        }

        // The rule describes this view with no selector and with rule checking on.
        rules.addRule(buildViewInfo(view, null, flags, false, true));
    }

    @Override
    public void unmaskView(View view, VisibilityFlags flags) {
        LOG.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.toDebugString(view), flags);
        if (flags != null) {
            // The caller's flags object is changed in place.
            flags.unmask();
        } else {
            flags = SettingsBuilders.unmasked().build();
        }
        updateViewFlags(view, flags);
    }

    @Override
    public boolean includesVisibleBoundsFallback() {
        return visibleBoundsFallback;
    }

    @Override
    public ScreenRules resolveMask(ScreenNameTracker.ScreenNamesState screenState) {
        return buildScreen(screenState.getActivityName(), screenState.getFragmentNames(), screenState.getScreenName());
    }

    @Override
    public int getMaskType(ScreenNameTracker.ScreenNamesState screenState) {
        ScreenRules screen = resolveMask(screenState);
        // Uses the level of the merged rules, or the default level when no rules come back.
        return screen != null ? screen.getLevel() : getDefaultMode();
    }

    @Override
    public Pair<WeakReference<View>, VisibilityFlags> findMaskedView(View view, ScreenRules screenRules, String selector) {
        // Resolution uses the selector without strict id comparison.
        final VisibilityFlags flags = screenRules.resolveView(view, selector, false);
        if (flags.isUnmasked()) {
            // The fixed UNMASKED_FLAGS constant is returned, not the resolved flags.
            return new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
        }
        // A view marked as sensitive, and not only by default, is returned as is
        if (flags.isSensitive() && !flags.isSensitiveByDefault()) {
            return new Pair<>(new WeakReference<>(view), flags);
        }

        // view isn't sensitive, or masked by default we attempt to find a sensitive child
        ViewResolver resolver = new ViewResolver(view, selector, screenRules);
        // When no child is sensitive, the result is the view itself with UNMASKED_FLAGS; see
        // ViewResolver.getResult.
        viewTraverser.traverse(view, resolver);
        return resolver.getResult();
    }

    @Override
    public void maskView(View view, VisibilityFlags flags) {
        LOG.log('s', "on hideView, view=%s, flags=%s", ViewUtils.toDebugString(view), flags);
        updateViewFlags(view, flags);
    }

    public final Collection<MaskViewProperty> parseViews(Context c, Collection<Map<String, Object>> viewInfo,
                                                         final boolean encrypt, final VisibilityFlags flags) {
        if (CollectionUtils.isNullOrEmpty(viewInfo)) {
            // Null or empty input gives null, not an empty list.
            return null;
        }
        List<MaskViewProperty> views = new ArrayList<>();
        for (Map<String, Object> info : viewInfo) {
            MaskViewProperty view = parseView(c, info, encrypt, flags);
            // Entries that describe no view are dropped.
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }

    public final MaskViewProperty parseView(Context c, Map<String, Object> info, boolean encrypt, VisibilityFlags flags) {
        String viewId = null;
        String accText = null;
        String xPath = null;
        List<String> path = null;
        Set<String> rules = null;
        String className = null;
        String tag = null;
        String text = null;
        String hint = null;
        String inputType = null;
        int idResourceId = -1;
        String toolTipText = null;

        if (info.containsKey("id")) {
            viewId = String.valueOf(info.get("id"));
            // The id name is resolved to a resource id. If that resolution gives -1, the id name
            // alone does not count as usable input in the check below.
            idResourceId = ViewUtils.getIdResource(c, viewId);
        }
        if (info.containsKey("accLabel")) {
            accText = String.valueOf(info.get("accLabel"));
        }
        if (info.containsKey("selector")) {
            xPath = String.valueOf(info.get("selector"));
        }
        if (info.containsKey("path")) {
            // Unchecked cast: the value must already be a list of strings.
            path = (List<String>) info.get("path");
        }
        if (info.containsKey("rules")) {
            // One unsupported name drops the whole set. For example, [hasBackgroundBitmapDrawable,
            // other] becomes null, while [hasBackgroundBitmapDrawable] is kept.
            rules = new HashSet<>((List<String>) info.get("rules"));
            if (!supportedRules.containsAll(rules)) {
                rules = null;
            }
        }
        if (info.containsKey("className")) {
            className = String.valueOf(info.get("className"));
        }
        if (info.containsKey("tag")) {
            tag = String.valueOf(info.get("tag"));
        }
        if (info.containsKey("text")) {
            text = String.valueOf(info.get("text"));
        }

        if (info.containsKey("hint")) {
            hint = String.valueOf(info.get("hint"));
        }

        if (info.containsKey("inputType")) {
            inputType = String.valueOf(info.get("inputType"));
        }

        if (info.containsKey("toolTipText")) {
            toolTipText = String.valueOf(info.get("toolTipText"));
        }

        VisibilityFlags.Builder builder = SettingsBuilders.copyOf(flags);
        // For encryption the builder is replaced rather than derived from flags. A non-empty group
        // names it, an absent group gives default-enc, and a present but empty group keeps the
        // builder made from flags.
        if (encrypt) {
            if (info.containsKey("group")) {
                final String group = String.valueOf(info.get("group"));
                if (!TextUtils.isEmpty(group)) {
                    builder = SettingsBuilders.withGroup(group).withDefaultGroup();
                }
            } else {
                builder = SettingsBuilders.withGroup("default-enc").withDefaultGroup();
            }
        }

        if (info.containsKey("omitAnalytics")) {
            // Accepts a Boolean or a string; strings other than true, in any letter case, leave
            // omit false.
            Object val = info.get("omitAnalytics");
            boolean omit = false;
            if (val instanceof Boolean) {
                omit = (Boolean) val;
            } else if (val instanceof String) {
                omit = Boolean.parseBoolean(String.valueOf(val));
            }
            if (omit) {
                builder.omitAnalytics();
            }
        }
        if (info.containsKey("touchMode")) {
            VisibilityFlags.TouchState touch = VisibilityFlags.TouchState.NONE;
            // The name is upper-cased before the enum lookup. An unknown name or any lookup error
            // leaves NONE, which is still set on the builder.
            try {
                touch = VisibilityFlags.TouchState.valueOf(
                        String.valueOf(info.get("touchMode")).toUpperCase());
            } catch (Throwable e) {
                // Do nothing, keep default
            }
            builder.setTouchState(touch);
        }

        // Every identifying field is checked. Options such as omitAnalytics or touchMode alone do
        // not keep an entry.
        if (-1 == idResourceId && TextUtils.isEmpty(accText) && TextUtils.isEmpty(xPath)
                && TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) && TextUtils.isEmpty(text) &&
                TextUtils.isEmpty(hint) && TextUtils.isEmpty(inputType) && TextUtils.isEmpty(toolTipText) &&
                CollectionUtils.isNullOrEmpty(path) && CollectionUtils.isNullOrEmpty(rules)) {
            // No valid input in the entry, ignore
            return null;
        }

        // A config entry has no live view hash, and rule checking is on.
        return new MaskViewProperty(idResourceId, viewId, accText, xPath, path, rules, className,
                tag, text, hint, inputType, toolTipText, null, builder.build(), true);
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        // Receives configs from every source.
        return Config.ALL_SOURCE_IDS;
    }

    public final ScreenRules findScreenForView(View view) {
        if (view != null) {
            // The view's own context is tried first.
            ScreenRules rules = findScreenForContext(view.getContext());
            if (rules != null) {
                return rules;
            }

            // In case of a fragment view, try to find its activity through its first child.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup.getChildCount() > 0) {
                    // Only the first child is tried.
                    View child = viewGroup.getChildAt(0);
                    ScreenRules childRules = findScreenForContext(child.getContext());
                    if (childRules != null) {
                        return childRules;
                    }
                }
            }
        }

        // Used when nothing matched or the view is null.
        return screens.get("defaultScreen");
    }

    public final ScreenRules findScreenForContext(Context context) {
        if (context == null) {
            return null;
        }

        Activity activity = null;
        Context ctx = context;
        // Caps the unwrapping at ten layers, so a very deep or looping wrapper chain still ends.
        int maxIterations = 10;
        for (int i = 0; ctx instanceof ContextWrapper && (i < maxIterations); i++) {
            // Each Activity met overwrites the previous one, so the deepest Activity within the
            // cap wins.
            if (ctx instanceof Activity) {
                activity = (Activity) ctx;
            }
            // Activity is itself a ContextWrapper, so unwrapping continues past it.
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        if (activity != null) {
            // A ScreenNameProvider supplies its own name; otherwise the simple class name is the
            // key.
            String activityName =
                    (activity instanceof ScreenNameProvider) ? ((ScreenNameProvider) activity).getScreenName() :
                            activity.getClass().getSimpleName();
            return getScreen(activityName);
        }

        return null;
    }

    @Override
    public void configure(Config config) {
        final Config androidConfig = config.getSection("sensitiveData").getSection("android");
        // Read before the empty check, so it is reset even when the android section is empty.
        visibleBoundsFallback = androidConfig.getValue("includeVisibleBoundsFallback", Boolean.FALSE).booleanValue();

        // With no android settings the existing screens are kept unchanged.
        if (androidConfig.size() == 0) {
            LOG.log('d', "android isn\u2019t configured");
            return;
        }

        // Updates the default entry first; parseScreens then uses the same mode as the fallback
        // for screens without a mode.
        final int mode = configParser.getDefaultMaskingMode(androidConfig);
        screens.get("defaultScreen").setLevel(mode);
        parseScreens(androidConfig, mode);
    }

    public final ScreenRules buildScreen(String activityName, final List<String> fragments, String screen) {

        // The global entry exists only after parseGlobalScreen found something to put in it.
        final ScreenRules globalScreen = screens.get("GLBX_digital_globalScreen");
        final ScreenRules activityRule = getScreen(activityName);

        List<ScreenRules> fragmentsRule = null;
        if (!CollectionUtils.isNullOrEmpty(fragments)) {
            fragmentsRule = CollectionUtils.mapNonNull(fragments, new Transformer<String, ScreenRules>() {

                @Override
                public ScreenRules apply(String input) {
                    return getScreen(input);
                }
            });
        }

        final ScreenRules screenRule = getScreen(screen);
        ScreenRules defRules = screens.get("defaultScreen");

        // When no entry matches at all, the defaultScreen entry is returned unmerged.
        if (globalScreen != null || activityRule != null ||
                !CollectionUtils.isNullOrEmpty(fragmentsRule) || screenRule != null) {
            // The default level is read before merging so it can be restored below.
            int mode = defRules.getLevel();
            defRules = screenMerger.mergeRules(defRules, globalScreen,
                    activityRule, fragmentsRule, screenRule);
            // For example, with default level 2 and only the global entry, whose level is 0, the
            // merged rules are set back to level 2.
            if (globalScreen != null && activityRule == null && CollectionUtils.isNullOrEmpty(fragmentsRule)
                    && screenRule == null) {
                // Only the global screen applies, keep the default level
                defRules.setLevel(mode);
            }
        }

        return defRules;
    }

    public final void parseGlobalScreen(Context context, Config config) {
        final Config globalConfig = config.getSection("global");

        // Missing lists default to empty, which parseViews turns into null.
        Collection<Map<String, Object>> maskedViews = globalConfig.getList("mask_views", Collections.<Map<String, Object>>emptyList());
        Collection<Map<String, Object>> unmaskViews = globalConfig.getList("unmask_views", Collections.<Map<String, Object>>emptyList());

        Collection<MaskViewProperty> unmaskedViewProps = parseViews(context, unmaskViews, false, UNMASK_FLAGS_FILTER);
        Collection<MaskViewProperty> maskedViewProps = parseViews(context, maskedViews, false, MASK_FLAGS);
        boolean excludeOnSwipe = globalConfig.getValue("excludeOnSwipe", Boolean.FALSE).booleanValue();
        boolean resolveOverMasking = globalConfig.getValue("resolveOverMasking", Boolean.FALSE).booleanValue();
        double ratio = globalConfig.getValue("reduceOverMaskingRatio", 0.3).doubleValue();
        // The global entry is written only when it has view rules or an enabled option. Otherwise
        // an entry from an earlier call is not replaced.
        if (!CollectionUtils.isNullOrEmpty(maskedViewProps) || !CollectionUtils.isNullOrEmpty(unmaskedViewProps)
                || excludeOnSwipe || resolveOverMasking) {
            // Built with level 0 and no encrypted views.
            ScreenRules globalRules =
                    new ScreenRules("GLBX_digital_globalScreen", 0, unmaskedViewProps,
                            maskedViewProps, null, excludeOnSwipe, 0, resolveOverMasking, ratio);
            screens.put("GLBX_digital_globalScreen", globalRules);
        }
    }

    public final void parseScreens(Config config, int mode) {
        final Context context = this.contextRef.get();
        if (context == null) {
            LOG.log('s', "cant parse config with null context");
            return;
        }
        // removeHidden runs on every existing entry, the default and global ones included, before
        // new rules are parsed.
        for (Map.Entry<String, ScreenRules> e : screens.entrySet()) {
            e.getValue().removeHidden();
        }

        parseGlobalScreen(context, config);
        // This local list shadows the screens field; the map is always reached as this.screens.
        Collection<Map<String, Object>> screens = config.getList("screens", Collections.<Map<String, Object>>emptyList());
        LOG.log('d', "working on screens %s", this.screens);
        // Each configured screen replaces any previous entry with the same name; the earlier
        // entry's rules are carried over into the new one through previousRuleProps.
        for (Map<String, Object> screen : screens) {
            // A missing name, mode or mask_strategy becomes the text null before parsing.
            String screenName = ClassNames.stripPackage(String.valueOf(screen.get("name")));
            String modeName = String.valueOf(screen.get("mode"));
            String maskStrategy = String.valueOf(screen.get("mask_strategy"));
            int strategy = configParser.getMaskStrategy(maskStrategy);
            // The mode name is resolved with the configured default mode passed as the fallback.
            int level = configParser.getMaskingMode(modeName, mode);
            // Screen specific view rules
            Collection<MaskViewProperty> unMaskedViewProps = parseViews(context,
                    (Collection<Map<String, Object>>) screen.get("unmask_views"),
                    false, UNMASK_FLAGS_FILTER);
            // Unchecked casts: each view list must be a list of maps, or absent.
            Collection<MaskViewProperty> maskedViewProps = parseViews(context,
                    (Collection<Map<String, Object>>) screen.get("mask_views"),
                    false, MASK_FLAGS);

            Collection<MaskViewProperty> encryptViewsProps = parseViews(context,
                    (Collection<Map<String, Object>>) screen.get("encrypt_views"),
                    true, ENCRYPT_FLAGS);
            Object excludeOnSwipe = screen.get("excludeOnSwipe");
            boolean exclude = false;
            // Exclusion is on only for a value that isSet accepts; otherwise it stays false.
            if (configParser.isSet(excludeOnSwipe)) {
                exclude = true;
            }
            List<MaskViewProperty> previousRuleProps = new ArrayList<>();
            if (this.screens.containsKey(screenName)) {
                 final ScreenRules previousRules = this.screens.get(screenName);
                 previousRuleProps.addAll(previousRules.getRules());
            }

            Object resolveOverMaskingValue = screen.get("resolveOverMasking");
            boolean resolveOverMasking = false;
            if (configParser.isEnabled(resolveOverMaskingValue)) {
                resolveOverMasking = true;
            }

            Object ratioValue = screen.get("reduceOverMaskingRatio");
            // 0.3 is passed as the default ratio.
            double ratio = configParser.toDouble(ratioValue, 0.3);

            ScreenRules screenRules =
                    new ScreenRules(screenName, level, unMaskedViewProps, maskedViewProps,
                            encryptViewsProps, exclude, strategy, resolveOverMasking, ratio);
            // Rules from the replaced entry are appended, so, for example, a maskView rule added
            // at runtime survives a later configure.
            screenRules.addRules(previousRuleProps);
            this.screens.put(ClassNames.stripPackage(screenName), screenRules);
        }
    }

    /**
     * Visitor that records the first explicitly sensitive view and the last default-sensitive view
     * seen during a traversal.
     */
    public static class ViewResolver extends ViewTraverser.ViewVisitor {
        public final ScreenRules screen;
        public final String selector;
        public Pair<WeakReference<View>, VisibilityFlags> primaryResult;
        public Pair<WeakReference<View>, VisibilityFlags> fallbackResult;

        public ViewResolver(View view, String selector, ScreenRules screen) {
            // Both results start as the root view with UNMASKED_FLAGS, which getResult returns
            // when nothing sensitive is seen.
            primaryResult = new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
            fallbackResult = new Pair<>(new WeakReference<>(view), UNMASKED_FLAGS);
            this.selector = selector;
            this.screen = screen;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            // Each visited view is described with PROBE_FLAGS and matched against the screen's
            // rules, together with its class.
            VisibilityFlags filter = screen.resolveRule(describeView(view,
                    selector, PROBE_FLAGS, false), view.getClass());
            if (filter.isUnmasked()) {
                return ViewTraverser.VisitResult.Continue;
            }
            if (filter.isSensitive()) {
                if (filter.isSensitiveByDefault()) {
                    // A later default-sensitive view replaces an earlier one, and the walk goes
                    // on.
                    fallbackResult = new Pair<>(new WeakReference<>(view), filter);
                    return ViewTraverser.VisitResult.Continue;
                }
                primaryResult = new Pair<>(new WeakReference<>(view), filter);
                // An explicit match ends the traversal.
                return ViewTraverser.VisitResult.Stop;
            }
            return ViewTraverser.VisitResult.Continue;
        }

        public Pair<WeakReference<View>, VisibilityFlags> getResult() {
            // The explicit match wins. Otherwise the default-sensitive fallback is returned, which
            // may still be the initial unmasked root.
            return primaryResult.second.isSensitive() ? primaryResult : fallbackResult;
        }
    }

    public static boolean hasValidView(Pair<WeakReference<View>, VisibilityFlags> v) {
        // Both the pair and its flags must be non-null; the view inside the weak reference is not
        // checked.
        return v != null && v.second != null;
    }
}
