package app.masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.event.EventBus;
import app.event.EventBusImpl;
import app.event.EventData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final List<Throwable> previousHandled = new ArrayList<>();
    private final List<EventData> errors = new ArrayList<>();
    private Thread.UncaughtExceptionHandler original;
    private Thread.UncaughtExceptionHandler previous;
    private CrashMonitor crashMonitor;

    @Before
    public void setUp() {
        // The default handler is shared by the whole process, so it is saved here and restored
        // after each test.
        original = Thread.getDefaultUncaughtExceptionHandler();
        previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                previousHandled.add(throwable);
            }
        };
        // Installed before the monitor runs, so the monitor finds it as the handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        EventBusImpl bus = new EventBusImpl();
        bus.register(EventBus.Topic.Error, new EventBus.EventListener() {
            @Override
            public void onEvent(EventData data) {
                errors.add(data);
            }
        });
        crashMonitor = new CrashMonitor(new CrashReporter(bus));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void replacedHandlerIsInstalledAgainAndChainsToTheReplacement() {
        crashMonitor.run();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> otherHandled = new ArrayList<>();
        // Another library takes over and, like most, hands on to the handler it found.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Captured when the replacement is built, which is while the monitor's handler is
            // installed.
            final Thread.UncaughtExceptionHandler found = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                otherHandled.add(throwable);
                found.uncaughtException(thread, throwable);
            }
        });

        // Finds its handler replaced and puts it back on top.
        crashMonitor.handleUncaught();
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("again");
        installed.uncaughtException(Thread.currentThread(), crash);
        // Reported once, passed on once, with no loop between the two handlers.
        assertEquals(1, errors.size());
        assertEquals(1, otherHandled.size());
        // The handler found first is never reached: the call is passed to the replacement, and its
        // call back into the installed handler ends there.
        assertEquals(0, previousHandled.size());
    }
}
