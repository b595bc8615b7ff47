package image.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clock.Clock;
import common.util.Supplier;
import image.controller.ControllerParams;
import image.perf.state.PerfData;
import image.perf.state.PerfListener;
import image.request.ImageRequest;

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
    private long now = 100;
    private final Clock clock = new Clock() {
        @Override
        public long now() {
            return now;
        }
    };

    /** Records what is set on it as "name=value" lines; its status is settable. */
    static class RecordingPerfData extends PerfData {
        final List<String> set = Collections.synchronizedList(new ArrayList<String>());
        int status = -1;

        @Override public int getStatus() { return status; }
        @Override public void setRequestStartTime(long t) { set.add("requestStart=" + t); }
        @Override public void setStartTime(long t) { set.add("start=" + t); }
        @Override public void setEndTime(long t) { set.add("end=" + t); }
        @Override public void setSuccessTime(long t) { set.add("success=" + t); }
        @Override public void setFailureTime(long t) { set.add("failure=" + t); }
        @Override public void setCancelTime(long t) { set.add("cancel=" + t); }
        @Override public void setFinishTime(long t) { set.add("finish=" + t); }
        @Override public void setProducerSuccessTime(long t) { set.add("producerSuccess=" + t); }
        @Override public void setRequestId(String id) { set.add("id=" + id); }
        @Override public void setProducerId(String id) { set.add("producer=" + id); }
        @Override public void setError(Throwable t) { set.add("error=" + t.getMessage()); }
        @Override public void setSourceType(int type) { set.add("sourceType=" + type); }
        @Override public void setSourceName(String name) { set.add("sourceName=" + name); }
    }

    /** Records each dispatch as "p<status>" or "s<status>". */
    static class RecordingListener implements PerfListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch latch = new CountDownLatch(0);

        @Override
        public void onPrimary(PerfData perfData, int status) {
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
        RecordingPerfData data = new RecordingPerfData();
        RecordingListener listener = new RecordingListener();
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, data, listener,
                supply(false), supply(false));
        ControllerParams.Context context = new ControllerParams.Context();

        dispatcher.onRequestStart("r1", null, context);
        now = 150;
        dispatcher.onRequestSuccess("r1", null, context);
        now = 170;
        dispatcher.onRequestFailure("r1", new RuntimeException("boom"), context);

        assertEquals("[p0, s1, p3, p5, s2]", listener.calls.toString());
        assertEquals("[requestStart=100, id=r1, start=100, success=150, finish=150, id=r1,"
                + " failure=170, id=r1, error=boom, end=170]", data.set.toString());
    }

    @Test
    public void cancelIsReportedOnlyBeforeATerminalStatus() {
        RecordingPerfData data = new RecordingPerfData();
        RecordingListener listener = new RecordingListener();
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, data, listener,
                supply(false), supply(false));

        dispatcher.onRequestCancel("r1", null);
        data.status = 3;
        dispatcher.onRequestCancel("r1", null);
        assertEquals("[p4, s2, s2]", listener.calls.toString());
    }

    @Test
    public void enabledDispatchGoesThroughTheHandlerThreadInOrder() throws Exception {
        RecordingListener listener = new RecordingListener();
        listener.latch = new CountDownLatch(2);
        ImagePerfDispatcher dispatcher = new ImagePerfDispatcher(clock, new RecordingPerfData(),
                listener, supply(true), supply(false));

        dispatcher.onRequestStart("r1", null, null);
        assertTrue(listener.latch.await(5, TimeUnit.SECONDS));
        assertEquals("[p0, s1]", listener.calls.toString());
    }

    @Test
    public void producerListenerAndForwarderStampThePerfData() {
        RecordingPerfData data = new RecordingPerfData();
        ImagePerfListener producer = new ImagePerfListener(clock, data);
        producer.onStart(new ImageRequest(), "decode", false);
        now = 120;
        producer.onSuccess(new ImageRequest(), null, "decode", false);

        RecordingListener listener = new RecordingListener();
        new PerfDataForwarder(data, listener).onImageShown("r1", 2, true, "network");

        assertEquals("[finish=100, producer=decode, producerSuccess=120, producer=decode,"
                + " sourceType=2, sourceName=network]", data.set.toString());
        assertEquals("[p1]", listener.calls.toString());
    }
}
