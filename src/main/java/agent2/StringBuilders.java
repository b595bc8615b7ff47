package agent2;

/**
 * Starts string builders.
 */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder withText(String text) {
        // A null text throws NullPointerException, as the StringBuilder constructor does.
        return new StringBuilder(text);
    }
}
