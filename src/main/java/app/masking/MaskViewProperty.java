/*
 * Describes a view, or a masking rule, by its identifying properties and decides whether two such
 * descriptions match. The own flag sets the roles: when both entries are own, equals demands that
 * every property agree. Any other pairing uses matchesProperty, where one shared property is
 * enough provided tags and text parts also agree. Two special shapes, fixed at construction, get
 * their own matching paths: an own entry holding only text parts (empty) and an own entry holding
 * only tags (tagsOnly). Unset values are marked by viewId -1, hash 0 and empty strings, and the
 * single-property tests treat them as non-matching.
 */
package app.masking;

import android.text.TextUtils;

import agent.VisibilityFlags;
import app.common.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaskViewProperty {

    public Integer viewId;
    public String resourceName;
    public VisibilityFlags visibility;
    public int hash;
    public String accLabel;
    public boolean own = false;
    public String selector;
    public Set<String> tags = new HashSet<>();
    public List<String> textParts;
    public String className;
    public String tag;
    public String text;
    public String hint;
    public String inputType;
    public String tooltip;
    /**
     * The full constructor computes these three flags; setters never recompute them, and reset
     * only sets contentful to false.
     */
    public boolean contentful;
    public boolean empty;
    public boolean tagsOnly;

    /**
     * Starts from reset, so viewId is -1 and hash is 0, and tags is the set from the field
     * initializer. className and textParts stay null.
     */
    public MaskViewProperty() {
        reset();
    }

    public MaskViewProperty(int viewId, String resourceName, CharSequence accLabel, String selector, List<String> textParts,
                     Set<String> tags, String className, String tag, String text, String hint, String inputType,
                     String tooltip,
                     Integer hash, VisibilityFlags visibility, boolean own) {

        this.viewId = viewId;
        this.resourceName = resourceName;
        this.selector = selector;
        this.textParts = textParts;
        this.tags = tags;
        this.className = className;
        this.tag = tag;
        // Kept as a String so the case-insensitive comparisons in matchesAccLabel can work on it.
        this.accLabel = accLabel == null ? null : accLabel.toString();
        this.visibility = visibility;
        this.text = text;
        this.hint = hint;
        this.tooltip = tooltip;
        this.inputType = inputType;
        this.own = own;
        // A null hash becomes 0, the unset marker that matchesHash ignores.
        this.hash = (hash == null ? 0 : hash.intValue());
        this.empty = isBlankMask();
        // tagsOnly is worked out only for a non-blank entry that has tags; otherwise it keeps its
        // default of false.
        if (!empty && !CollectionUtils.isNullOrEmpty(this.tags)) {
            this.tagsOnly = isTagsOnly();
        }

        this.contentful = computeContentful();
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * This same rule applies to the text, hint and tooltip tests. When other is own, its value
     * must appear inside this one; otherwise this value must appear inside other's.
     */
    public final boolean matchesInputType(MaskViewProperty other) {
        return containsEither(inputType, other.getInputType(), other.isOwn());
    }

    /**
     * Returns true when neither side has text parts. Otherwise the parts come from this side if it
     * is own, else from other, and they are searched in the opposite side's selector.
     * matchesSelectorParts also returns true when that selector or those parts are empty.
     */
    public final boolean matchesTextParts(MaskViewProperty other) {
        if (CollectionUtils.isNullOrEmpty(textParts) &&
            CollectionUtils.isNullOrEmpty(other.textParts)) {
            return true;
        }
        return matchesSelectorParts(this.own ? other.selector : this.selector, this.own ? textParts : other.textParts);
    }

    public String getSelector() {
        return selector;
    }

    /**
     * @param other
     * @return true if tags of both objects are equal
     */
    public final boolean matchesTagsOnly(MaskViewProperty other) {
        return this.own ? tags.equals(other.tags) : other.tags.equals(tags);
    }

    public String getTag() {
        return tag;
    }

    /**
     * @param other
     * @return true if tags of both objects are equal
     */
    public final boolean matchesTags(MaskViewProperty other) {
        // Null and empty count alike, so two entries without tags agree. Otherwise the sets must
        // be equal, and a null set on the side whose equals would be called gives false.
        if (CollectionUtils.isNullOrEmpty(tags) && CollectionUtils.isNullOrEmpty(other.tags)) {
            return true;
        }
        return this.own ?
               tags != null && tags.equals(other.tags) : other.tags != null && other.tags.equals(tags);
    }

    public String getText() {
        return text;
    }

    /**
     * Compares mask property against other. This property is a super mask and the other one is
     * searched property
     *
     * @param other
     * @return true if mask property selector is fully contained in searched property selector,
     * starting from the beginning or viceversa
     */
    public final boolean matchesSelector(MaskViewProperty other) {
        if (TextUtils.isEmpty(selector) || TextUtils.isEmpty(other.selector)) {
            // empty selectors can't match
            return false;
        }

        // When other is own, a prefix in either direction can succeed, through this branch or the
        // next. When other is not own, only other.selector starting with this selector counts. For
        // example, this "id=a[x]" against a non-own other "id=a" returns false.
        if (other.own && selector.length() >= other.getSelector().length()) {
            // mask selector it's greater or equal and contains other selector
            // sample:
            // this.selector = `id=test_no_sec[accessibilityLabel="personalIdentifier"]`
            // other.selector = `id=test_no_sec`
            return selector.startsWith(other.getSelector());
        } else if (other.selector.length() >= selector.length()) {
            // mask selector is lower than searched selector and contains it
            // sample:
            // this.selector = `class=x`
            // other.selector = `class=y > class=x`
            return other.selector.startsWith(selector);
        }

        return false;
    }

    public String getTooltip() {
        return tooltip;
    }

    /**
     * @param other
     * @return true if tag is set in both objects and are equals
     */
    public final boolean matchesTag(MaskViewProperty other) {
        // Matching ignores case, and only this side's tag must be non-empty; a null tag on other
        // simply fails equalsIgnoreCase. matchesClassName and matchesAccLabel follow the same
        // pattern.
        return !TextUtils.isEmpty(tag) && tag.equalsIgnoreCase(other.getTag());
    }

    public VisibilityFlags getVisibility() {
        return visibility;
    }

    public final boolean matchesText(MaskViewProperty other) {
        return containsEither(text, other.getText(), other.isOwn());
    }

    /**
     * Returns true as soon as any single property is set. Tags, own and visibility are not
     * considered, so an entry carrying only tags is not contentful.
     */
    public final boolean computeContentful() {
        return !TextUtils.isEmpty(this.className) ||
               !CollectionUtils.isNullOrEmpty(textParts) ||
               viewId != -1 ||
               !TextUtils.isEmpty(resourceName) ||
               hash != 0 ||
               !TextUtils.isEmpty(accLabel) ||
               !TextUtils.isEmpty(tag) ||
               !TextUtils.isEmpty(selector) ||
               !TextUtils.isEmpty(text) ||
               !TextUtils.isEmpty(hint) ||
               !TextUtils.isEmpty(inputType) ||
               !TextUtils.isEmpty(tooltip);
    }

    public final boolean matchesTooltip(MaskViewProperty other) {
        return containsEither(tooltip, other.getTooltip(), other.isOwn());
    }

    public boolean isContentful() {
        return contentful;
    }

    /**
     * Picks parts and selector the same way as matchesTextParts and finds each part in order, each
     * search starting where the previous match ended. Unlike matchesSelectorParts, it does not
     * check the character after a match, and an empty parts list returns false. Example: selector
     * "root>list>item" with parts ["list","item"] finds "list" at 5, searches again from 9, finds
     * "item" at 10 and returns true.
     */
    public final boolean matchesSelectorOrdered(MaskViewProperty other) {
        List<String> parts = this.own ? this.textParts : other.textParts;
        String name = this.own ? other.selector : selector;
        int offset = 0;
        int currentIndex = 0;
        int matchedParts = 0;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            int prevOffset = offset;
            offset = name.indexOf(part, currentIndex + prevOffset);
            if (offset == -1) {
                return false;
            }
            matchedParts++;
            if (matchedParts == parts.size()) {
                return true;
            }
            currentIndex = part.length();
        }
        return false;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * True when at least one side is a blank text-parts mask and at least one side has a selector
     * that its parts can be searched in.
     */
    public final boolean eitherEmpty(MaskViewProperty other) {
        return (isEmpty() || other.isEmpty()) &&
               (!TextUtils.isEmpty(getSelector()) ||
                !TextUtils.isEmpty(other.getSelector()));
    }

    /**
     * Strict comparison used by equals when both sides are own. Each listed property must agree,
     * TextUtils.equals treats null and "" as different, and visibility is not compared.
     */
    public final boolean sameProperties(MaskViewProperty other) {
        return ((viewId.equals(other.viewId)) || matchesViewId(other)) &&
               hash == other.hash &&
               TextUtils.equals(accLabel, other.accLabel) &&
               TextUtils.equals(selector, other.selector) &&
               TextUtils.equals(className, other.className) &&
               TextUtils.equals(tag, other.tag) &&
               TextUtils.equals(hint, other.hint) &&
               TextUtils.equals(text, other.text) &&
               TextUtils.equals(inputType, other.inputType) &&
               TextUtils.equals(tooltip, other.tooltip) &&
               CollectionUtils.isSameCollection(tags, other.tags) &&
               CollectionUtils.isSameSequence(textParts, other.textParts);
    }

    /**
     * An own entry whose only content is a non-empty textParts list; matchesProperty sends it to
     * matchesSelectorOrdered when either side has a selector.
     */
    public final boolean isBlankMask() {
        return own && !CollectionUtils.isNullOrEmpty(textParts) && viewId == -1 &&
               CollectionUtils.isNullOrEmpty(tags) &&
               TextUtils.isEmpty(resourceName) && hash == 0 &&
               TextUtils.isEmpty(accLabel) && TextUtils.isEmpty(selector) &&
               TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) &&
               TextUtils.isEmpty(text) && TextUtils.isEmpty(hint) &&
               TextUtils.isEmpty(inputType) && TextUtils.isEmpty(tooltip);
    }

    /**
     * An own entry whose only content is a non-empty tag set; matchesProperty compares it by
     * tag-set equality alone.
     */
    public final boolean isTagsOnly() {
        return own && CollectionUtils.isNullOrEmpty(textParts) && !CollectionUtils.isNullOrEmpty(tags) &&
               viewId == -1 &&
               TextUtils.isEmpty(resourceName) && hash == 0 &&
               TextUtils.isEmpty(accLabel) && TextUtils.isEmpty(selector) &&
               TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) &&
               TextUtils.isEmpty(text) && TextUtils.isEmpty(hint) &&
               TextUtils.isEmpty(inputType) && TextUtils.isEmpty(tooltip);
    }

    /**
     * Tests run in this order: a blank mask with a selector present goes to ordered selector
     * matching, and a tags-only entry on either side goes to tag-set equality. Otherwise one
     * single-property test must pass, and matchesTags and matchesTextParts must both hold.
     * Example: equal view ids, with no tags or text parts on either side, return true whatever the
     * other properties say.
     */
    public final boolean matchesProperty(MaskViewProperty other) {
        if (eitherEmpty(other)) {
            return matchesSelectorOrdered(other);
        }

        if (tagsOnly || other.tagsOnly) {
            return matchesTagsOnly(other);
        }

        return (matchesViewId(other) ||
                matchesResourceName(other) ||
                matchesHash(other) ||
                matchesAccLabel(other) ||
                matchesSelector(other) ||
                matchesClassName(other) ||
                matchesTag(other) ||
                matchesHint(other) ||
                matchesInputType(other) ||
                matchesText(other) ||
                matchesTooltip(other)) && matchesTags(other)
               && matchesTextParts(other);
    }

    public String getAccLabel() {
        return accLabel;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @param other
     * @return true if class names match
     */
    public final boolean matchesClassName(MaskViewProperty other) {
        return !TextUtils.isEmpty(className) && className.equalsIgnoreCase(other.getClassName());
    }

    public int getHash() {
        return hash;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * @param other
     * @return true if acc labels match
     */
    public final boolean matchesAccLabel(MaskViewProperty other) {
        return !TextUtils.isEmpty(accLabel) && accLabel.equalsIgnoreCase(other.getAccLabel());
    }

    public String getHint() {
        return hint;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * @param other
     * @return true if hashes are set for both objects and are equal
     */
    public final boolean matchesHash(MaskViewProperty other) {
        return hash != 0 && hash == other.getHash();
    }

    /**
     * reset all the flags with defaults
     */
    public void reset() {
        // Restores the unset markers and the MaskingManager.MASK_FLAGS visibility, and clears the
        // tag set in place rather than replacing it. className, textParts, empty and tagsOnly keep
        // their current values.
        viewId = -1;
        resourceName = null;
        visibility = MaskingManager.MASK_FLAGS;
        hash = 0;
        accLabel = null;
        own = false;
        selector = "";
        if (tags != null) {
            tags.clear();
        }
        text = null;
        hint = null;
        inputType = null;
        tooltip = null;
        contentful = false;
    }

    public Integer getViewId() {
        return viewId;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public final boolean matchesHint(MaskViewProperty other) {
        return containsEither(hint, other.getHint(), other.isOwn());
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @param other
     * @return true if viewId is set (not -1) and is equal to other viewId
     */
    public final boolean matchesViewId(MaskViewProperty other) {
        return viewId != -1 && viewId.equals(other.getViewId());
    }

    public String getInputType() {
        return inputType;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param other compared
     * @return true if resource name is set in both objects and are equal
     */
    public final boolean matchesResourceName(MaskViewProperty other) {
        return !TextUtils.isEmpty(other.resourceName) &&
               TextUtils.equals(resourceName, other.resourceName);
    }

    public List<String> getTextParts() {
        return textParts;
    }

    @Override
    public boolean equals(Object obj) {
        // Two own entries need sameProperties; any other pairing uses the loose matchesProperty.
        // So two descriptions that differ in most properties can still compare equal.
        if (!(obj instanceof MaskViewProperty)) {
            return false;
        }

        MaskViewProperty other = (MaskViewProperty) obj;

        if (own && other.own) {
            return sameProperties(other);
        }
        return matchesProperty(other);
    }

    @Override
    public String toString() {
        return String.format("MaskViewProperty [id=%s; accLabel=%s; " +
                             "hash=%d; visibilityFlags=%s; selector=%s; " +
                             "className:%s; tag:%s;]",
                             viewId, accLabel, hash, visibility,
                             selector, className, tag);
    }

    /**
     * Case-insensitive substring test that returns false when either string is null or empty. With
     * trySubstring true it asks whether lookup contains matching, and with false the reverse.
     * Example: lookup "Card number" and matching "card" give true with trySubstring true, and
     * false with trySubstring false.
     */
    public final boolean containsEither(String lookup, String matching, boolean trySubstring) {
        if (!TextUtils.isEmpty(lookup) &&
            !TextUtils.isEmpty(matching)) {
            return trySubstring ? lookup.toLowerCase().contains(matching.toLowerCase()) :
                   matching.toLowerCase().contains(lookup.toLowerCase());
        }
        return false;
    }

    /**
     * Each part must occur in name in order, each search starting just after the previous match.
     * Each match must also be followed by '>' or '[' unless it reaches the end of name. Example:
     * "list>item[2]" with parts ["list","item"] returns true, but "list item" returns false at the
     * space after "list". Returns true when name or parts is empty.
     */
    public final boolean matchesSelectorParts(String name, List<String> parts) {
        int offset = 0;
        if (!TextUtils.isEmpty(name) && !CollectionUtils.isNullOrEmpty(parts)) {
            int currentIndex = 0;
            for (String part : parts) {

                int prevOffset = offset;
                offset = name.indexOf(part, currentIndex + prevOffset);
                if (offset == -1) {
                    return false;
                }
                // A part that ends exactly at the end of the name leaves no room for later parts,
                // so the search for any of them fails.
                if (offset + part.length() == name.length()) {
                    currentIndex = part.length();
                    continue;
                }

                //Don't match if part is followed by > if not index selector
                char charAfter = name.charAt(offset + part.length());
                if (charAfter != '>' && charAfter != '[') {
                    return false;
                }

                currentIndex = part.length();

            }
        }
        return true;
    }

    public boolean isOwn() {
        return own;
    }

    public String getClassName() {
        return className;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public void setAccLabel(CharSequence accLabel) {
        this.accLabel = accLabel == null ? null : accLabel.toString();
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    /**
     * Does nothing when tags is null, which the full constructor allows. It also leaves tagsOnly
     * and contentful unchanged.
     */
    public void addTag(String tag) {
        if (tags != null) {
            tags.add(tag);
        }
    }
}
