package app.service;

import agent2.OutOfMemoryHandler;
import android.os.Handler;
import android.os.Looper;
import app.exception.AbortException;
import app.exception.UiExecutionException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UiThreadExecutor implements UiExecutor {
    public static final Logger LOG = LoggerFactory.getLogger(UiThreadExecutor.class);

    public final Object lock = new Object();

    public interface ActionCallback {
        void release();
    }

    public abstract static class BaseUiAction implements UiExecutor.UiAction {

        @Override
        public void run(ActionCallback callback) {
            // Released only on success; a failure is released by the runnable once it is marked.
            execute();
            if (callback != null) {
                callback.release();
            }
        }

        @Override
        public void cancel() {
        }

        public abstract void execute();
    }



    public final OutOfMemoryHandler errorHandler;

    public final Handler handler;

    /**
     * The runnable of the latest call; each call posts its own.
     */
    public UiRunnable uiRunnable;
    public final MainThreadChecker checker;

    public final CancelableLatchFactory latchFactory;
    public volatile CancelableLatch pendingLatch;

    public volatile boolean suspended;

    public UiThreadExecutor(OutOfMemoryHandler errorHandler) {
        this(new MainLooperChecker(), errorHandler, new Handler(Looper.getMainLooper()), new CancelableLatchFactory());
    }

    public UiThreadExecutor(MainThreadChecker checker, OutOfMemoryHandler errorHandler, Handler handler, CancelableLatchFactory latchFactory) {
        this.checker = checker;
        this.errorHandler = errorHandler;
        this.handler = handler;
        this.latchFactory = latchFactory;
    }

    @Override
    public void executeAndWait(UiAction task, long timeout) throws AbortException {
        executeInternal(task, true, timeout);
    }

    @Override
    public void post(UiAction action) {
        try {
            executeInternal(action, false, -1);
        } catch (AbortException e) {
            LOG.logException('e', "UI execution aborted", e);
        }
    }

    /**
     * Calls from the main thread run inline, because posting and waiting there would deadlock.
     */
    public final void executeInternal(UiAction action, boolean blockCaller, long timeoutMillis) throws AbortException {
        if (checker.isOnMainThread()) {
            LOG.logMessage('d', "Already running on UIThread");
            runInline(action);
            return;
        }

        // Holding the lock means only one caller waits at a time. Each call posts its own runnable
        // with its own latch, so a late run only touches the call that posted it.
        synchronized (lock) {
            //  the latch used for waiting on work completion. It is set before the check below, so
            // a suspend is either seen there or cancels this latch.
            pendingLatch = latchFactory.newLatch(1);
            // Once suspended, new requests are refused until resume.
            if (suspended) {
                throw new AbortException();
            }
            uiRunnable = new UiRunnable();
            uiRunnable.setAction(action);
            uiRunnable.prepare(blockCaller);
            handler.post(uiRunnable);

            if (!blockCaller) {
                return;
            }
            String name = Thread.currentThread().getName();
            try {
                LOG.logMessage('d', "Thread %s is about to wait for UIThread execution completion using lock %d", name, pendingLatch.hashCode());
                boolean success = pendingLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                // On timeout the action is asked to cancel but may still run later.
                if (!success) {
                    action.cancel();
                }
                LOG.logMessage('d', "Thread %s after ui thread execution action", name);
            } catch (AbortException e) {
                LOG.logException('e', "Thread %s aborted by sdk.", e, name);
                // Sdk suspended while the thread is waiting for UI action to complete. Throw the
                // exception back to the caller to signal that action has been aborted.
                throw e;
            } catch (InterruptedException e) {
                LOG.logException('e', "Thread %s timeout when waiting for ui execution", e, name);
                uiRunnable.failed.set(true);
            }
            // If the action failed on the ui thread, report it to the caller.
            if (uiRunnable.failed.getAndSet(false)) {
                LOG.logMessage('e', "Failed executing action %s on ui thread.", action);
                throw new UiExecutionException();
            }
        }
    }

    @Override
    public void suspend() {
        // Cancelling the latch wakes a blocked caller with AbortException. The flag is set first,
        // so a caller starting now either sees it or has its latch cancelled here.
        suspended = true;
        if (pendingLatch != null) {
            pendingLatch.cancel();
        }
    }

    @Override
    public void resume() {
        suspended = false;
    }

    public final void runInline(UiAction action) {
        action.run(null);
    }

    public class UiRunnable implements Runnable, ActionCallback {
        public UiAction action;
        public volatile boolean waiting;
        /**
         * The latch of the call that made this runnable.
         */
        public final CancelableLatch latch = pendingLatch;

        public AtomicBoolean failed = new AtomicBoolean(false);

        public void setAction(UiAction action) {
            if (action == null) {
                throw new IllegalArgumentException("UIAction must not be null!");
            }
            this.action = action;
        }

        public void prepare(boolean waiting) {
            setWaiting(waiting);
        }

        public final void setWaiting(boolean waiting) {
            this.waiting = waiting;
        }

        @Override
        public void run() {
            LOG.logMessage('d', "On UI thread about to execute action");
            try {
                // A successful action releases the callback itself, so it returns here before the
                // release below.
                action.run(this);
                return;
            } catch (OutOfMemoryError oom) {
                // An out-of-memory error is handed off without marking failure, but the waiter is
                // still released below.
                errorHandler.onOutOfMemory(oom);
            } catch (Exception e) {
                LOG.logException('e', "Exception while performing action on ui thread", e);
                failed.set(true);
            }
            // On success the action releases the callback itself
            release();
        }

        @Override
        public void release() {
            // Only blocking calls count down, since post never waits on the latch.
            if (waiting) {
                latch.countDown();
            }
            action = null;
        }
    }
}
