/*
 * Adds cancellation to CountDownLatch: cancel marks the latch and counts it down to zero, which
 * releases every waiter, and both await variants then throw AbortException instead of returning.
 */
package app.service;

import app.exception.AbortException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CancelableLatch extends CountDownLatch {

    public volatile boolean cancelled = false;

    public CancelableLatch(int count) {
        super(count);
    }

    public void cancel() {
        // A latch that is already open is not marked, so later awaits return normally.
        if (getCount() == 0) {
            return;
        }
        // Set before counting down, so a waiter released by this cancel sees the flag.
        cancelled = true;

        while (getCount() > 0) {
            countDown();
        }

    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (cancelled) {
            throw new AbortException();
        }

    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean awaited = super.await(timeout, unit);
        if (cancelled) {
            throw new AbortException();
        }
        return awaited;
    }
}
