/*
 * Runs a subclass-defined computation at most once and reports the outcome through callbacks, with
 * one atomic state deciding whether run or cancel wins. A computation that throws any Exception
 * goes to onError and release is not called; a result goes to onSuccess and then to release, even
 * if onSuccess throws.
 */
package concurrent.handler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundJob<T> implements Runnable {

  private static final int INIT = 0;
  private static final int STARTED = 1;
  private static final int CANCELED = 2;
  private static final int OK = 3;
  private static final int EXCEPTION = 4;

  protected final AtomicInteger state = new AtomicInteger(INIT);

  @Override
  public final void run() {
    // Only the first call made while still in the initial state proceeds; a repeat run, or a run
    // after cancel, returns without computing.
    if (!state.compareAndSet(INIT, STARTED)) {
      return;
    }
    T result;
    try {
      result = compute();
    } catch (Exception e) {
      state.set(EXCEPTION);
      onError(e);
      return;
    }

    state.set(OK);

    try {
      onSuccess(result);
    } finally {
      release(result);
    }
  }

  public void cancel() {
    // Cancel only takes effect before run has started, so onCancelled is never called once
    // computation has begun.
    if (state.compareAndSet(INIT, CANCELED)) {
      onCancelled();
    }
  }

  protected abstract T compute() throws IOException;

  protected abstract void release(T result);

  protected abstract void onSuccess(T result);

  protected abstract void onError(Exception e);

  protected abstract void onCancelled();

}
