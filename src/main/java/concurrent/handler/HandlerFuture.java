/*
 * Presents a FutureTask as both a RunnableFuture and a ScheduledFuture, passing running,
 * cancellation and result retrieval straight to the wrapped task. The task is built either from a
 * Runnable with a fixed result or from a Callable.
 */
package concurrent.handler;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HandlerFuture<V> implements RunnableFuture<V>, ScheduledFuture<V> {

  private final FutureTask<V> task;
  private final Handler handler;


  public HandlerFuture(Handler handler, Runnable runnable, V result) {
    this.handler = handler;
    // After the runnable finishes normally, get returns the result value given here.
    task = new FutureTask<V>(runnable, result);
  }

  public HandlerFuture(Handler handler, Callable<V> callable) {
    this.handler = handler;
    task = new FutureTask<V>(callable);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return task.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return task.isCancelled();
  }

  @Override
  public void run() {
    // The task runs on whichever thread calls run. Until then get blocks, and an exception thrown
    // by the work surfaces from get wrapped in ExecutionException.
    task.run();
  }

  @Override
  public boolean isDone() {
    return task.isDone();
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return task.get();
  }

  @Override
  public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
          TimeoutException {
    return task.get(timeout, unit);
  }

  @Override
  public long getDelay(TimeUnit unit) {
    // No delay is tracked, so code that times or orders this as a scheduled future gets
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(Delayed o) {
    throw new UnsupportedOperationException();
  }
}
