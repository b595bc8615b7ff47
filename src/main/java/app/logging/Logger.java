package app.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes the SDK's messages to the Android log under the calling class's name.
 * Levels: 'd' debug, 'i' info, 'w' warning, 'e' error, 's' severe.
 * Formatting never throws: a format that does not fit its arguments is logged as is, followed
 * by the arguments.
 */
public class Logger {
    /**
     * Tags are cut to this length, since Log.isLoggable rejects longer tags on older Android
     * releases.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private final String tag;

    Logger(String name) {
        // For example, a 30-character class name keeps only its first 23 characters.
        this.tag = name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public void log(char level, String format, Object... args) {
        println(level, format(format, args), null);
    }

    public void log(char level, Throwable t, String format, Object... args) {
        println(level, format(format, args), t);
    }

    public void logFormatted(char level, String format, Object... args) {
        log(level, format, args);
    }

    public void logMessage(char level, String format, Object... args) {
        log(level, format, args);
    }

    public void write(char level, String format, Object... args) {
        log(level, format, args);
    }

    public void logException(char level, String format, Throwable t, Object... args) {
        println(level, format(format, args), t);
    }

    public void logThrowable(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    public void logWithException(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    public void logWithThrowable(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    public void logWithError(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    public void logError(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    public void writeError(char level, String format, Throwable t, Object... args) {
        logException(level, format, t, args);
    }

    /**
     * Whether info messages reach the log.
     */
    public boolean isEnabled() {
        return isLoggable(Log.INFO);
    }

    /**
     * Whether debug messages reach the log.
     */
    public boolean isDebugEnabled() {
        return isLoggable(Log.DEBUG);
    }

    private boolean isLoggable(int priority) {
        // Any failure of the check counts as not loggable, so callers of isEnabled never see it
        // throw.
        try {
            return Log.isLoggable(tag, priority);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void println(char level, String message, Throwable t) {
        if (t != null) {
            // The stack trace goes on its own line after the message, at the message's priority.
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority(level), tag, message);
    }

    /**
     * Both 'e' and 's' map to ERROR, and any unknown level logs as VERBOSE rather than being
     * dropped.
     */
    static int priority(char level) {
        switch (level) {
            case 'd':
                return Log.DEBUG;
            case 'i':
                return Log.INFO;
            case 'w':
                return Log.WARN;
            case 'e':
            case 's':
                return Log.ERROR;
            default:
                return Log.VERBOSE;
        }
    }

    static String format(String format, Object... args) {
        // A null format becomes the text "null" instead of throwing.
        String text = String.valueOf(format);
        // Without arguments the text is returned unformatted, so a lone '%' in a plain message
        // cannot fail.
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            try {
                return String.format(Locale.US, text, args);
            } catch (IllegalFormatException e) {
                // For example, "%d items" with the argument "x" gives "%d items [x]".
                return text + " " + Arrays.toString(args);
            }
        } catch (RuntimeException e) {
            // an argument's toString() failed
            return text;
        }
    }
}
