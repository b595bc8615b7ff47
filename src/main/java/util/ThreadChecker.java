package util;

/**
 * Checks that an object is only accessed from the thread that first used it.
 *
 */

public class ThreadChecker {
    private Thread owner = null;

    /** Asserts that the calling thread is the first thread that called this method. */
    public void check() {
        Thread currentThread = Thread.currentThread();
        if (owner == null) {
            owner = currentThread;
        }
        checks.Conditions.assertTrue(owner == currentThread);
    }
}
