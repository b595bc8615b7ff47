/*
 * Holds how a view is treated for masking and analytics: a touch state, an integer mask mode that
 * picks which view attributes are included, a group, a selector, a screen name, and sensitivity
 * and unmask switches. Instances are usually assembled through the nested Builder, which starts at
 * touch state DISPLAY, mask mode 1 and sensitiveByDefault true; build() then passes its fields to
 * the constructor. Most fields are final, but sensitive and unmask stay mutable so unmask() can
 * change them after construction.
 */
package agent;

import agent2.StringBuilders;
import android.text.TextUtils;

public final class VisibilityFlags {

    public final String group;
    public final String selector;
    public final String screenName;
    /**
     * Values 3 to 9 each select one attribute through an includesX check, and 10 selects all of
     * them; any other value, such as the builder's default of 1, makes every includesX check
     * return false.
     */
    public final int maskMode;
    public final TouchState touchState;
    public boolean sensitive;
    public final boolean sensitiveByDefault;
    public boolean unmask;
    public final boolean omitAnalytics;

    public static VisibilityFlags.Builder newBuilder() {
        return new VisibilityFlags.Builder();
    }

	public int getMaskMode() {
		return maskMode;
	}

	/**
	 * Mode 10 is the catch-all: when it is set, every includesX check below also returns true.
	 */
	public final boolean isMaskAll() {
		return maskMode == 10;
	}

	public String getGroup() {
		return group;
	}

	public String getScreenName() {
		return screenName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VisibilityFlags)) {
			return false;
		}
		VisibilityFlags obj = (VisibilityFlags) o;
		// Only touch state and mask mode are compared, so flags that differ in group, selector,
		// screen name or any boolean are still equal.
		return (obj.getTouchState() == getTouchState())
				&& (obj.maskMode == this.maskMode);
	}

	public String getSelector() {
		return selector;
	}

	public TouchState getTouchState() {
		return touchState;
	}

	public boolean isOmitAnalytics() {
		return omitAnalytics;
	}

	public boolean isSensitive() {
		return sensitive;
	}

	public boolean includesClassName() {
		return this.maskMode == 4 || isMaskAll();
	}

	public boolean includesContentDescription() {
		return this.maskMode == 3 || isMaskAll();
	}

	public boolean isSensitiveByDefault() {
		return sensitiveByDefault;
	}

	public boolean includesHint() {
		return this.maskMode == 6 || isMaskAll();
	}

	public boolean includesInputType() {
		return this.maskMode == 7 || isMaskAll();
	}

	public boolean includesTag() {
		return this.maskMode == 9 || isMaskAll();
	}

	public boolean includesText() {
		// For example, maskMode 5 makes this return true while every other includesX check returns
		// false.
		return this.maskMode == 5 || isMaskAll();
	}

	public boolean includesTooltip() {
		return this.maskMode == 8 || isMaskAll();
	}

	public boolean isUnmasked() {
		return unmask;
	}

	public void unmask() {
		// Clearing sensitive together with setting unmask means isSensitive() reports false
		// afterwards, unless the public sensitive field is assigned again.
		this.unmask = true;
		this.sensitive = false;
	}

	public VisibilityFlags(TouchState touchState,
			int maskMode, boolean omitAnalytics,
			String group, boolean sensitive,
			boolean sensitiveByDefault, boolean unmask,
			String screenName, String selector) {
		this.touchState = touchState;
		this.maskMode = maskMode;
		this.omitAnalytics = omitAnalytics;
		this.group = group;
		this.sensitive = sensitive;
		this.sensitiveByDefault = sensitiveByDefault;
		this.unmask = unmask;
		this.screenName = screenName;
		this.selector = selector;
	}

	public boolean hasGroup() {
		// TextUtils.isEmpty treats null and "" the same way, so an empty group counts as no group.
		return !TextUtils.isEmpty(group);
	}

	@Override
	public String toString() {
		// String.format renders a null group, selector or screen name as the text null.
		return StringBuilders
        .withText("VisibilityFlags{touchState=").append(touchState)
        .append(", maskMode=").append(maskMode)
        .append(", omitAnalytics=").append(omitAnalytics).append(String.format(", group=%s", group))
        .append(String.format(", selector=%s", selector))
        .append(", isSensitive=").append(sensitive)
        .append(", sensitiveByDefault=").append(sensitiveByDefault)
        .append(", unmask=").append(unmask)
        .append(String.format(", screenName=%s", screenName))
        .append('}').toString();
	}

	public enum TouchState {
		CENTER, NONE, DISPLAY
	}

	public static class Builder {
		public TouchState touchState = TouchState.DISPLAY;
		public int maskMode = 1;
		public boolean omitAnalytics = false;
		public String group;
		public boolean unmask = false;
		public boolean sensitive = false;
		public boolean sensitiveByDefault = true;
		public String selector;
		/**
		 * screenName is set by assigning this public field directly before build().
		 */
		public String screenName;

		public Builder maskAll() {
			maskMode = 10;
			return this;
		}

		public VisibilityFlags.Builder setMaskMode(int maskMode) {
			this.maskMode = maskMode;
			return this;
		}

		public VisibilityFlags.Builder setGroup(String group) {
			this.group = group;
			return this;
		}

		public VisibilityFlags.Builder setSensitiveByDefault(boolean sensitiveByDefault) {
			this.sensitiveByDefault = sensitiveByDefault;
			return this;
		}

		public VisibilityFlags.Builder markSensitive() {
			this.sensitive = true;
			return this;
		}

		public Builder omitAnalytics() {
			omitAnalytics = true;
			return this;
		}

		public VisibilityFlags.Builder unmask() {
			unmask = true;
			// Also turns off sensitiveByDefault, overriding an earlier
			// setSensitiveByDefault(true); a later call can turn it back on.
			sensitiveByDefault = false;
			return this;
		}

		public VisibilityFlags.Builder setTouchState(TouchState touchState) {
			this.touchState = touchState;
			return this;
		}

		public VisibilityFlags.Builder setSelector(String selector) {
			this.selector = selector;
			return this;
		}

		public VisibilityFlags.Builder withDefaultGroup() {
			// The default is filled in only when group is null or empty, so an explicit setGroup
			// made before this call is kept, and a setGroup made after it replaces the default.
			if (TextUtils.isEmpty(group)) {
				group = "default-enc";
			}
			return this;
		}

		public VisibilityFlags build() {
			return new VisibilityFlags(touchState, maskMode,
					omitAnalytics, group,  sensitiveByDefault,
					sensitive, unmask, screenName, selector);
		}

	}
}
