/*
 * Creates a new CancelableLatch with the given count on each call.
 */
package app.service;

public class CancelableLatchFactory {
    public CancelableLatch newLatch(int count) {
        return new CancelableLatch(count);
    }
}
