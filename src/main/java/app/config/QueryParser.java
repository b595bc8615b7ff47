package app.config;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.DeviceInfo;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The queries of a device filter: the logical operators that join them, and the query on one
 * device property.
 */
public class QueryParser {
    public static final Logger LOG = LoggerFactory.getLogger(QueryParser.class);

    public enum LogicalOperator {
        and, or
    }

    /**
     * Matches when the device property equals the expected value (strings ignoring case), equals
     * one of a list of values, or lies within a map's inclusive "min" and "max" bounds. Bounds
     * compare numbers by value and other values as versions, so "8.1" is below "10".
     */
    public static class PropertyQuery implements Filter {
        public final String key;
        public final Object expected;

        public PropertyQuery(String key, Object expected) {
            this.key = key;
            this.expected = expected;
        }

        @Override
        public boolean matches(DeviceInfo info, Collection<String> keysToIgnore) {
            // An ignored key passes whatever the device reports.
            if (keysToIgnore != null && keysToIgnore.contains(key)) {
                return true;
            }
            Object actual = info.getProperty(key);
            // A property the device does not report never matches, whatever the expected value.
            if (actual == null) {
                return false;
            }
            if (expected instanceof Collection) {
                for (Object e : (Collection<?>) expected) {
                    if (isEqual(actual, e)) {
                        return true;
                    }
                }
                return false;
            }
            if (expected instanceof Map) {
                Map<?, ?> bounds = (Map<?, ?>) expected;
                try {
                    // A missing bound is open, so {"min": 2048} has no upper limit.
                    return (!bounds.containsKey("min") || compare(actual, bounds.get("min")) >= 0)
                            && (!bounds.containsKey("max") || compare(actual, bounds.get("max")) <= 0);
                } catch (NumberFormatException e) {
                    LOG.log('w', "Can't compare %s=%s with %s", key, actual, bounds);
                    return false;
                }
            }
            return isEqual(actual, expected);
        }

        public static boolean isEqual(Object actual, Object expected) {
            if (actual instanceof Number && expected instanceof Number) {
                // Numbers compare as doubles, so 2048 and 2048.0 are equal.
                return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
            }
            // Other pairs compare as text ignoring case, so the Integer 10 equals the string "10"
            // and "Samsung" equals "samsung".
            return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
        }

        public static int compare(Object actual, Object bound) {
            if (actual instanceof Number && bound instanceof Number) {
                return Double.compare(((Number) actual).doubleValue(), ((Number) bound).doubleValue());
            }
            // A number against a string bound is compared as versions of their text.
            return new Version(String.valueOf(actual)).compareTo(new Version(String.valueOf(bound)));
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s is %s", key, expected);
        }
    }
}
