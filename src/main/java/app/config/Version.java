/*
 * Parses dotted version strings into integer parts and orders them part by part, treating missing
 * trailing parts as zeros so that 1.0 and 1.0.0 compare, test equal and hash alike.
 */
package app.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/>
 * Compare version strings. Example:
 * <p/>
 * 1.0.1    &lt;  1.1.1.0
 * 1.0.2    &gt;  1.0.1
 * 1.1      &lt;  1.2
 * 1.0      &lt;  1.0.1
 * v1.b.0   == 1.0
 * 1.2.3b   == 1.2.3
 * 0.8.6b4  == 0.8.6
 *
 */
public class Version implements Comparable<Version> {
    public static final Pattern DIGITS = Pattern.compile("[0-9]+");
    public final String text;
    public Integer[] parts;

    public Version(Number number) {
        this(number.toString());
    }

    public Version(String str) {
        String[] array = str.split(Pattern.quote("."));

        this.text = str;

        parts = new Integer[array.length];

        // A string with no dot must be a plain integer, since parseInt on the whole text throws
        // NumberFormatException for input such as "2b" or an empty string.
        if (array.length == 1) {
            parts[0] = Integer.parseInt(array[0]);
        } else {
            for (int i = 0; i < array.length; i++) {
                Matcher matcher = DIGITS.matcher(array[i]);

                // Each dotted part keeps its first run of digits that fits in an int, trying later
                // runs if one overflows, and becomes 0 if none does: "0.8.6b4" gives [0, 8, 6].
                while (matcher.find()) {
                    String digits = matcher.group(0);

                    try {
                        parts[i] = Integer.parseInt(digits);
                        break;
                    } catch (NumberFormatException ignore) {
                    }
                }

                if (parts[i] == null) {
                    parts[i] = 0;
                }
            }
        }
    }

    public static Collection<Version> parseAll(Collection<?> values) {
        Collection<Version> versions = new ArrayList<>();

        for (Object o : values) {
            versions.add(parse(o));
        }

        return versions;
    }

    public static Version parse(Object o) {
        // Any non-String value is cast to Number, and numbers go through toString, so 1.5 becomes
        // "1.5" and is split like a string.
        return o instanceof String ? new Version((String) o) : new Version((Number) o);
    }

    // < 0 if less, 0 if the same, > 0 if more
    @Override
    public int compareTo(Version other) {
        Integer[] longerParts = parts;
        int mutual, sign;

        if (longerParts.length >= other.parts.length) {
            mutual = other.parts.length;
            sign = 1;
        } else {
            mutual = longerParts.length;
            longerParts = other.parts;
            sign = -1;
        }

        int i = 0;

        for (; i < mutual; i++) {
            if (parts[i] > other.parts[i]) {
                return 1;
            } else if (parts[i] < other.parts[i]) {
                return -1;
            }
        }

        // Past the shared prefix, any nonzero extra part makes the longer version the greater one:
        // 1.0 against 1.0.1 finds the extra 1 and returns -1, while 1.0 against 1.0.0 returns 0.
        for (; i < longerParts.length; i++) {
            if (longerParts[i] != 0) {
                return sign;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // trailing zeros do not affect equality, so they must not affect the hash
        int length = parts.length;
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }
}
