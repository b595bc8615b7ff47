package app.common;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks and builds the report urls.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Whether the text is an http or https url with a host.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            // MalformedURLException also covers text with no scheme or an unknown protocol.
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            // A url that parses but names no host is rejected here.
            return ("http".equals(protocol) || "https".equals(protocol)) && parsed.getHost().length() > 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * The base with the segment appended as a path segment; a null segment gives the base.
     */
    public static String joinPath(String base, String segment) {
        if (segment == null) {
            return base;
        }
        // This avoids a doubled slash: both "a/" and "a" joined with "b" give "a/b".
        return base.endsWith("/") ? base + segment : base + "/" + segment;
    }
}
