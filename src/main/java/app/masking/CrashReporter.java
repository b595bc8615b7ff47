package app.masking;

import app.event.EventBus;
import app.event.EventData;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * The SDK's uncaught-exception handler: it posts the crash on the bus, where the dispatcher turns
 * it into a crash event and sends the last events, and then hands the exception on to the handler
 * that was the default before it.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler, CrashHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CrashReporter.class);

    private final EventBus eventBus;
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set while a crash is handled, so a previous handler that calls back into this one does not
     * loop.
     */
    private boolean handling;

    public CrashReporter(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Becomes the default handler, keeping the current one to hand on to.
     */
    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this is already the default keeps previousHandler from pointing at this
        // object, which would make uncaughtException hand on to itself.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
            LOG.log('d', "Crash handler installed, previous handler %s", current);
        }
    }

    /**
     * Gives the default back to the previous handler, unless another handler replaced this one
     * meanwhile.
     */
    public synchronized void uninstall() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            // If another handler has replaced this one, that handler stays the default.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        // Cleared in either case, so this object no longer holds the old handler.
        previousHandler = null;
    }

    /**
     * Installs this handler again after another one replaced it.
     */
    @Override
    public void handleUncaught() {
        install();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler previous;
        // Only the flag and the handler are read under the lock; reporting and handing on run
        // outside it, so a blocking previous handler does not hold the lock.
        synchronized (this) {
            if (handling) {
                // A nested call made during handling returns without reporting or handing on.
                return;
            }
            handling = true;
            previous = previousHandler;
        }
        try {
            EventData data = new EventData("UnhandledException");
            data.putProperty("exception", throwable);
            data.putProperty("currentThread", thread);
            data.putProperty("runningThreads", Thread.getAllStackTraces());
            data.putProperty("crashDuration", 0L);
            data.putProperty("isFatalException", Boolean.TRUE);
            eventBus.dispatch(EventBus.Topic.Error, data);
        } catch (Throwable th) {
            LOG.logException('e', "Failed reporting uncaught exception", th);
        } finally {
            try {
                // With no previous handler, the exception goes no further than the report.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            } finally {
                // The flag is reset only after the previous handler returns, so any call it makes
                // back into this handler is ignored.
                synchronized (this) {
                    handling = false;
                }
            }
        }
    }
}
