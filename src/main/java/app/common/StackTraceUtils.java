package app.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text.
 */
public final class StackTraceUtils {
    private StackTraceUtils() {
    }

    /**
     * The full trace as printed by printStackTrace, causes included.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            // A null throwable gives an empty string rather than throwing.
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        // The printer is flushed so the writer holds the whole trace before it is read.
        printer.flush();
        return writer.toString();
    }

    /**
     * One "\tat frame" line per element.
     */
    public static String formatStackTrace(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        // A null array gives an empty string.
        if (elements != null) {
            for (StackTraceElement element : elements) {
                builder.append("\tat ").append(element).append('\n');
            }
        }
        return builder.toString();
    }
}
