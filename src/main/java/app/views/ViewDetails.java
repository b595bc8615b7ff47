/*
 * Describes one on-screen view as a record made through the nested Builder. Callers set fields on
 * the Builder, optionally turn on masking with setShouldMask, then call build. build replaces
 * identifying strings of sensitive or password views with "*****", derives a label when none was
 * given, turns CharSequence values into Strings and maps a viewHash of 0 to -1. The masked,
 * checked, progress, encrypt, group and accessibility-label values are assigned to the new object
 * after its constructor runs, so they stay non-final fields. The getters return stored fields,
 * except getPosition, which derives a point from bounds.
 */
package app.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * A container for info about a single view.
 *
 */
@SuppressWarnings("unused")
public class ViewDetails {

    public String getActivityName() {
        return activityName;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getDesc() {
        return desc;
    }

    public String getHint() {
        return hint;
    }

    public String getId() {
        return id;
    }

    public int getInputType() {
        return inputType;
    }

    public String getLabel() {
        return label;
    }

    public String getSelector() {
        return selector;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public String getViewId() {
        return viewId;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public boolean isMasked() {
        // Reports the flag set by markVisible, not whether build replaced strings with "*****".
        return masked;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The progress of a progress bar, else -1.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Top-left corner of the view on screen.
     */
    public Point getPosition() {
        // Derived from bounds on each call rather than stored.
        return ViewUtils.getTopLeft(bounds);
    }

    /**
     * True when the view's values belong to an encryption group.
     */
    public boolean shouldEncrypt() {
        return encrypt;
    }

    /**
     * Name of the encryption group of the view's values.
     */
    public String getTransformation() {
        // Null unless setGroup was called on the builder.
        return group;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final Class<?> viewClass;
    public final String id;
    /**
     * Never 0 when made by build: a builder hash of 0 arrives here as -1.
     */
    public final int viewHash;
    /**
     * Not final, unlike most fields, so text and desc can be replaced after the object is built.
     */
    public String text;
    public String desc;
    public final String hint;
    public final String label;
    public final String tag;
    public final Rect bounds;
    public final boolean isEditable;
    /**
     * Set by build from isPassword || isSensitive, so a password field reports true here; the
     * object keeps no separate password flag.
     */
    public final boolean isSensitive;
    public final boolean isScrollable;
    public final boolean isClickable;
    public final boolean isFocused;
    /**
     * build always passes false here; the Builder has no selected flag to carry.
     */
    public final boolean isSelected;
    public final String selector;
    public final String viewId;
    public final float textSize;
    public final boolean isShown;
    /**
     * Keeps the context and resources handed to the builder for as long as this object is
     * referenced.
     */
    public final Context context;
    public final Resources resources;
    public final int inputType;
    public final int depth;
    public final int childIndex;
    public final String activityName;
    /**
     * Set by the builder after construction.
     */
    public boolean masked;
    public boolean checked;
    /**
     * Stays -1 unless a progress was supplied; build copies the builder's progress, which also
     * defaults to -1.
     */
    public int index = -1;
    public boolean encrypt;
    public String group;
    public String accessibilityLabel;

    /**
     * childIndex comes before depth here, the reverse of the field declarations; both are int, so
     * swapped arguments still compile.
     */
    public ViewDetails(Class<?> viewClass,
                       String id,
                       int viewHash,
                       String text,
                       String desc,
                       String hint,
                       String label,
                       String tag,
                       Rect bounds,
                       boolean isEditable,
                       boolean isSensitive,
                       boolean isScrollable,
                       boolean isClickable,
                       boolean isFocused,
                       boolean isSelected,
                       String selector,
                       String viewId,
                       float textSize,
                       boolean isShown,
                       Context context,
                       Resources resources,
                       int inputType,
                       int childIndex,
                       int depth,
                       String activityName) {

        this.viewClass = viewClass;
        this.id = id;
        this.viewHash = viewHash;
        this.text = text;
        this.desc = desc;
        this.hint = hint;
        this.label = label;
        this.tag = tag;
        this.bounds = bounds;
        this.isEditable = isEditable;
        this.isSensitive = isSensitive;
        this.isScrollable = isScrollable;
        this.isClickable = isClickable;
        this.isFocused = isFocused;
        this.isSelected = isSelected;
        this.selector = selector;
        this.viewId = viewId;
        this.textSize = textSize;
        this.isShown = isShown;
        this.context = context;
        this.resources = resources;
        this.inputType = inputType;
        this.childIndex = childIndex;
        this.depth = depth;
        this.activityName = activityName;
    }

    @Override
    public String toString() {
        // Every '%' in the result, including any inside text or desc, becomes '-'. Context, bounds
        // and all flags except isShown are left out.
        return ("ViewInfo{"
                + "viewClass=" + viewClass
                + ", id='" + id + '\''
                + ", viewHash=" + viewHash
                + ", text=" + this.text
                + ", isShown=" + isShown
                + ", desc=" + this.desc
                + ", hint=" + this.hint
                + ", selector=" + selector
                + ", viewId=" + viewId
                + '}').replace('%', '-');
    }

    /**
     * Utility class to construct object of type ViewDetails.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        public Class<?> viewClass;
        public String id;
        public int viewHash;
        public String tag;
        /**
         * Accepts any CharSequence; build stores text, desc and hint as their toString values.
         */
        public CharSequence text;
        public CharSequence desc;
        public CharSequence hint;
        public String label;
        public boolean isEditable;
        public boolean isSensitive;
        public boolean isScrollable;
        public boolean isClickable;
        public boolean isFocused;
        public Rect bounds;
        public String selector;
        public String viewId;
        /**
         * Defaults that hold when a caller never assigns these public fields directly: depth -1,
         * textSize 1 and isShown true.
         */
        public int depth = -1;
        public float textSize = 1f;
        public boolean isShown = true;
        public Context context;
        public Resources resources;
        public int childIndex;
        /**
         * Counts the same as isSensitive for masking, for computeLabel and for the built object's
         * isSensitive.
         */
        public boolean isPassword;
        public int inputType;
        public String activityName;
        /**
         * Off by default; without setShouldMask(true), build masks nothing, even for password
         * fields.
         */
        public boolean shouldMask;
        public boolean masked;
        public boolean checked;
        public int progress = -1;
        public boolean encrypt;
        public String group;
        public String accessibilityLabel;

        /**
         * Unlike markSensitive, this can also clear the flag.
         */
        public Builder setSensitive(boolean isSensitive) {
            this.isSensitive = isSensitive;
            return this;
        }

        /**
         * Marks the view as one whose values are hidden in the description.
         */
        public Builder markVisible() {
            // Only sets masked, which build copies to ViewDetails.masked; the "*****" replacement
            // in build depends on shouldMask instead.
            this.masked = true;
            return this;
        }

        public Builder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Marks the view's values for encryption; setGroup names the group.
         */
        public Builder ensureGroup() {
            // Sets only the flag read by shouldEncrypt; group stays null until setGroup runs.
            this.encrypt = true;
            return this;
        }

        public Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        public Builder setAccessibilityLabel(String accessibilityLabel) {
            this.accessibilityLabel = accessibilityLabel;
            return this;
        }

        /**
         * Set bounds range - start and end coordinates.
         * @param bounds The start and end coordinate
         * @return Builder object
         */
        public Builder setBounds(Rect bounds) {
            this.bounds = bounds;
            return this;
        }

        /**
         * Set hint.
         * @param hint hint
         * @return Builder
         */
        public Builder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Set viewClass.
         * @param viewClass viewClass
         * @return Builder
         */
        public Builder setViewClass(Class<?> viewClass) {
            this.viewClass = viewClass;
            return this;
        }

        /**
         * Set id.
         * @param id id
         * @return Builder
         */
        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Set selector.
         * @param selector selector
         * @return Builder
         */
        public Builder setSelector(String selector) {
            this.selector = selector;
            return this;
        }

        /**
         * Set viewHash.
         * @param viewHash viewHash
         * @return Builder
         */
        public Builder setViewHash(int viewHash) {
            this.viewHash = viewHash;
            return this;
        }

        /**
         * Set text.
         * @param text text
         * @return Builder
         */
        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Set tag.
         * @param tag tag
         * @return Builder
         */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Set isEditable.
         * @param isEditable isEditable
         * @return Builder
         */
        public Builder setEditable(boolean isEditable) {
            this.isEditable = isEditable;
            return this;
        }

        /**
         * Marks the field value as sensitive. Its values are masked on build when masking is enabled.
         * @return Builder
         */
        public Builder markSensitive() {
            this.isSensitive = true;
            return this;
        }

        /**
         * Marks the field value as password. Its values are masked on build when masking is enabled.
         * @return Builder
         */
        public Builder markPassword() {
            this.isPassword = true;
            return this;
        }

        /**
         * Sets desc.
         * @param desc desc
         * @return Builder
         */
        public Builder setDesc(CharSequence desc) {
            this.desc = desc;
            return this;
        }

        /**
         * Set Depth.
         * @param depth depth
         * @return Builder
         */
        public Builder setDepth(int depth) {
            this.depth = depth;
            return this;
        }

        /**
         * Sets activityName.
         * @param activityName activityName
         * @return Builder
         */
        public Builder setActivityName(String activityName) {
            this.activityName = activityName;
            return this;
        }

        /**
         * Set viewId.
         * @param viewId viewId
         * @return Builder
         */
        public Builder setViewId(String viewId) {
            this.viewId = viewId;
            return this;
        }

        /**
         * Sets label.
         * @param label label
         * @return Builder
         */
        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        // Edit fields take their label from desc, other views from their text.
        public static String computeLabel(Class<?> viewClass,
                                           CharSequence desc,
                                           CharSequence text,
                                           boolean isSensitiveOrPassword) {
            String result = null;
            if (!isSensitiveOrPassword && viewClass != null) {
                if (EditText.class.isAssignableFrom(viewClass)) {
                    if (!TextUtils.isEmpty(desc)) {
                        result = desc.toString();
                    }
                } else {
                    if (!TextUtils.isEmpty(text)) {
                        result = text.toString();
                    }
                }
            }
            return result;
        }

        /**
         * Builds the ViewDetails object.
         * @return ViewDetails object
         */
        public ViewDetails build() {
            // Runs before the label step. computeLabel then receives the same sensitive flag, so a
            // masked view always gets a null computed label and "*****" never becomes a label. An
            // explicit label is not replaced here.
            if (shouldMask && (isPassword || isSensitive)) {
                selector = "*****";
                viewId = "*****";
                hint = "*****";
                id = "*****";
                desc = "*****";
            }

            // Only fills an empty or null label; one given through setLabel is kept as it is.
            if (TextUtils.isEmpty(label)) {
                String computedLabel = computeLabel(viewClass, desc, text, isPassword || isSensitive);
                label = computedLabel;
            }

            ViewDetails info = new ViewDetails(
                    viewClass,
                    id,
                    viewHash == 0 ? -1 : viewHash,
                    text != null ? text.toString() : null,
                    desc != null ? desc.toString() : null,
                    hint != null ? hint.toString() : null,
                    label,
                    tag,
                    bounds,
                    isEditable,
                    isPassword || isSensitive,
                    isScrollable,
                    isClickable,
                    isFocused,
                    false,
                    selector,
                    viewId,
                    textSize,
                    isShown,
                    context,
                    resources,
                    inputType,
                    childIndex,
                    depth,
                    activityName
            );
            // These values are not constructor parameters, so they are assigned on the new object
            // before it is returned; changing the builder after build does not reach this object.
            info.masked = masked;
            info.checked = checked;
            info.index = progress;
            info.encrypt = encrypt;
            info.group = group;
            info.accessibilityLabel = accessibilityLabel;
            return info;
        }

        /**
         * Set isShouldMask.
         * @param isShouldMask isShouldMask
         * @return Builder
         */
        public Builder setShouldMask(boolean isShouldMask) {
            // Must be called before build, because the mask decision is made there once; the order
            // of the other setters does not matter, since build only reads the fields.
            this.shouldMask = isShouldMask;
            return this;
        }
    }
}
