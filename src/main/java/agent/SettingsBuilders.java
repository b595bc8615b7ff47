package agent;

/**
 * Ready-made VisibilityFlags builders. Builder.build() hands its sensitive field to the flags'
 * sensitiveByDefault and its sensitiveByDefault field to the flags' sensitive, so each factory
 * below sets the builder field that becomes the flag it names.
 */
public final class SettingsBuilders {

    private SettingsBuilders() {
    }

    /**
     * Flags whose isSensitive() is the given value, not sensitive by default.
     */
    public static VisibilityFlags.Builder withSensitive(boolean sensitive) {
        // The builder's sensitiveByDefault field becomes the flags' isSensitive().
        return VisibilityFlags.newBuilder().setSensitiveByDefault(sensitive);
    }

    /**
     * Flags that are sensitive and sensitive by default, as a masking level gives them.
     */
    public static VisibilityFlags.Builder maskedByLevel() {
        return VisibilityFlags.newBuilder().markSensitive();
    }

    /**
     * Unmasked flags.
     */
    public static VisibilityFlags.Builder unmasked() {
        return VisibilityFlags.newBuilder().unmask();
    }

    /**
     * Flags that describe a view by every property a rule can match (mask mode 10), the tag
     * included.
     */
    public static VisibilityFlags.Builder maskAll() {
        return VisibilityFlags.newBuilder().maskAll();
    }

    /**
     * A builder that builds flags equal in every field to the given ones.
     */
    public static VisibilityFlags.Builder copyOf(VisibilityFlags flags) {
        // Fields without a setter are written directly after the chain.
        VisibilityFlags.Builder builder = VisibilityFlags.newBuilder()
                .setTouchState(flags.getTouchState())
                .setMaskMode(flags.getMaskMode())
                .setGroup(flags.getGroup())
                .setSelector(flags.getSelector());
        builder.omitAnalytics = flags.isOmitAnalytics();
        // Crossed on purpose. build() crosses these two fields back, so the copy keeps both flags
        // as they were.
        builder.sensitive = flags.isSensitiveByDefault();
        builder.sensitiveByDefault = flags.isSensitive();
        builder.unmask = flags.isUnmasked();
        builder.screenName = flags.getScreenName();
        return builder;
    }

    /**
     * Flags for views encrypted with the given group key.
     */
    public static VisibilityFlags.Builder withGroup(String group) {
        return VisibilityFlags.newBuilder().setGroup(group);
    }
}
