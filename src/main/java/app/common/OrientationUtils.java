/*
 * Converts between Configuration orientation constants and the names Portrait, Landscape and
 * Undefined, and names the opposite orientation. Name matching is exact and case-sensitive, and
 * any unmatched name or constant is treated as portrait.
 */
package app.common;

import android.content.res.Configuration;

public class OrientationUtils {

    public static int parseOrientation(String orientationName) {
        // Null parses as portrait, as does any other unmatched name: "landscape" in lower case
        // gives ORIENTATION_PORTRAIT because equals is case-sensitive.
        if(orientationName == null) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        else if(orientationName.equals(ORIENTATION_LANDSCAPE)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else if(orientationName.equals(ORIENTATION_UNDEFINED)) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public static String orientationName(int orientation) {
        // The default label shares the portrait branch, so any unknown constant is named
        // "Portrait". The undefined case after it is still matched by its value.
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: return ORIENTATION_LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
            default:                                  return ORIENTATION_PORTRAIT;
            case Configuration.ORIENTATION_UNDEFINED: return ORIENTATION_UNDEFINED;
        }
    }

    /** Name of the opposite orientation; undefined is treated as landscape */
    public static String oppositeOrientationName(int orientation) {
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: return ORIENTATION_PORTRAIT;
            case Configuration.ORIENTATION_PORTRAIT:
            default:                                  return ORIENTATION_LANDSCAPE;
            case Configuration.ORIENTATION_UNDEFINED: return ORIENTATION_PORTRAIT;
        }
    }

    public static final String ORIENTATION_PORTRAIT = "Portrait";

    public static final String ORIENTATION_LANDSCAPE = "Landscape";

    public static final String ORIENTATION_UNDEFINED = "Undefined";

}
