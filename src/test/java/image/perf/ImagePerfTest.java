package image.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clock.Clock;
import common.util.Supplier;
import image.perf.state.PerfData;
import image.perf.state.PerfListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePerfTest {
    /**
     * Set by each test; every dispatch reads it.
     */
    private long now = 100;
    private final Clock clock = new Clock() {
        @Override
        public long now() {
            return now;
        }
    };

    /**
     * Records each dispatch as "p<status>" or "s<status>"; as Fresco's notifier, it sets the status
     * it is told of on the PerfData.
     */
    static class RecordingListener implements PerfListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A count of 0 makes countDown do nothing until a test puts in a real latch.
         */
        CountDownLatch latch = new CountDownLatch(0);

        @Override
        public void onPrimary(PerfData perfData, int status) {
            // Only primary dispatches set the status on the PerfData.
            perfData.setStatus(status);
            calls.add("p" + status);
            latch.countDown();
        }

        @Override
        public void onSecondary(PerfData perfData, int status) {
            calls.add("s" + status);
            latch.countDown();
        }
    }

    private static Supplier<Boolean> supply(final boolean value) {
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return value;
            }
        };
    }

    @Test
    public void requestStartSuccessAndFailureReachTheListener() {
        PerfData data = new PerfData();
        RecordingListener listener = new RecordingListener();
        // With the first supplier false, dispatch runs on the calling thread, so calls are
        // recorded before each method returns.
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, data, listener,
                supply(false), supply(false));

        dispatcher.onRequestStart("r1", null, null);
        now = 150;
        dispatcher.onRequestSuccess("r1", null, null);
        now = 170;
        // A failure after a success is still dispatched.
        dispatcher.onRequestFailure("r1", new RuntimeException("boom"), null);

        assertEquals("[p0, s1, p3, p5, s2]", listener.calls.toString());
        // Success at 150 also sets finishTime; the failure at 170 sets failureTime and endTime.
        assertEquals("{requestStartTime=100, requestId=r1, callerContext=null, controllerContext=null,"
                + " sampling=false, startTime=100, successTime=150, finishTime=150, image=null,"
                + " failureTime=170, error=java.lang.RuntimeException: boom, endTime=170}", data.toString());
    }

    @Test
    public void cancelIsReportedOnlyBeforeATerminalStatus() {
        RecordingListener listener = new RecordingListener();
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, new PerfData(), listener,
                supply(false), supply(false));

        dispatcher.onRequestCancel("r1", null);
        dispatcher.onRequestSuccess("r1", null, null);
        dispatcher.onRequestCancel("r1", null);
        // The second cancel, after the success, dispatches nothing.
        assertEquals("[p4, s2, p3, s2]", listener.calls.toString());
    }

    @Test
    public void enabledDispatchGoesThroughTheHandlerThreadInOrder() throws Exception {
        RecordingListener listener = new RecordingListener();
        // Two dispatches are expected: p0 and s1.
        listener.latch = new CountDownLatch(2);
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, new PerfData(),
                listener, supply(true), supply(false));

        dispatcher.onRequestStart("r1", null, null);
        // Gives the handler thread up to 5 s.
        assertTrue(listener.latch.await(5, TimeUnit.SECONDS));
        assertEquals("[p0, s1]", listener.calls.toString());
    }

    @Test
    public void producerListenerAndForwarderStampThePerfData() {
        PerfData data = new PerfData();
        ImagePerfListener producer = new ImagePerfListener(clock, data);
        producer.onStart(null, "decode", false);
        now = 120;
        // The clock moved to 120 between start and success.
        producer.onSuccess(null, null, "decode", true);

        RecordingListener listener = new RecordingListener();
        new PerfDataForwarder(data, listener).onImageShown("r1", 2, true, "network");

        assertEquals("{finishTime=100, request=null, producerId=decode, prefetch=true,"
                + " producerSuccessTime=120, callerContext=null, sourceType=2, sourceName=network}",
                data.toString());
        assertEquals("[p1]", listener.calls.toString());
    }
}
