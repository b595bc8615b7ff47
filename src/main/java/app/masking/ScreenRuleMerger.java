package app.masking;

import android.text.TextUtils;

import app.common.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Folds the default, global, activity, fragment and screen rules into one ScreenRules.
 */
public class ScreenRuleMerger {
    /**
     * defaultRules must not be null, since its name and rules seed the result even when it is
     * not a valid screen.
     */
    public ScreenRules mergeRules(ScreenRules defaultRules, ScreenRules globalRules,ScreenRules activityRules,List<ScreenRules> fragmentRules,ScreenRules screenRules)
    {
        String name=defaultRules.getName();
        Collection<MaskViewProperty> results=defaultRules.getRules();
        // A set, so a rule present in several inputs appears only once in the merge.
        Collection<MaskViewProperty> merged=new HashSet();
        if(results != null)
        {
            merged.addAll(results);
        }
        ScreenRules screen = defaultRules;
        int level = 0;
        int depth = 0;
        // number of valid screens that were merged
        int matched = 0;
        boolean enabled = false;
        boolean strict = false;
        double ratio = 0.3;
        ScreenRules latest;
        // Inputs are applied in a fixed order: globalRules, activityRules, each fragmentRule,
        // then screenRules. The last valid one supplies name and depth.
        if (isValidScreen(globalRules)) {
            name = globalRules.getName();
            merged.addAll(globalRules.getRules());
            // Only globalRules sets enabled, strict and ratio outright. Later inputs can only
            // switch enabled or strict on, or raise the ratio.
            enabled = globalRules.isEnabled();
            strict = globalRules.isStrict();
            ratio = globalRules.getRatio();
            matched++;
            screen = globalRules;
        }
        if (isValidScreen(activityRules)) {
            name = activityRules.getName();
            // An activity level of zero or below leaves the level as it was. Level is never taken from
            // globalRules.
            if (activityRules.getLevel() > 0) {
                level = activityRules.getLevel();
            }
            merged.addAll(activityRules.getRules());
            if(!enabled)
            {
                enabled = activityRules.isEnabled();
            }
            depth = activityRules.getDepth();
            matched++;
            latest = activityRules;
            if(!strict)
            {
                strict=activityRules.isStrict();
            }
            if(activityRules.getRatio()>ratio)
            {
                ratio = activityRules.getRatio();
            }
        }
        else
        {
            latest = screen;
        }
        if (!CollectionUtils.isNullOrEmpty(fragmentRules)) {
            for (ScreenRules fragmentRule : fragmentRules) {
                if (isValidScreen(fragmentRule)) {
                    name = fragmentRule.getName();
                    if(fragmentRule.getLevel()>level)
                    {
                        level=fragmentRule.getLevel();
                    }
                    merged.addAll(fragmentRule.getRules());
                    if(!enabled)
                    {
                        enabled = fragmentRule.isEnabled();
                    }
                    // Depth is overwritten rather than maximised, so it follows the last valid
                    // fragment rule.
                    depth=fragmentRule.getDepth();
                    matched++;
                    if(!strict)
                    {
                        strict=fragmentRule.isStrict();
                    }
                    if(fragmentRule.getRatio()>ratio)
                    {
                        ratio = fragmentRule.getRatio();
                    }
                    latest = fragmentRule;
                }
            }
        }

        if (isValidScreen(screenRules)) {
            name = screenRules.getName();
            if(screenRules.getLevel()>level)
            {
                level=screenRules.getLevel();
            }
            merged.addAll(screenRules.getRules());
            if(!enabled)
            {
                enabled = screenRules.isEnabled();
            }
            depth = screenRules.getDepth();
            matched++;
            if(!strict)
            {
                strict = screenRules.isStrict();
            }
            if(screenRules.getRatio()>ratio)
            {
                ratio = screenRules.getRatio();
            }
            latest = screenRules;
        }
        // When nothing was valid, the last valid input is returned as is instead of a new merged
        // object, which means defaultRules itself.
        if(matched>0) {
            return new ScreenRules(name, level,merged,null,null,
                    enabled,depth,strict,ratio);
        }
        else
        {
            return latest;
        }
    }
    /**
     * A screen counts as valid only when it is non-null, has a non-empty name, and is not the
     * "defaultScreen" placeholder.
     */
    public final boolean isValidScreen(ScreenRules screenRules)
    {
        return (screenRules != null && !TextUtils.isEmpty(screenRules.getName())) && !"defaultScreen".equals(screenRules.getName());
    }
}
