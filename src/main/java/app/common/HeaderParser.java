package app.common;

/**
 * Header value helpers.
 */
public final class HeaderParser {
    private HeaderParser() {
    }

    /**
     * The header's number, or -1 when it is absent or not a number.
     */
    public static long parseLong(String value) {
        if (value == null) {
            return -1;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " gives 42 rather than -1.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isEqualOrBothNull(String first, String second) {
        // True when both are null or the two are equal by equals.
        return first == null ? second == null : first.equals(second);
    }
}
