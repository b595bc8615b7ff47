/*
 * Supplies a fixed US locale as the default.
 */
package app.common;

import java.util.Locale;

public class LocaleUtils {

    public static Locale defaultLocale() {
        return Locale.US;
    }
}
