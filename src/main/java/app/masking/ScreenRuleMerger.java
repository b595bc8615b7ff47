package app.masking;

import android.text.TextUtils;

import app.common.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Folds the rules of a previous screen, its popups and the current screen into one ScreenRules.
 */
public class ScreenRuleMerger {
    /**
     * previousScreen must not be null, since its name and rules seed the result even when it is
     * not a valid screen.
     */
    public ScreenRules mergeRules(ScreenRules previousScreen, ScreenRules currentScreen,ScreenRules previousScreenPopup,List<ScreenRules> popups,ScreenRules current)
    {
        String name=previousScreen.getName();
        Collection<MaskViewProperty> results=previousScreen.getRules();
        // A set, so a rule present in several inputs appears only once in the merge.
        Collection<MaskViewProperty> merged=new HashSet();
        if(results != null)
        {
            merged.addAll(results);
        }
        ScreenRules screen = previousScreen;
        int level = 0;
        int ruleLevel = 0;
        // number of valid screens that were merged
        int matched = 0;
        boolean enabled = false;
        boolean strict = false;
        double ratio = 0.3;
        ScreenRules latest;
        // Inputs are applied in a fixed order: currentScreen, previousScreenPopup, each popup,
        // then current. The last valid one supplies name and depth.
        if (isValidScreen(currentScreen)) {
            name = currentScreen.getName();
            merged.addAll(currentScreen.getRules());
            // Only currentScreen sets enabled, strict and ratio outright. Later inputs can only
            // switch enabled or strict on, or raise the ratio.
            enabled = currentScreen.isEnabled();
            strict = currentScreen.isStrict();
            ratio = currentScreen.getRatio();
            matched++;
            screen = currentScreen;
        }
        if (isValidScreen(previousScreenPopup)) {
            name = previousScreenPopup.getName();
            // A popup level of zero or below leaves the level as it was. Level is never taken from
            // currentScreen.
            if (previousScreenPopup.getLevel() > 0) {
                level = previousScreenPopup.getLevel();
            }
            merged.addAll(previousScreenPopup.getRules());
            if(!enabled)
            {
                enabled = previousScreenPopup.isEnabled();
            }
            ruleLevel = previousScreenPopup.getDepth();
            matched++;
            latest = previousScreenPopup;
            if(!strict)
            {
                strict=previousScreenPopup.isStrict();
            }
            if(previousScreenPopup.getRatio()>ratio)
            {
                ratio = previousScreenPopup.getRatio();
            }
        }
        else
        {
            latest = screen;
        }
        if (!CollectionUtils.isNullOrEmpty(popups)) {
            for (ScreenRules popup : popups) {
                if (isValidScreen(popup)) {
                    name = popup.getName();
                    if(popup.getLevel()>level)
                    {
                        level=popup.getLevel();
                    }
                    merged.addAll(popup.getRules());
                    if(!enabled)
                    {
                        enabled = popup.isEnabled();
                    }
                    // Depth is overwritten rather than maximised, so it follows the last valid
                    // popup.
                    ruleLevel=popup.getDepth();
                    matched++;
                    if(!strict)
                    {
                        strict=popup.isStrict();
                    }
                    if(popup.getRatio()>ratio)
                    {
                        ratio = popup.getRatio();
                    }
                    latest = popup;
                }
            }
        }

        if (isValidScreen(current)) {
            name = current.getName();
            if(current.getLevel()>level)
            {
                level=current.getLevel();
            }
            merged.addAll(current.getRules());
            if(!enabled)
            {
                enabled = current.isEnabled();
            }
            ruleLevel = current.getDepth();
            matched++;
            if(!strict)
            {
                strict = current.isStrict();
            }
            if(current.getRatio()>ratio)
            {
                ratio = current.getRatio();
            }
            latest = current;
        }
        // When nothing was valid, the last valid input is returned as is instead of a new merged
        // object, which means previousScreen itself.
        if(matched>0) {
            return new ScreenRules(name, level,merged,null,null,
                    enabled,ruleLevel,strict,ratio);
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
