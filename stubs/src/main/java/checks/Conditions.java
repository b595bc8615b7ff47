// Stand-in for an assertion helper (like com.facebook.infer.annotation.Assertions.assertCondition),
// called by its full name checks.Conditions, which no jar provides.
package checks;

public final class Conditions {
    private Conditions() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }
}
