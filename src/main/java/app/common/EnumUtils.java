/*
 * Looks up an enum constant by its name, ignoring case, and returns null when none matches.
 */
package app.common;

public class EnumUtils {

    public static <V extends Enum> V enumFromName(Class<V> enumClass, String value) {
        for(V key : enumClass.getEnumConstants()) {
            if(key.name().compareToIgnoreCase(value) == 0) {
                return key;
            }
        }
        return null;
    }
}
